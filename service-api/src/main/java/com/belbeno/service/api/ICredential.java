/*
 * Exposes a credential's id, name, login and password, each as a string.
 */
package com.belbeno.service.api;

/**
 * Interface for credentials.
 */
public interface ICredential
{
	String getId();

	String getName();

	String getLogin();

	String getPassword();
}
