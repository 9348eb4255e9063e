/*
 * Checks that SPILookup.setOverride replaces what the service loader finds for a type. With
 * nothing registered, lookup returns null and an empty list. An override returns its first
 * instance from getService and all its instances from getServices, and a later override replaces
 * the earlier one. An empty override makes getService throw NoSuchElementException. Each test uses
 * its own interface, so their static overrides do not interfere.
 */
package com.belbeno.service.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.NoSuchElementException;

import org.junit.Test;

public class SPILookupTest {
    @Test
    public void overrideWinsOverServiceLoaderUntilReplaced() {
        assertNull(SPILookup.getService(IEncryptor.class));
        assertTrue(SPILookup.getServices(IEncryptor.class).isEmpty());

        IEncryptor first = new Reverser();
        IEncryptor second = new Reverser();
        SPILookup.setOverride(IEncryptor.class, first, second);
        assertSame(first, SPILookup.getService(IEncryptor.class));
        assertEquals(2, SPILookup.getServices(IEncryptor.class).size());

        SPILookup.setOverride(IEncryptor.class, second);
        assertSame(second, SPILookup.getService(IEncryptor.class));
    }

    @Test(expected = NoSuchElementException.class)
    public void emptyOverrideHasNoFirstElement() {
        SPILookup.setOverride(ICredential.class);
        SPILookup.getService(ICredential.class);
    }

    /**
     * A trivial reversible IEncryptor, needed only as distinct instances for the identity checks.
     */
    private static class Reverser implements IEncryptor {
        public byte[] encrypt(String plaintext) {
            return new StringBuilder(plaintext).reverse().toString().getBytes();
        }

        public String decrypt(byte[] ciphertext) {
            return new StringBuilder(new String(ciphertext)).reverse().toString();
        }
    }
}
