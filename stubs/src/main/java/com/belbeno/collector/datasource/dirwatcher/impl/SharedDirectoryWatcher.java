/* Stand-in for outside code (the log collector library), which no registry serves: written from its callers in 004_common. */
package com.belbeno.collector.datasource.dirwatcher.impl;

import com.belbeno.razor.collector.api.base.AbstractDataSource;
import com.belbeno.razor.collector.datasource.dirwatcher.impl.DirectoryWatcherConfig;

public abstract class SharedDirectoryWatcher extends AbstractDataSource<DirectoryWatcherConfig> {
    public boolean isPermanentlyStopped() {
        throw new UnsupportedOperationException("Not yet written");
    }

    public void shutDownBadCredentials() {
        throw new UnsupportedOperationException("Not yet written");
    }
}
