package com.belbeno.service.api;

/**
 * Listener for services being installed on or uninstalled from a provider.
 */
public interface IServiceAvailabilityListener
{
	/**
	 * Each event names both the provider and the service concerned.
	 */
	void serviceInstalled(IProvider provider, IProviderService service);
	void serviceUninstalled(IProvider provider, IProviderService service);
}
