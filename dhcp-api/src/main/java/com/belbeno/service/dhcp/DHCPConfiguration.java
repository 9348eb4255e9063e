/*
 * Holds the settings for one DHCP data source, built in one of two shapes: a directory shape with
 * a directory and credentials, or a syslog shape with a port, protocol and source. Each
 * constructor fixes the collection method. toString uses that method to choose its prefix and
 * which fields to print.
 */
package com.belbeno.service.dhcp;

import java.util.UUID;

/**
 * Represents the data needed to configure DHCP.
 *
 */
public class DHCPConfiguration {
  public enum DiscoveryCollectionMethod {
    DIRECTORY_WATCHER,
    SYSLOG
  }

  /**
   * Not stored here; IDHCPConfigureResult reports it through getStatus.
   */
  public enum Status {
    AVAILABLE,
    RUNNING,
    FATAL_ERROR,
    FATAL_ERROR_NO_RETRY,
    STOPPED
  }

  public enum Protocol {
    TCP,
    UDP
  }

  public enum Source {
    MICROSOFT_DHCP,
    INFOBLOX_TRINZIC
  }

  private String m_name;
  private String m_directory;
  private String m_userName;
  private String m_password;
  private int m_port;
  private Protocol m_protocol;
  private Source m_source;
  /**
   * The ID and collection method are final, so a configuration never changes shape after it is
   * built.
   */
  private final UUID m_configurationID;
  private final DiscoveryCollectionMethod m_collectionMethod;

  public DHCPConfiguration(String configName, String directory,
                           String userName, String password,
                           UUID configurationID) {
    m_name = configName;
    m_configurationID = configurationID;
    m_directory = directory;
    m_userName = userName;
    m_password = password;
    // The directory shape takes no port, so the port is set to Integer.MAX_VALUE. The protocol and
    // source stay null.
    m_port = Integer.MAX_VALUE;
    m_collectionMethod = DiscoveryCollectionMethod.DIRECTORY_WATCHER;
  }

  public DHCPConfiguration(String configName, int port, Protocol protocol,
                           Source source, UUID configurationID) {
    m_name = configName;
    m_configurationID = configurationID;
    // The syslog shape leaves the directory, user name and password null.
    m_directory = null;
    m_userName = null;
    m_password = null;
    m_port = port;
    m_protocol = protocol;
    m_source = source;
    m_collectionMethod = DiscoveryCollectionMethod.SYSLOG;
  }

  public String getName() {
    return m_name;
  }

  public String getDirectory() {
    return m_directory;
  }

  public String getUserName() {
    return m_userName;
  }

  public String getPassword() {
    return m_password;
  }

  public int getPort() {
    return m_port;
  }

  public Protocol getProtocol() {
    return m_protocol;
  }

  public Source getSource() {
    return m_source;
  }

  public DiscoveryCollectionMethod getDiscoveryCollectionMethod() {
    return m_collectionMethod;
  }

  public UUID getID() {
    return m_configurationID;
  }

  @Override
  public String toString() {
    // For name "a", ID u and directory "/d", the result is "DW-DHCPConfig(a|u)Dir:/d". For source
    // MICROSOFT_DHCP, UDP and port 67, it is "PW-DHCPConfig(a|u)MICROSOFT_DHCP Proto:UDP:67".
    StringBuilder b = new StringBuilder("DHCPConfig(");
    b.append(getName()).append("|").append(getID()).append(")");
    if (getDiscoveryCollectionMethod() == DiscoveryCollectionMethod.DIRECTORY_WATCHER) {
      b.insert(0, "DW-").append("Dir:").append(getDirectory());
    }
    else {
      b.insert(0, "PW-").append(m_source).append(" Proto:").append(getProtocol()).
              append(":").append(getPort());
    }
    return b.toString();
  }

}
