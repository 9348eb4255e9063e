/*
 * Accepts the provider message connection to work with through one setter.
 */
package com.belbeno.service.api.remote;

public interface ICommunicationHandler
{
	void setMessageConnection(IProviderMessageConnection connection);
}
