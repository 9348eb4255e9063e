/* Stand-in for outside code (the log collector library), which no registry serves: written from its callers in 004_common. */
package com.belbeno.razor.collector.datasource.dirwatcher.impl;

import com.belbeno.collector.datasource.dirwatcher.impl.SharedDirectoryWatcher;
import com.belbeno.razor.collector.api.PluginStatus;

public class DirectoryWatcherDataSourceImpl extends SharedDirectoryWatcher {
    public PluginStatus getStatus() {
        throw new UnsupportedOperationException("Not yet written");
    }

    public String getPluginDirectory() {
        throw new UnsupportedOperationException("Not yet written");
    }

    @Override
    public void stop() {
        throw new UnsupportedOperationException("Not yet written");
    }
}
