/* Stand-in for outside code (the log collector library), which no registry serves: written from its callers in dhcp-common. */
package com.belbeno.razor.collector.datasource.dirwatcher.impl;

import com.belbeno.razor.collector.api.base.AbstractPluginConfiguration;
import com.belbeno.razor.collector.common.FileShareConfig;

public class DirectoryWatcherConfig extends AbstractPluginConfiguration {
    public DirectoryWatcherConfig(int scanIntervalSeconds, String directory, String filePattern, FileShareConfig fileShareConfig) {
        m_scanIntervalSeconds = scanIntervalSeconds;
        m_directory = directory;
        m_fileShareConfig = fileShareConfig;
    }

    public int getScanIntervalSeconds() {
        return m_scanIntervalSeconds;
    }

    public String getDirectory() {
        return m_directory;
    }

    public FileShareConfig getFileShareConfig() {
        return m_fileShareConfig;
    }

    private final int m_scanIntervalSeconds;
    private final String m_directory;
    private final FileShareConfig m_fileShareConfig;
}
