/*
 * Encrypts strings with an AES key generated once per instance and returns the ciphertext as
 * Base64 text bytes; decrypt reverses both steps. Only the same instance can decrypt what it
 * encrypted, so nothing survives a restart.
 */
package com.belbeno.service.example;

import com.belbeno.service.api.IEncryptor;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * The host's encryptor: AES with a key made at start-up, its bytes Base64 text, since callers keep
 * encrypted bytes in Strings.
 */
public class ExampleEncryptor implements IEncryptor {
    public ExampleEncryptor() {
        try {
            m_key = KeyGenerator.getInstance("AES").generateKey();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public byte[] encrypt(String plaintext) {
        // The plaintext is taken as UTF-8, encrypted, then Base64-encoded so the resulting bytes
        // are printable ASCII.
        return Base64.getEncoder().encode(run(Cipher.ENCRYPT_MODE, plaintext.getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    public String decrypt(byte[] ciphertext) {
        return new String(run(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(ciphertext)), StandardCharsets.UTF_8);
    }

    private byte[] run(int mode, byte[] input) {
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(mode, m_key);
            // A fresh Cipher on every call keeps threads from sharing cipher state. A wrong key or
            // corrupted input comes out as IllegalStateException.
            return cipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private final SecretKey m_key;
}
