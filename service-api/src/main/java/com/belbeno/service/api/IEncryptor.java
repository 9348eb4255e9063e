/*
 * Converts text to ciphertext bytes and back through its two methods.
 */
package com.belbeno.service.api;

public interface IEncryptor
{
	byte[] encrypt(String plaintext);
	String decrypt(byte[] ciphertext);
}
