/* Stand-in for outside code (the log collector library), which no registry serves: written from its callers in dhcp-common. */
package com.belbeno.razor.collector.datasource.dirwatcher.impl;

import com.belbeno.collector.datasource.dirwatcher.impl.SharedDirectoryWatcher;
import com.belbeno.razor.collector.api.ConfigurationException;
import com.belbeno.razor.collector.api.Event;
import com.belbeno.razor.collector.api.IDataSourceCallback;
import com.belbeno.razor.collector.api.PluginStatus;
import com.belbeno.razor.collector.common.AbstractFileWrapper;
import com.belbeno.razor.collector.common.FileShareConfig;
import com.belbeno.razor.collector.common.FileWrapperFactory;
import com.belbeno.razor.collector.protocol.Credential;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Watches one directory, local or on an SMB share: once its callback is set it scans at once and
 * then every scan interval, handing what each file gained since the last scan (whole lines) to the
 * callback as text events of at most 1024 characters.
 */
public class DirectoryWatcherDataSourceImpl extends SharedDirectoryWatcher {
    public DirectoryWatcherDataSourceImpl(String id, DirectoryWatcherConfig config) {
        m_id = id;
        m_config = config;
        boolean missing = config.getFileShareConfig() == null && !new File(config.getDirectory()).isDirectory();
        m_status = missing ? PluginStatus.FATAL_ERROR : PluginStatus.RUNNING;
    }

    @Override
    public synchronized void setCallback(IDataSourceCallback callback) {
        super.setCallback(callback);
        if (m_executor == null && m_status != PluginStatus.STOPPED) {
            m_executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "DirectoryWatcher-" + m_id);
                thread.setDaemon(true);
                return thread;
            });
            m_executor.scheduleWithFixedDelay(this::scan, 0, m_config.getScanIntervalSeconds(), TimeUnit.SECONDS);
        }
    }

    public PluginStatus getStatus() {
        return m_status;
    }

    public String getPluginDirectory() {
        return m_config.getDirectory();
    }

    @Override
    public synchronized void stop() {
        m_status = PluginStatus.STOPPED;
        if (m_executor != null) {
            m_executor.shutdown();
        }
    }

    private void scan() {
        String directory = m_config.getDirectory();
        try {
            AbstractFileWrapper dir;
            FileShareConfig share = m_config.getFileShareConfig();
            if (share == null) {
                dir = FileWrapperFactory.createFile(directory, null, null);
            } else {
                Credential credential = m_callback.lookupCredential(share.getCredentialId());
                if (credential == null) {
                    throw new ConfigurationException("No credential for " + directory);
                }
                dir = FileWrapperFactory.createSmbFile(directory, credential);
            }
            if (!dir.exists() || !dir.isDirectory()) {
                throw new ConfigurationException("Directory does not exist: " + directory);
            }
            List<AbstractFileWrapper> files = dir.getChildFiles();
            files.sort(Comparator.comparing(AbstractFileWrapper::getName));
            for (AbstractFileWrapper file : files) {
                if (!file.isDirectory()) {
                    read(file);
                }
            }
        } catch (Exception e) {
            m_callback.reportError(e instanceof ConfigurationException ? e.getMessage() : "Cannot scan " + directory + ": " + e.getMessage(), e);
        }
    }

    private void read(AbstractFileWrapper file) throws Exception {
        long offset = m_offsets.getOrDefault(file.getName(), 0L);
        long length = file.length();
        if (length < offset) {
            offset = 0; // the file was started anew
        }
        if (length == offset) {
            return;
        }
        byte[] bytes;
        try (InputStream in = file.openInputStream()) {
            in.skipNBytes(offset);
            bytes = in.readAllBytes();
        }
        int end = bytes.length;
        while (end > 0 && bytes[end - 1] != '\n') {
            end--; // a line still being written is read on a later scan
        }
        m_offsets.put(file.getName(), offset + end);
        String text = new String(bytes, 0, end, StandardCharsets.UTF_8);
        for (int i = 0; i < text.length() && m_status != PluginStatus.STOPPED; i += MAX_EVENT) {
            m_callback.put(new Event(m_id, text.substring(i, Math.min(text.length(), i + MAX_EVENT))));
        }
    }

    private static final int MAX_EVENT = 1024;

    private final DirectoryWatcherConfig m_config;
    private final Map<String, Long> m_offsets = new ConcurrentHashMap<>();
    private volatile PluginStatus m_status;
    private ScheduledExecutorService m_executor;
}
