package com.belbeno.service.dhcp.common;

import com.belbeno.razor.collector.protocol.Credential;
import com.belbeno.razor.collector.protocol.EncryptedCredential;
import com.belbeno.service.api.IEncryptor;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class contains essential to store and access credentials for DHCP log file reading.
 */
public class DHCPCredentialsStore {

    //methods
    public void setCredential(String dirWatcherID, String username, String password){
        // setEncryptor() must be called before storing or reading, or this throws
        // NullPointerException.
        Objects.requireNonNull(m_encryptor);
        byte[] encryptedPassword = m_encryptor.encrypt(password);
        EncryptedCredential encryptedCredential = new EncryptedCredential(dirWatcherID, ms_emptyString, username, null,
                new byte[0]);
        // Only the encrypted password is kept in the map, held as a String built from the
        // encrypted bytes one char a byte, so any bytes come back unchanged.
        Credential credential = new Credential(encryptedCredential, new String(encryptedPassword, StandardCharsets.ISO_8859_1));
        // Setting a credential again for the same ID replaces the earlier one.
        m_credentials.put(dirWatcherID, credential);
    }

    /**
     * Returns a new Credential holding the decrypted password. For an unknown ID it logs an error
     * and returns null.
     */
    public Credential getCredential(String dirWatcherID){
        Objects.requireNonNull(m_encryptor);
        Credential credential = m_credentials.get(dirWatcherID);
        if(credential == null){
            ms_logger.error("Could not find credentials for " + dirWatcherID);
            return null;
        }

        // decrypt password and put back into credential object
        byte[] encryptedPassword = credential.getPassword().getBytes(StandardCharsets.ISO_8859_1);
        String password = m_encryptor.decrypt(encryptedPassword);
        EncryptedCredential encryptedCredential = new EncryptedCredential(dirWatcherID, ms_emptyString, credential.getLogin(), null,
                new byte[0]);
        return new Credential(encryptedCredential, password);
    }

    public void removeCredential(String dirWatcherID){
        m_credentials.remove(dirWatcherID);
    }

    public void clear(){
        m_credentials.clear();
    }

    public void setEncryptor(IEncryptor encryptor){
        m_encryptor = encryptor;
    }

    //members
    private static String ms_emptyString = "";

    private static final Logger ms_logger = LoggerFactory.getLogger(DHCPCredentialsStore.class);

    private IEncryptor m_encryptor;
    private Map<String, Credential> m_credentials = new ConcurrentHashMap<>();

}
