/* Stand-in for outside code (the log collector library), which no registry serves: written from its callers in dhcp-common. */
package com.belbeno.razor.common.data;

/** An address that is either an IP address or a host name. */
public class AddressValue {
    public AddressValue(IpAddressValue ipAddress) {
        m_ipAddress = ipAddress;
    }

    public boolean isIpAddress() {
        return m_ipAddress != null;
    }

    public IpAddressValue getIpAddress() {
        return m_ipAddress;
    }

    @Override
    public String toString() {
        return String.valueOf(m_ipAddress);
    }

    private final IpAddressValue m_ipAddress;
}
