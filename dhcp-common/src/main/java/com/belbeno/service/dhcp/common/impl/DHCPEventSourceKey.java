package com.belbeno.service.dhcp.common.impl;

import com.belbeno.service.dhcp.DHCPConfiguration;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Identifies an event source only by where events come from: the directory for directory watchers,
 * or port plus protocol for syslog. The name, ID and credentials never take part in equality.
 */
public class DHCPEventSourceKey {

    private final DHCPConfiguration m_seed;

    /**
     * Used to generate a DHCPEventSourceKey based on configuration result. Some
     * fields may not be supplied and are replaced with generic data.
     *
     * @param result the results of a DHCPConfiguration request
     */
    public DHCPEventSourceKey(DHCPConfigureResult result) {

        switch(result.getConfigType()) {
            case DIRECTORY_WATCHER:
                // The "user"/"pass" strings and the random UUID only fill required constructor
                // arguments. They do not affect equals or hashCode.
                m_seed = new DHCPConfiguration(result.getName(), result.getDirectory(), "user", "pass", UUID.randomUUID());
                break;
            case SYSLOG:
                m_seed = new DHCPConfiguration(result.getName(), result.getPort(), result.getProtocol(), null, UUID.randomUUID());
                break;
            default:
                throw new IllegalArgumentException("DHCP Configuration has unexpectd collection method." + result);
        }
    }

    /**
     * Used to generate a DHCPEventSourceKey directly from a configuration.
     *
     * @param seed the config provided to the DHCP services
     */
    public DHCPEventSourceKey(DHCPConfiguration seed) {
        m_seed = seed;
    }

    /**
     * Utility constructor for comparing these event source keys.
     *
     * @param directory the watched directory the key is based on
     */
    public DHCPEventSourceKey(String directory) {
        // Makes a key that equals any directory-watcher key with the same directory, whatever its
        // name or ID.
        m_seed = new DHCPConfiguration("seed", directory, "user", "pass", UUID.randomUUID());
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DHCPEventSourceKey)) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        //objects must be the same config type to be equal
        if (m_seed.getDiscoveryCollectionMethod() != ((DHCPEventSourceKey) obj).m_seed.getDiscoveryCollectionMethod()) {
            return false;
        }

        switch(m_seed.getDiscoveryCollectionMethod()) {
            case DIRECTORY_WATCHER:
                return m_seed.getDirectory().equals(((DHCPEventSourceKey) obj).m_seed.getDirectory());
            case SYSLOG:
                return m_seed.getPort() == ((DHCPEventSourceKey) obj).m_seed.getPort()
                        && m_seed.getProtocol() == ((DHCPEventSourceKey) obj).m_seed.getProtocol();
            default:
                LOGGER.warn("DHCP Configuration has an unexpected collection method." + m_seed);
                return false;
        }
    }

    private static final int HASH_CODE_SEED = 31;

    @Override
    public int hashCode() {

        switch(m_seed.getDiscoveryCollectionMethod()) {
            case DIRECTORY_WATCHER:
                return m_seed.getDirectory().hashCode();
            case SYSLOG:
                // This matches equals: equal keys share both port and protocol. For port 67 the
                // value is 31 * 67 = 2077 plus the protocol's hash.
                return HASH_CODE_SEED * m_seed.getPort() + m_seed.getProtocol().hashCode();
            default:
                LOGGER.warn("DHCP Configuration has an unexpected collection method." + m_seed);
                // Unknown methods hash to -1 but never compare equal, even to themselves through
                // equals.
                return -1;
        }
    }

    private static final Logger LOGGER
            = LoggerFactory.getLogger(DHCPEventSourceKey.class);
}
