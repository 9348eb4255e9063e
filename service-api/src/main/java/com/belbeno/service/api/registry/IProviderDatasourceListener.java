/*
 * Receives a provider ID when the provider is discovered, removed, or goes online or offline.
 */
package com.belbeno.service.api.registry;

import com.belbeno.service.api.IProviderID;

public interface IProviderDatasourceListener
{
	void providerDiscovered(IProviderID id);

	void providerRemoved(IProviderID id);

	void providerOnline(IProviderID id);

	void providerOffline(IProviderID id);
}
