package com.belbeno.service.common.api;

import com.belbeno.service.api.IProviderService;

/**
 * Builds remoters for services over a message connection. canRemoteService tells whether a service
 * class is supported, and getServiceIdentifier names the service.
 */
public interface IServiceRemoterFactory<ServiceType extends IProviderService>
   {

   /**
    * 
    * @param serviceClass
    * @return true if this factory can build a remote for the service given its
    * class, false otherwise.
    */
   boolean canRemoteService(Class serviceClass);

   /**
    * Returns the service name unique identifier for this factory
    * @return the service identifier
    */
   String getServiceIdentifier();

   /**
    * Creates a remote instance for the service
    * @param service
    * @param messageConnection
    * @return an instance of {@link IServiceRemoter}
    */
   IServiceRemoter<ServiceType> createServiceRemoter(ServiceType service, PxyMessageConnection messageConnection);

   }
