/*
 * Carries the outcome of one configure attempt, copied from a DHCPConfiguration together with a
 * status and a message. The constructor keeps either the watched directory or the port and
 * protocol, depending on the collection method. Later readers, toString among them, get the
 * collection method back by checking whether the protocol is null.
 */
package com.belbeno.service.dhcp.common.impl;

import com.belbeno.service.dhcp.DHCPConfiguration;
import com.belbeno.service.dhcp.api.IDHCPConfigureResult;

import java.util.UUID;

/**
 * Fields are all final, so a result never changes after it is built.
 */
public class DHCPConfigureResult implements IDHCPConfigureResult {

    /**
     * A new configuration has been attempted
     *
     * @param config The Fixed DHCPConfiguration that is in use
     * @param status The result of the Configure Attempt
     * @param message The message indicating reason for success or failure
     */
    public DHCPConfigureResult(DHCPConfiguration config, DHCPConfiguration.Status status, String message) {
        m_name = config.getName();
        m_uuid = config.getID();
        m_message = message;
        m_status = status;
        // Directory watchers get port -1 and protocol null. SYSLOG and any other method get an
        // empty directory string and the config's port and protocol.
        switch (config.getDiscoveryCollectionMethod()) {
            case DIRECTORY_WATCHER:
                m_directory = config.getDirectory();
                m_port = -1;
                m_protocol = null;
                break;
            case SYSLOG:
            default:
                m_directory = "";
                m_port = config.getPort();
                m_protocol = config.getProtocol();
                break;
        }
    }

    @Override
    public String toString() {
        StringBuilder rval = new StringBuilder("DHCPCfgResult(");
        rval.append(m_name).append("|").append(m_uuid)
                .append(") ");
        // A directory result prints as "DHCPCfgResult(name|id) DW: dir <status> ". A port result
        // prints "PW: protocol:port" in place of the directory part.
        if(getConfigType() == DHCPConfiguration.DiscoveryCollectionMethod.DIRECTORY_WATCHER) {
            rval.append("DW: ").append(m_directory);
        } else {
            rval.append("PW: ").append(m_protocol).append(":").append(m_port);
        }

        rval.append(" <").append(m_status).append("> ");
        return rval.toString();
    }

    public String getName() {
        return m_name;
    }

    public DHCPConfiguration.Status getStatus() {
        return m_status;
    }

    public String getMessage() {
        return m_message;
    }

    public String getDirectory() {
        return m_directory;
    }

    public UUID getID() {
        return m_uuid;
    }

    public int getPort() {
        return m_port;
    }

    public DHCPConfiguration.Protocol getProtocol() {
        return m_protocol;
    }

    public DHCPConfiguration.DiscoveryCollectionMethod getConfigType() {
        // The method is derived rather than stored: a null protocol means DIRECTORY_WATCHER, and
        // anything else means SYSLOG.
        return m_protocol == null ? DHCPConfiguration.DiscoveryCollectionMethod.DIRECTORY_WATCHER : DHCPConfiguration.DiscoveryCollectionMethod.SYSLOG;
    }

    private final String m_name;
    /**
     * Holds an empty string whenever the result came from a non-directory configuration.
     */
    private final String m_directory;
    private final String m_message;
    /**
     * Holds -1 for directory watcher results.
     */
    private final int m_port;
    private final DHCPConfiguration.Protocol m_protocol;
    private final DHCPConfiguration.Status m_status;
    private final UUID m_uuid;
}
