/* Stand-in for outside code (the log collector library), which no registry serves: written from its callers in dhcp-common. */
package com.belbeno.razor.common.data;

public class Product {
    public enum Type {
        DHCP
    }

    public Product(String vendor, String category, String version, Type type) {
        m_vendor = vendor;
        m_category = category;
        m_version = version;
        m_type = type;
    }

    public String getVendor() {
        return m_vendor;
    }

    private final String m_vendor;
    private final String m_category;
    private final String m_version;
    private final Type m_type;
}
