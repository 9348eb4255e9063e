/* Stand-in for outside code (the log collector library), which no registry serves: written from its callers in dhcp-common. */
package com.belbeno.razor.common.data;

public class ProductSettings {
    public ProductSettings(Product product) {
        m_product = product;
    }

    public Product getProduct() {
        return m_product;
    }

    private final Product m_product;
}
