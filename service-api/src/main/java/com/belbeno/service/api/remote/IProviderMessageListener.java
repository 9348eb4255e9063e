/*
 * Callback receiving each message together with a provider ID.
 */
package com.belbeno.service.api.remote;

import com.belbeno.service.api.IProviderID;

public interface IProviderMessageListener
{
	void messageReceived(IProviderID id, Object message);
}
