/* Stand-in for outside code (the log collector library), which no registry serves: written from its callers in dhcp-common. */
package com.belbeno.razor.collector.api.data;

public enum IpProtocol {
    TCP,
    UDP;

    public String getName() {
        return name();
    }
}
