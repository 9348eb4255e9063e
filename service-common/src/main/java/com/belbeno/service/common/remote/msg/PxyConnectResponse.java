package com.belbeno.service.common.remote.msg;

import java.util.Map;

/**
 * This is our response to the Proxy connect information.
 * 
 *
 */
public class PxyConnectResponse {

	private long m_myID;
	private long m_yourID;
	private Map<Integer, ServiceAdvertisement> m_serviceProxyConnections;
	
	/**
	 * Our constructor 
	 * 
	 * @param myID the ID of the service proxy reporting.
	 * @param yourID the ID of the reporting service proxy / ID this response is tied to
	 * @param serviceProxyConnections the map of routeIDs to service identifiers.
	 */
	public PxyConnectResponse(long myID, long yourID, Map<Integer, ServiceAdvertisement> serviceProxyConnections) {
		m_myID = myID;
		m_yourID = yourID;
		// The map is kept by reference, not copied. Its keys are route IDs, and the getter below
		// hands out this same map.
		m_serviceProxyConnections = serviceProxyConnections;
	}

	/**
	 * Gets the service proxy issuing this message.
	 * 
	 * @return the ID of the issuing service proxy
	 */
	public long getMyID() {
		return m_myID;
	}
	
	/**
	 * Gets the service proxy being responded to.
	 * 
	 * @return the ID of the service proxy being responded to
	 */
	public long getYourID() {
		return m_yourID;
	}

	/**
	 * Gets the advertisement responses.
	 * 
	 * @return the advertisement responses with known routeIDs
	 */
	public Map<Integer, ServiceAdvertisement> getAdvertisementResponses() {
		return m_serviceProxyConnections;
	}
	
	@Override
	public String toString() {
		StringBuilder bldr = new StringBuilder("PxyConnResponse:");
		bldr.append("|MYID:").append(m_myID);
		bldr.append("|THEM:").append(m_yourID);
		bldr.append("|ADV:");
		// A null map throws NullPointerException here. Entries appear in the map's own iteration
		// order; key 3 with value "SvcAd:scan(Rte:7)" prints "<Rte:3,SvcAd:scan(Rte:7)>".
		for(Map.Entry<Integer, ServiceAdvertisement> entry : m_serviceProxyConnections.entrySet()) {
			bldr.append("<").append("Rte:").append(entry.getKey()).append(",").append(entry.getValue()).append(">");
		}
		return bldr.toString();
	}
	
}
