package com.belbeno.service.dhcp.api;

import com.belbeno.service.api.IProviderService;
import com.belbeno.service.dhcp.DHCPConfiguration;
import com.belbeno.service.event.api.IEventListener;

import java.util.UUID;

/**
 * The DHCP Service that manages DHCP configurations.
 *
 */
public interface IDHCPService extends IProviderService {

  /**
   * Fixed identifier of this service. A configuration is started with an event listener and
   * stopped by the UUID it exposes through getID(). validateConfig and testConfig return nothing,
   * so their callers get no result from the call itself. Result listeners and event listeners are
   * added and removed through separate methods.
   */
  public static final String SERVICE_ID = "DHCP-1";

  /**
   * Start the given configuration.
   * 
   * @param dhcpConfig   the configuration object
   * @param listener     the listener
   */
  public void startConfiguration(DHCPConfiguration dhcpConfig, IEventListener listener);

  /**
   * Validate the given configuration.
   *
   * @param dhcpConfig   the configuration object
   */
  public void validateConfig(DHCPConfiguration dhcpConfig);

  /**
   * Test the given configuration.
   *
   * @param dhcpConfig  the configuration
   */
  public void testConfig(DHCPConfiguration dhcpConfig);

  /**
   * Whether the given configuration is active
   * @param config  the configuration
   * @return  true if running
   */
  public boolean isConfigActive(DHCPConfiguration config);

  /**
   * Stop all running configurations
   */
  public void stop();

  /**
   * Stop one DHCP configuration
   * @param connectionID  the configuration that needs to be stopped
   */
  public void stopConfiguration(UUID connectionID);

  /**
   * Add a listener for DHCP configuration results.
   * @param dhcpListener   a listener
   */
  public void addConfigMessageListener(IDHCPListener dhcpListener);

  /**
   * Remove the listener for DHCP configuration results
   * @param dhcpListener  the dhcp listener
   */
  public void removeConfigMessageListener(IDHCPListener dhcpListener);

  /**
   * Remove an event listener
   * @param listener  the discovery event service listener
   */
  public void removeEventListener(IEventListener listener);
}
