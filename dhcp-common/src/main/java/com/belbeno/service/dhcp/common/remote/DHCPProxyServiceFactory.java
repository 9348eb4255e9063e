/*
 * Builds DHCPProxyService instances around a proxy message connection. Whether a service
 * identifier may be proxied is decided by an IServiceAuthorizer found through SPILookup.
 */
package com.belbeno.service.dhcp.common.remote;

import com.belbeno.service.api.SPILookup;
import com.belbeno.service.common.api.IProxyService;
import com.belbeno.service.common.api.IProxyServiceFactory;
import com.belbeno.service.common.api.IServiceAuthorizer;
import com.belbeno.service.common.api.PxyMessageConnection;

public class DHCPProxyServiceFactory implements IProxyServiceFactory {

    public DHCPProxyServiceFactory() {
    }

    public boolean canBuildProxyService(String serviceIdentifier) {
        // The answer comes entirely from the authorizer's enabled check for this identifier.
        return m_serviceAuthorizer.isEnabled(serviceIdentifier);
    }

    public IProxyService buildProxyService(PxyMessageConnection connection) {
        return new DHCPProxyService(connection);
    }
    /**
     * Looked up once, when the factory is created.
     */
    private IServiceAuthorizer m_serviceAuthorizer = SPILookup.getService(IServiceAuthorizer.class);
}
