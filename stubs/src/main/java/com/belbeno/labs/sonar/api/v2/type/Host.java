/* Stand-in for outside code (the Sonar client library), which no registry serves: written from its callers in sonar-api and sonar-common. */
package com.belbeno.labs.sonar.api.v2.type;

import java.util.List;

/** A host: an address and the names that point at it. */
public class Host {
    public Host(String ipAddress, List<String> names) {
        m_ipAddress = ipAddress;
        m_names = names;
    }

    @Override
    public String toString() {
        return m_ipAddress + " " + m_names;
    }

    private final String m_ipAddress;
    private final List<String> m_names;
}
