/*
 * Contract for an object that supplies managed provider services through createService.
 */
package com.belbeno.service.common.api;

public interface IServiceFactory
   {
   IManagedProviderService createService();
   }
