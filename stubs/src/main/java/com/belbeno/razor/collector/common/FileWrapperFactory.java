/* Stand-in for outside code (the log collector library), which no registry serves: written from its callers in dhcp-common. */
package com.belbeno.razor.collector.common;

import com.belbeno.razor.collector.api.ConfigurationException;
import com.belbeno.razor.collector.protocol.Credential;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import jcifs.CIFSContext;
import jcifs.CIFSException;
import jcifs.config.PropertyConfiguration;
import jcifs.context.BaseContext;
import jcifs.smb.NtlmPasswordAuthenticator;
import jcifs.smb.SmbFile;

/** Wraps local files and, through jcifs-ng, files on an SMB share. */
public class FileWrapperFactory {
    public static AbstractFileWrapper createFile(String path, Object unused1, Object unused2) throws ConfigurationException {
        return new LocalFile(new File(path));
    }

    /** {@code //host[:port]/share/dir/}, {@code \\host\share\dir} or {@code smb://...}, opened with the credential's login. */
    public static AbstractFileWrapper createSmbFile(String path, Credential credential) throws ConfigurationException {
        String url = path.replace('\\', '/');
        if (!url.startsWith("smb://")) {
            url = "smb://" + url.replaceFirst("^/+", "");
        }
        if (!url.endsWith("/")) {
            url += "/";
        }
        try {
            String domain = credential.getDomain() == null || credential.getDomain().isEmpty() ? null : credential.getDomain();
            CIFSContext context = baseContext().withCredentials(
                    new NtlmPasswordAuthenticator(domain, credential.getLogin(), credential.getPassword()));
            return new ShareFile(new SmbFile(url, context));
        } catch (MalformedURLException | CIFSException e) {
            throw new ConfigurationException("Cannot open " + url + ": " + e.getMessage(), e);
        }
    }

    private static synchronized CIFSContext baseContext() throws CIFSException {
        if (ms_context == null) {
            Properties properties = new Properties();
            // A plain share on a named port: no DFS referrals, no NetBIOS name lookups.
            properties.setProperty("jcifs.smb.client.dfs.disabled", "true");
            properties.setProperty("jcifs.resolveOrder", "DNS");
            ms_context = new BaseContext(new PropertyConfiguration(properties));
        }
        return ms_context;
    }

    private static CIFSContext ms_context;

    private FileWrapperFactory() {
    }

    private static final class LocalFile extends AbstractFileWrapper {
        LocalFile(File file) {
            m_file = file;
        }

        @Override
        public boolean exists() {
            return m_file.exists();
        }

        @Override
        public boolean isDirectory() {
            return m_file.isDirectory();
        }

        @Override
        public List<AbstractFileWrapper> getChildFiles() throws IOException {
            File[] files = m_file.listFiles();
            if (files == null) {
                throw new IOException("Cannot list " + m_file);
            }
            List<AbstractFileWrapper> children = new ArrayList<>();
            for (File file : files) {
                children.add(new LocalFile(file));
            }
            return children;
        }

        @Override
        public String getName() {
            return m_file.getName();
        }

        @Override
        public long length() {
            return m_file.length();
        }

        @Override
        public InputStream openInputStream() throws IOException {
            return new FileInputStream(m_file);
        }

        private final File m_file;
    }

    private static final class ShareFile extends AbstractFileWrapper {
        ShareFile(SmbFile file) {
            m_file = file;
        }

        @Override
        public boolean exists() throws IOException {
            return m_file.exists();
        }

        @Override
        public boolean isDirectory() throws IOException {
            return m_file.isDirectory();
        }

        @Override
        public List<AbstractFileWrapper> getChildFiles() throws IOException {
            List<AbstractFileWrapper> children = new ArrayList<>();
            for (SmbFile file : m_file.listFiles()) {
                children.add(new ShareFile(file));
            }
            return children;
        }

        @Override
        public String getName() {
            return m_file.getName();
        }

        @Override
        public long length() throws IOException {
            return m_file.length();
        }

        @Override
        public InputStream openInputStream() throws IOException {
            return m_file.openInputStream();
        }

        private final SmbFile m_file;
    }
}
