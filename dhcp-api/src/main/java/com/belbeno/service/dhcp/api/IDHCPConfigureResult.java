package com.belbeno.service.dhcp.api;

import com.belbeno.service.dhcp.DHCPConfiguration;

import java.util.UUID;

/**
 * The results of the configuration attempt
 *
 */
public interface IDHCPConfigureResult {
  /**
   * The DHCP Configuration status
   * @return  the status of DHCP
   */
  public DHCPConfiguration.Status getStatus();

  /**
   * A given configurations message.
   *
   * @return The message or null if none.
   */
  public String getMessage();

  /**
   * The name of the configuration
   * @return  name of the configuration
   */
  public String getName();

  /**
   * The directory of the DHCP data files
   * @return   the directory name
   */
  public String getDirectory();

   /**
    * Return the ID of the configuration
    * @return  the configuration ID
    */
  public UUID getID();

  /**
   * Return the port to listen for DHCP messages over.
   * @return  port number
   */
  public int getPort();

  /**
   * Return the protocol (tcp, udp)
   * @return     the protocol
   */
  public DHCPConfiguration.Protocol getProtocol();

  /**
   * Return the configuration type
   * @return   return the configuration type
   */
  public DHCPConfiguration.DiscoveryCollectionMethod getConfigType();

}
