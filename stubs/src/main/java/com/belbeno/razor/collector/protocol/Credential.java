/* Stand-in for outside code (the log collector library), which no registry serves: written from its callers in dhcp-common. */
package com.belbeno.razor.collector.protocol;

public class Credential {
    public Credential(EncryptedCredential encryptedCredential, String password) {
        m_login = encryptedCredential.m_login;
        m_domain = encryptedCredential.m_domain;
        m_password = password;
    }

    public String getLogin() {
        return m_login;
    }

    public String getPassword() {
        return m_password;
    }

    public String getDomain() {
        return m_domain;
    }

    private final String m_login;
    private final String m_domain;
    private final String m_password;
}
