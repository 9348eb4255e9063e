/*
 * Lazily creates a single SonarService, but only when one of the service authorizers found through
 * SPI enables the Sonar service id. Otherwise it returns null, and later calls try again. The
 * method is synchronized, so concurrent callers get the same instance.
 */
package com.belbeno.service.sonar.common;

import com.belbeno.service.api.SPILookup;
import com.belbeno.service.common.api.IManagedProviderService;
import com.belbeno.service.common.api.IServiceAuthorizer;
import com.belbeno.service.common.api.IServiceFactory;
import com.belbeno.service.sonar.api.ISonarService;

import java.util.Collection;

public class SonarServiceFactory implements IServiceFactory {
    public synchronized IManagedProviderService createService() {
        if (null == m_managedProviderService) {
            for (IServiceAuthorizer authorizer : m_serviceAuthorizers) {
                if (authorizer.isEnabled(ISonarService.SERVICE_ID)) {
                    m_managedProviderService = new SonarService();
                    break;
                }
            }
        }

        return(m_managedProviderService);
    }

    private IManagedProviderService        m_managedProviderService;
    /**
     * Authorizers are looked up once, when the factory is constructed.
     */
    private Collection<IServiceAuthorizer> m_serviceAuthorizers = SPILookup.getServices(IServiceAuthorizer.class);
}
