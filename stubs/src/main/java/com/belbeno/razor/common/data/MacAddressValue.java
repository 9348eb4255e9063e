/* Stand-in for outside code (the log collector library), which no registry serves: written from its callers in dhcp-common. */
package com.belbeno.razor.common.data;

/** A MAC address, printed as six colon-separated upper-case hex pairs. */
public class MacAddressValue {
    public MacAddressValue(String macAddress) {
        String hex = macAddress.replaceAll("[^0-9A-Fa-f]", "").toUpperCase();
        if (hex.length() != 12) {
            throw new IllegalArgumentException("Not a MAC address: " + macAddress);
        }
        m_macAddress = String.join(":", hex.split("(?<=\\G..)"));
    }

    @Override
    public String toString() {
        return m_macAddress;
    }

    private final String m_macAddress;
}
