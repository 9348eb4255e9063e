package com.belbeno.service.api;

/**
 * Base interface for services offered by a provider.
 */
public interface IProviderService
{
	/**
	 * These are service lifecycle states, separate from the owning provider's OFFLINE/ONLINE
	 * state.
	 */
	enum State
	{
		CREATED,
		INSTALLED,
		ONLINE,
		FADED,
		OFFLINE,
		COMPLETE
	}

	IProvider getProvider();

	State getState();

	void addStateListener(IStateListener listener);

	void removeStateListener(IStateListener listener);
}
