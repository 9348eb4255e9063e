/* Stand-in for outside code (the log collector library), which no registry serves: written from its callers in 004_common. */
package com.belbeno.collector.datasource.dirwatcher.impl;

import com.belbeno.razor.collector.api.IDataSource;
import com.belbeno.razor.collector.datasource.dirwatcher.impl.DirectoryWatcherConfig;
import com.belbeno.razor.collector.datasource.dirwatcher.impl.DirectoryWatcherDataSourceImpl;

import java.io.File;

public class DirectoryWatcherDataSourceFactory {
    public DirectoryWatcherDataSourceImpl createPlugin(File directory, DirectoryWatcherConfig config, String id) {
        throw new UnsupportedOperationException("Not yet written");
    }

    public IDataSource getPluginForID(String id) {
        throw new UnsupportedOperationException("Not yet written");
    }

    public SharedDirectoryWatcher getDirectoryWatcher(String path) {
        throw new UnsupportedOperationException("Not yet written");
    }

    public void stop(File directory) {
        throw new UnsupportedOperationException("Not yet written");
    }

    public void stopAll() {
        throw new UnsupportedOperationException("Not yet written");
    }
}
