/* Stand-in for outside code (the log collector library), which no registry serves: written from its callers in dhcp-common. */
package com.belbeno.razor.common.data;

public class HostNameValue {
    public HostNameValue(String hostName) {
        m_hostName = hostName;
    }

    @Override
    public String toString() {
        return m_hostName;
    }

    private final String m_hostName;
}
