/*
 * Holds a credential's id in plain text and its name, login and password already encrypted. Each
 * of the three is encrypted once, at construction, with the shared host encryptor, so the getters
 * always return the encrypted ASCII strings.
 */
package com.belbeno.service.example;

import com.belbeno.service.api.ICredential;

import java.nio.charset.StandardCharsets;

/** A credential whose name, login and password are kept encrypted with the host's encryptor. */
public class ExampleCredential implements ICredential {
    ExampleCredential(String id, String name, String login, String password) {
        m_id = id;
        m_name = encrypt(name);
        m_login = encrypt(login);
        m_password = encrypt(password);
    }

    @Override
    public String getId() {
        return m_id;
    }

    @Override
    public String getName() {
        return m_name;
    }

    @Override
    public String getLogin() {
        return m_login;
    }

    @Override
    public String getPassword() {
        return m_password;
    }

    private static String encrypt(String plaintext) {
        // The encryptor returns Base64 bytes, which are all ASCII, so decoding them as US-ASCII
        // loses nothing. A null plaintext fails inside the encryptor's getBytes.
        return new String(ExampleHost.ENCRYPTOR.encrypt(plaintext), StandardCharsets.US_ASCII);
    }

    private final String m_id;
    private final String m_name;
    private final String m_login;
    private final String m_password;
}
