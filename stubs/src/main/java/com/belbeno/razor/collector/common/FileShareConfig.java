/* Stand-in for outside code (the log collector library), which no registry serves: written from its callers in dhcp-common. */
package com.belbeno.razor.collector.common;

/** Marks a watched directory as a file share whose credential is looked up by this id. */
public class FileShareConfig {
    public FileShareConfig(String credentialId) {
        m_credentialId = credentialId;
    }

    public String getCredentialId() {
        return m_credentialId;
    }

    private final String m_credentialId;
}
