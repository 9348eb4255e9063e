package com.belbeno.service.common.remote.msg;

import java.util.Objects;

/**
 * The service advertisement handler.
 * 
 *
 */
public class ServiceAdvertisement {

	private String m_serviceIdentifier;
	private Integer m_route;
	
	/**
	 * Creates an advertisement; neither the service identifier nor the
	 * route may be null.
	 * 
	 * @param serviceIdentifier our service identifier
	 * @param route the route id we are making requests through.
	 */
	public ServiceAdvertisement(String serviceIdentifier, Integer route) {
		// Both checks run before any field is set, so the getters of a constructed instance never
		// return null.
		Objects.requireNonNull(serviceIdentifier, "Cannot have null service identifier.");
		Objects.requireNonNull(route, "Route cannot be null");
		m_route = route;
		m_serviceIdentifier = serviceIdentifier;
	}
	
	/**
	 * Get the Service Identifier.
	 * 
	 * @return the service identifier.
	 */
	public String getServiceIdentifier() {
		return m_serviceIdentifier;
	}

	/**
	 * Gets the route id for advertisement
	 * 
	 * @return the route ID
	 */
	public Integer getRoute() {
		return m_route;
	}

	@Override
	public String toString() {
		// Identifier "scan" on route 2 prints "SvcAd:scan(Rte:2)".
		return "SvcAd:" + getServiceIdentifier() + "(Rte:" + getRoute() + ")";
	}
}
