/* Stand-in for outside code (the log collector library), which no registry serves: written from its callers in dhcp-common. */
package com.belbeno.collector.datasource.dirwatcher.impl;

import com.belbeno.razor.collector.api.base.AbstractDataSource;
import com.belbeno.razor.collector.datasource.dirwatcher.impl.DirectoryWatcherConfig;

/** A directory watcher that can be shut down for good when its share refuses the credential. */
public abstract class SharedDirectoryWatcher extends AbstractDataSource<DirectoryWatcherConfig> {
    public boolean isPermanentlyStopped() {
        return m_permanentlyStopped;
    }

    public void shutDownBadCredentials() {
        m_permanentlyStopped = true;
        stop();
    }

    private volatile boolean m_permanentlyStopped;
}
