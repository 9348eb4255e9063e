/* Stand-in for outside code (the log collector library), which no registry serves: written from its callers in dhcp-common. */
package com.belbeno.razor.common.data;

public class IpAddressValue {
    public IpAddressValue(String ipAddress) {
        m_ipAddress = ipAddress;
    }

    @Override
    public String toString() {
        return m_ipAddress;
    }

    private final String m_ipAddress;
}
