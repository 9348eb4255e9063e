package com.belbeno.service.api;

import java.util.List;

/**
 * Provider registry to access providers and services in a unified manner.
 */
public interface IProviderRegistry
{
	<T extends IProviderService> List<T> getServices(Class<T> serviceClass);

	/**
	 * This looks a provider up by its typed id, while the generic overload below accepts a key of
	 * any type.
	 */
	IProvider getProvider(IProviderID providerID);

	/**
	 * @return The local provider
	 */
	IProvider getLocalProvider();

	/**
	 * @return List of IProviders (local and remote)
	 */
	List<IProvider> getAllProviders();

	/**
	 * @param providerKey key identifying the provider
	 * @return IProvider for a given provider key
	 */
	<PP> IProvider getProvider(PP providerKey);

	/**
	 * Gets a specific service associated with a specific provider, represented by the provider key.
	 *
	 * @param serviceClass
	 * @param providerKey
	 * @param <PP>         provider key/id
	 * @param <T>          service class
	 * @return A specific service for a specific provider
	 */
	<T extends IProviderService, PP> T getService(Class<T> serviceClass, PP providerKey);

	/**
	 * The listener is told through providerAdded and providerRemoved as providers enter or leave
	 * the registry.
	 */
	void addListener(IProviderRegistryListener listener);

	void removeListener(IProviderRegistryListener listener);

	/**
	 * The listener receives install and uninstall events for services across providers.
	 */
	void addServiceListener(IServiceAvailabilityListener listener);

	void removeServiceListener(IServiceAvailabilityListener listener);
}
