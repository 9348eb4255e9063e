/* Stand-in for outside code (the log collector library), which no registry serves: written from its callers in dhcp-common. */
package com.belbeno.razor.collector.protocol;

public class EncryptedCredential {
    public EncryptedCredential(String id, String domain, String login, Object unused, byte[] encryptedPassword) {
        m_id = id;
        m_domain = domain;
        m_login = login;
    }

    final String m_id;
    final String m_domain;
    final String m_login;
}
