/* Stand-in for outside code (the log collector library), which no registry serves: written from its callers in 004_common. */
package com.belbeno.razor.collector.datasource.portwatcher.impl;

import com.belbeno.razor.collector.api.ConfigurationException;
import com.belbeno.razor.collector.api.base.AbstractDataSource;
import com.belbeno.razor.collector.common.portwatcher.PortWatcherConfig;

public class PortWatcherDataSourceImpl extends AbstractDataSource<PortWatcherConfig> {
    public void updated(String id, String jsonConfig) {
        throw new UnsupportedOperationException("Not yet written");
    }

    public void updateConfiguration(PortWatcherConfig config) throws ConfigurationException {
        throw new UnsupportedOperationException("Not yet written");
    }

    public void start() throws ConfigurationException {
        throw new UnsupportedOperationException("Not yet written");
    }

    @Override
    public void stop() {
        throw new UnsupportedOperationException("Not yet written");
    }
}
