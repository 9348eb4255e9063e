/*
 * Lazily creates one DHCPService and returns that same instance on later calls. It does so only
 * when an IServiceAuthorizer was found through SPILookup at construction and that authorizer
 * enables the DHCP service ID.
 */
package com.belbeno.service.dhcp.common;

import com.belbeno.service.api.SPILookup;
import com.belbeno.service.common.api.IManagedProviderService;
import com.belbeno.service.common.api.IServiceAuthorizer;
import com.belbeno.service.common.api.IServiceFactory;
import com.belbeno.service.dhcp.api.IDHCPService;

public class DHCPServiceFactory implements IServiceFactory {

	private IManagedProviderService m_managedProviderService;
	private IServiceAuthorizer m_serviceAuthorizer = SPILookup.getService(IServiceAuthorizer.class);
	
	public DHCPServiceFactory() {
	}

	@Override
	public synchronized IManagedProviderService createService() {
		// When the authorizer is absent or the service is disabled, null is returned and the check
		// runs again on the next call.
		if (this.m_managedProviderService == null){
			if (m_serviceAuthorizer != null && m_serviceAuthorizer.isEnabled(IDHCPService.SERVICE_ID))
				this.m_managedProviderService = new DHCPService();
		}
		return m_managedProviderService;
	}
}
