package com.belbeno.service.common.remote.msg;

import java.util.List;

/**
 * Proxy connect message carrying our ID and a list of our service 
 * advertisements.
 * 
 *
 */
public class PxyConnect {

	private long m_myID;
	private List<ServiceAdvertisement> m_serviceAdvertisements;
	
	/**
	 * Our constructor
	 * 
	 * @param myID the unique ID for the service proxy
	 * @param serviceAdvertisements the list of services.
	 */
	public PxyConnect(long myID, List<ServiceAdvertisement> serviceAdvertisements) {
		m_myID = myID;
		// The list is kept by reference, not copied, so later changes by the caller show up in the
		// getter and in toString.
		m_serviceAdvertisements = serviceAdvertisements;
	}

	/**
	 * Get the proxy ID
	 * 
	 * @return the proxy id.
	 */
	public long getMyID() {
		return m_myID;
	}

	/**
	 * Get the advertisements.
	 * 
	 * @return the list of service advertisements.
	 */
	public List<ServiceAdvertisement> getServiceAdvertisements() {
		return m_serviceAdvertisements;
	}
	
	@Override
	public String toString() {
		StringBuilder bldr = new StringBuilder("PxyConnect:");
		bldr.append("|MYID:").append(m_myID);
		bldr.append("|ADV:");
		// A null list throws NullPointerException here. An empty list with ID 5 gives
		// "PxyConnect:|MYID:5|ADV:".
		for(ServiceAdvertisement adv : m_serviceAdvertisements) {
			bldr.append("<").append(adv).append(">");
		}
		return bldr.toString();
	}
	
}
