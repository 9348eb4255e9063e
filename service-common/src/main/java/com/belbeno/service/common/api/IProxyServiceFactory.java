package com.belbeno.service.common.api;

/**
 * Chooses by service name whether it can build a proxy service over a message connection.
 */
public interface IProxyServiceFactory
   {

   /**
    * 
    * @param serviceName
    * @return true if this proxy service factory can build an {@link IProxyService} for the
    * service with the name serviceName, false otherwise.
    */
   boolean canBuildProxyService(String serviceName);

   /**
    * Builds an {@link IProxyService}.
    * @param messageConnection
    * @return an instance of the {@link IProxyService} created.
    */
   IProxyService buildProxyService(PxyMessageConnection messageConnection);

   }
