package com.belbeno.service.api.remote;

import com.belbeno.service.api.IProviderID;

public interface IProviderMessageConnection
{
	/**
	 * Listeners receive incoming messages, while sendMessage addresses outgoing ones by provider
	 * id.
	 */
	void addMessageListener(IProviderMessageListener listener);

	void removeMessageListener(IProviderMessageListener listener);

	/* Sends a message to the provider with the given id. */
	void sendMessage(IProviderID id, Object message);
}
