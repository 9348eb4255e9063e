/*
 * Contract giving access to a provider service of type T.
 */
package com.belbeno.service.common.api;

import com.belbeno.service.api.IProviderService;

public interface IServiceRemoter<T extends IProviderService>
   {
   T getService();
   }
