package com.belbeno.service.common.api;

/**
 * Decides by service name whether a service is enabled.
 */
public interface IServiceAuthorizer
   {

   /**
    * @param serviceName
    * @return true if the service with the given name is enabled, false otherwise.
    */
   boolean isEnabled(String serviceName);

   }
