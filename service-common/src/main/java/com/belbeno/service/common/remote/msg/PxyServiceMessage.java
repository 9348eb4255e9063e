package com.belbeno.service.common.remote.msg;

/**
 * Service message format.  The remote route ID is included in the message container
 * along with the service message that will be packaged into a msg session message and
 * then sent over session streams.
 * 
 *
 */
public class PxyServiceMessage {

	/**
	 * A primitive int, so unlike the Integer route in ServiceAdvertisement it can never be null.
	 */
	private int m_routeID;
	private String m_serviceMessage;
	
	/**
	 * Our constructor.
	 * 
	 * @param remoteRouteID the remote route ID
	 * @param serviceMessage the service message
	 */
	public PxyServiceMessage(int remoteRouteID, String serviceMessage) {
		m_routeID = remoteRouteID;
		m_serviceMessage = serviceMessage;
	}

	/**
	 * Gets the Remote routeID
	 * 
	 * @return the remote route ID
	 */
	public int getRouteID() {
		return m_routeID;
	}

	/**
	 * The message to send to the remote route.
	 * @return the service message
	 */
	public String getServiceMessage() {
		return m_serviceMessage;
	}	
	
	@Override
	public String toString() {
		// The whole payload is appended. Route 4 with message "{}" gives "PxyServiceMsg:
		// ToRteID:4|JSON:{}".
		StringBuilder bldr = new StringBuilder("PxyServiceMsg: ToRteID:").append(m_routeID);
		bldr.append("|JSON:").append(m_serviceMessage);
		return bldr.toString();
	}
	
}
