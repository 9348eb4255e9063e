/* Stand-in for outside code (the log collector library), which no registry serves: written from its callers in dhcp-common. */
package com.belbeno.razor.collector.common.portwatcher;

import com.belbeno.razor.collector.api.base.AbstractPluginConfiguration;
import com.belbeno.razor.collector.api.data.DataFormat;
import com.belbeno.razor.collector.api.data.IpProtocol;

public class PortWatcherConfig extends AbstractPluginConfiguration {
    public PortWatcherConfig(int port, IpProtocol protocol, DataFormat format) {
        this.port = port;
        this.protocol = protocol;
        this.format = format;
    }

    public int getPort() {
        return port;
    }

    public IpProtocol getProtocol() {
        return protocol;
    }

    private final int port;
    private final IpProtocol protocol;
    private final DataFormat format;
}
