package com.belbeno.service.common.api;

import com.belbeno.service.api.IProvider;
import com.belbeno.service.api.IProviderService;

/**
 * Base interface for any provider service to be notified when it is installed on or uninstalled
 * from a provider instance.
 */
public interface IManagedProviderService extends IProviderService
   {
   /**
    * Called by the provider once the service has been installed on it.
    * @param provider
    */
   void installed(IProvider provider);

   /**
    * Called by the provider once the service has been uninstalled from it.
    * @param provider
    */
   void uninstalled(IProvider provider);

   }
