/* Stand-in for outside code (the log collector library), which no registry serves: written from its callers in dhcp-common. */
package com.belbeno.collector.datasource.dirwatcher.impl;

import com.belbeno.razor.collector.api.IDataSource;
import com.belbeno.razor.collector.datasource.dirwatcher.impl.DirectoryWatcherConfig;
import com.belbeno.razor.collector.datasource.dirwatcher.impl.DirectoryWatcherDataSourceImpl;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Makes one directory watcher per plugin and keeps it by id and by directory until it is stopped. */
public class DirectoryWatcherDataSourceFactory {
    public DirectoryWatcherDataSourceImpl createPlugin(File directory, DirectoryWatcherConfig config, String id) {
        DirectoryWatcherDataSourceImpl plugin = new DirectoryWatcherDataSourceImpl(id, config);
        m_byId.put(id, plugin);
        m_byDirectory.put(directory, plugin);
        return plugin;
    }

    public IDataSource getPluginForID(String id) {
        return m_byId.get(id);
    }

    public SharedDirectoryWatcher getDirectoryWatcher(String path) {
        return m_byDirectory.get(new File(path));
    }

    public void stop(File directory) {
        DirectoryWatcherDataSourceImpl plugin = m_byDirectory.remove(directory);
        if (plugin != null) {
            plugin.stop();
            m_byId.remove(plugin.getId());
        }
    }

    public void stopAll() {
        m_byId.values().forEach(DirectoryWatcherDataSourceImpl::stop);
        m_byId.clear();
        m_byDirectory.clear();
    }

    private final Map<String, DirectoryWatcherDataSourceImpl> m_byId = new ConcurrentHashMap<>();
    private final Map<File, DirectoryWatcherDataSourceImpl> m_byDirectory = new ConcurrentHashMap<>();
}
