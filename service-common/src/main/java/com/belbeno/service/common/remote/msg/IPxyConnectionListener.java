package com.belbeno.service.common.remote.msg;

import com.belbeno.service.common.api.PxyMessageConnection;

/**
 * Allows the API to interact with the Proxy connection.
 * 
 *
 */
public interface IPxyConnectionListener {

	/**
	 * Notifies connection state changes.
	 * 
	 * @param state the new state of the connection.
	 */
	void connectionStateChanged(PxyMessageConnection.State state);
	
	/**
	 * Notify of messages received.
	 * 
	 * @param message the raw message received. 
	 */
	void messageReceived(String message);
}
