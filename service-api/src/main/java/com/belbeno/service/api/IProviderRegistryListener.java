package com.belbeno.service.api;

/**
 * Listener interface for all provider registry events.
 */
public interface IProviderRegistryListener
{
	/**
	 * Both callbacks receive the provider instance, not its id.
	 */
	void providerAdded(IProvider instance);

	void providerRemoved(IProvider instance);
}
