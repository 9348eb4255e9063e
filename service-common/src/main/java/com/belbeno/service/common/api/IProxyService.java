package com.belbeno.service.common.api;

/**
 * Marker interface for managed services that act as proxies.
 */
public interface IProxyService extends IManagedProviderService
   {

   }
