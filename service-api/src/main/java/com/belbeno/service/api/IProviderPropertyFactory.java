package com.belbeno.service.api;

import com.google.common.collect.ClassToInstanceMap;

/**
 * Defines a factory for creating {@link com.belbeno.service.api.IProvider} properties ({@link IProvider#getProperty(Class)}).
 */
public interface IProviderPropertyFactory
{
	/**
	 * The keys of the returned map are the classes that IProvider.getProperty is called with.
	 */
	ClassToInstanceMap<Object> getProperties(IProvider provider);
}
