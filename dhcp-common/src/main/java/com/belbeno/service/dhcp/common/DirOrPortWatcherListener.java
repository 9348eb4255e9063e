/*
 * Connects a directory or port watcher data source to a DHCP log parser. Plain events go straight
 * to the LogParser, credential lookups go to the DHCPCredentialsStore, and reported errors are
 * logged with throttling. Binary events, blobs, flush, agent key, fingerprint and configuration
 * decryption all throw UnsupportedOperationException. An SMB authentication failure stops the
 * wrapped watcher. The only mutable state is two timestamps that throttle repeated error logs.
 */
package com.belbeno.service.dhcp.common;

import com.belbeno.collector.datasource.dirwatcher.impl.SharedDirectoryWatcher;
import com.belbeno.razor.collector.api.BinaryEvent;
import com.belbeno.razor.collector.api.Blob;
import com.belbeno.razor.collector.api.ConfigurationException;
import com.belbeno.razor.collector.api.Event;
import com.belbeno.razor.collector.api.IDataSourceCallback;
import com.belbeno.razor.collector.api.base.AbstractDataSource;
import com.belbeno.razor.collector.api.base.AbstractPluginConfiguration;
import com.belbeno.razor.collector.protocol.Credential;
import com.belbeno.service.dhcp.common.impl.LogParser;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In this class you can put a dhcp datasource, that handles/parses the logs and send the events to listeners.
 */
@SuppressWarnings("rawtypes")
public class DirOrPortWatcherListener<C extends AbstractPluginConfiguration> implements IDataSourceCallback {

    public DirOrPortWatcherListener(LogParser logParser, AbstractDataSource<C> portOrDirWatcher, DHCPCredentialsStore credentialsStore){
        m_logParser = logParser;
        m_portOrDirWatcher = portOrDirWatcher;
        m_credentialsStore = credentialsStore;
    }

    //methods
    @Override
    public void put(Event event) {
        m_logParser.put(event);
    }

    @Override
    public void put(BinaryEvent event) {
        throw new UnsupportedOperationException("put(BinaryEvent) should never be called");
    }

    @Override
    public void put(Blob blob) {
        throw new UnsupportedOperationException("put(Blob) should never be called");

    }

    @Override
    public void flush() {
        throw new UnsupportedOperationException("flush() should never be called");

    }

    @Override
    public void reportRun() {
    }

    @Override
    public Credential lookupCredential(String dirWatcherID) {
        // Returns null when no credential is stored under the ID; the store logs that case.
        return m_credentialsStore.getCredential(dirWatcherID);
    }

    @Override
    public void reportError(String desc) {

        LOGGER.error("Received an error from the parser: {}", desc);
    }

    @Override
    public void reportError(String desc, Throwable t) {

        // Whether to log is decided apart from the shutdown below, so an SMB authentication
        // failure stops the watcher whether or not it was logged.
        if(shouldLogError(desc, t)) {
            LOGGER.error("Received an error from the parser: {}", desc, t);
        }
        /** This is to stop the watcher after the first failed smb authentication attempt
        *   This will stop unnecessary retries of the bad credentials with the file server
        *   Side effect is that you will not detect new files in the directory until the configuration is redone
        */
        if(t instanceof IOException && t.getClass().toString().endsWith(SMB_AUTH_EXCEPTION)) {
            // The test works because Class.toString gives the word class followed by the qualified
            // name. endsWith therefore matches any IOException whose simple class name ends in
            // SmbAuthException, whatever its package.
            m_portOrDirWatcher.stop();
            // shutDownBadCredentials is called only on a SharedDirectoryWatcher; any other data
            // source is just stopped.
            if(m_portOrDirWatcher instanceof SharedDirectoryWatcher){
                SharedDirectoryWatcher watcher = (SharedDirectoryWatcher)m_portOrDirWatcher;
                watcher.shutDownBadCredentials();
            }
        }
    }

    @Override
    public String getAgentKey() {
        throw new UnsupportedOperationException("getAgentKey() should never be called");
    }

    @Override
    public String getFingerprint() {
        throw new UnsupportedOperationException("getFingerprint() should never be called");
    }

    @Override
    @Deprecated
    public String decryptConfigurationValue(String value) {
        throw new UnsupportedOperationException("decryptConfigurationValue should never be called");
    }
    private boolean shouldLogError(String desc, Throwable t) {

        // Read failures reported by FileProcessor over an SMB class are never logged, whatever
        // their timing.
        boolean fileIsNotDhcpLogError = (t instanceof IOException && t.getClass().toString().contains(SMB)
                && desc.contains(CANNOT_READ_FILE) && desc.contains(FILE_PROCESSOR));

        boolean fileUsedByAnotherProcessError = (t instanceof IOException && t.getClass().toString().contains(SMB)
                && desc.contains(CANNOT_ACCESS_FILE));

        // A directory counts as deleted either from a ConfigurationException saying it does not
        // exist or from an SMB IOException saying the file cannot be found.
        boolean directoryDeleted = (t instanceof ConfigurationException && desc.contains(DIRECTORY_DOES_NOT_EXIST));
        directoryDeleted |= (t instanceof IOException && t.getClass().toString().contains(SMB)
                && desc.contains(CANNOT_FIND_DIRECTORY) );

        boolean loggedRecently = false;

        // Each throttled kind logs at most once per five-minute window. Both timestamps start at
        // zero, so the first error always logs. A repeat 120000 ms later is suppressed and leaves
        // the timestamp alone, while one 300000 ms or more later logs and resets it. Because of
        // the else-if, an error matching both kinds only touches the file-access timestamp.
        if(fileUsedByAnotherProcessError) {
            long t_now = System.currentTimeMillis();
            if(t_now - m_lastLoggedFileAccessProblem < TIME_BETWEEN_FILE_ACCESS_LOGS){
                loggedRecently = true;
            } else {
                loggedRecently = false;
                m_lastLoggedFileAccessProblem = t_now;
            }
        } else if(directoryDeleted) {
            long t_now = System.currentTimeMillis();
            if(t_now - m_lastLoggedDirectoryDeletedProblem < TIME_BETWEEN_DIR_DELETED_LOGS) {
                loggedRecently = true;
            } else {
                loggedRecently = false;
                m_lastLoggedDirectoryDeletedProblem = t_now;
            }
        }

        // An error matching none of the three patterns is always logged.
        if(fileIsNotDhcpLogError) {
            return false;
        } else if(fileUsedByAnotherProcessError && loggedRecently) {
            return false;
        } else if(directoryDeleted && loggedRecently) {
            return false;
        }

        return true;
    }

    // properties
    private final LogParser m_logParser;
    private final AbstractDataSource<C> m_portOrDirWatcher;
    private final DHCPCredentialsStore m_credentialsStore;
    private static final Logger LOGGER = LoggerFactory.getLogger(DirOrPortWatcherListener.class);

    private static final String SMB = "Smb";
    private static final String CANNOT_READ_FILE = "Unable to read from file ";
    private static final String CANNOT_ACCESS_FILE = "The process cannot access the file";
    private static final String DIRECTORY_DOES_NOT_EXIST = "Directory does not exist";
    private static final String CANNOT_FIND_DIRECTORY = "The system cannot find the file specified";
    private static final String FILE_PROCESSOR = "FileProcessor";
    private static final String SMB_AUTH_EXCEPTION = "SmbAuthException";

    private long m_lastLoggedFileAccessProblem = 0;
    private long m_lastLoggedDirectoryDeletedProblem = 0;

    /**
     * 1000*60*5 is 300000 ms, or five minutes, computed in int well within range and then widened
     * to long.
     */
    private static final long TIME_BETWEEN_FILE_ACCESS_LOGS = 1000*60*5;
    private static final long TIME_BETWEEN_DIR_DELETED_LOGS = 1000*60*5;

}
