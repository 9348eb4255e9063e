package com.belbeno.service.api;

import java.util.List;

/**
 * A Provider instance represents a service endpoint on the system. A provider can be local or remote.
 */
public interface IProvider
{
	/**
	 * Provider-level state, reported to listeners added through addStateListener.
	 */
	enum State
	{
		OFFLINE,
		ONLINE
	}

	/**
	 * The registry looks providers up by this id through getProvider(IProviderID).
	 */
	IProviderID getID();

	String getName();

	/**
	 * Providers are either local or remote, and the registry exposes the local one separately.
	 */
	boolean isLocal();

	<T extends IProviderService> T getService(Class<T> serviceInterface);

	List<IProviderService> getServices();

	void addStateListener(IStateListener<IProvider> listener);

	void removeStateListener(IStateListener<IProvider> listener);

	void addServiceAvailabilityListener(IServiceAvailabilityListener listener);

	void removeServiceAvailabilityListener(IServiceAvailabilityListener listener);

	State getState();

	/**
	 * Fetches a provider property which was populated using an {@link IProviderPropertyFactory}.
	 *
	 * @param clazz The class that uniquely identifies the property and its factory
	 * @return T The provider's properties as an instance of the class
	 */
	<T> T getProperty(Class<T> clazz);
}
