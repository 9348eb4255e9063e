package com.belbeno.service.dhcp.api;

/**
 * A DHCP listener support.
 * 
 */
public interface IDHCPListener {
  /**
   * The result of passing in the given config
   * @param configResult  the results
   */
  public void configurationResult(IDHCPConfigureResult configResult);
}
