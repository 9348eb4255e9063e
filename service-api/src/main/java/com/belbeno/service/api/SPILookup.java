/*
 * Looks up implementations of a service interface: an override list set by setOverride takes
 * precedence, and otherwise a ServiceLoader cached per interface is iterated. getService yields
 * the first implementation or null, and getServices yields all of them. The overrides map is
 * locked on itself, the loader cache on the class, and each loader on itself while it is iterated,
 * since ServiceLoader is not thread-safe.
 */
package com.belbeno.service.api;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Centralized SPI (service provider interface) service lookup.
 * java.util.ServiceLoader instances are cached per service class, and overrides can be
 * set per service class.
 */
public class SPILookup
{
	public static <Service> Service getService(Class<Service> serviceClass)
	{
		Objects.requireNonNull(serviceClass, "Cannot look up a null service");
		synchronized (ms_serviceOverrides)
		{
			if (ms_serviceOverrides.containsKey(serviceClass))
			{
				ms_logger.info("Returning overridden implementation of: {}", serviceClass);
				// Only the first override counts here; an override set with no instances makes
				// next() throw NoSuchElementException.
				return (Service) ms_serviceOverrides.get(serviceClass).iterator().next();
			}
		}
		ServiceLoader<Service> loader = getServiceLoader(serviceClass);
		synchronized (loader)
		{
			Iterator<Service> iterator = loader.iterator();
			// With no registered implementation, control falls through to the error log and null
			// is returned.
			if (iterator.hasNext())
			{
				return iterator.next();
			}
		}
		ms_logger.error("Could not find implementation of service: {}", serviceClass.getName());
		return null;
	}

	public static <Service> Collection<Service> getServices(Class<Service> serviceClass)
	{
		Objects.requireNonNull(serviceClass, "Cannot look up a null service");
		synchronized (ms_serviceOverrides)
		{
			if (ms_serviceOverrides.containsKey(serviceClass))
			{
				ms_logger.info("Returning overridden implementations of: {}", serviceClass);
				// Returns the stored list itself rather than a copy.
				return (Collection<Service>) ms_serviceOverrides.get(serviceClass);
			}
		}

		List<Service> services = new LinkedList<>();
		ServiceLoader<Service> loader = getServiceLoader(serviceClass);
		synchronized (loader)
		{
			// Iteration instantiates each provider on first use, and the loader caches those
			// instances for later lookups.
			for (Service serviceImpl : loader) {
				services.add(serviceImpl);
			}
			if (services.isEmpty()) {
				ms_logger.debug("Could not find implementation of service: {}", serviceClass.getName());
			} else {
				ms_logger.debug("{} implementations of: {}", services.size(), serviceClass.getName());
			}
		}

		return services;
	}

	public static <T> void setOverride(Class<T> serviceClass, T... serviceInstance)
	{
		synchronized (ms_serviceOverrides) {
			// Replaces any earlier override for the same class.
			ms_serviceOverrides.put(serviceClass, Arrays.asList(serviceInstance));
			ms_logger.debug("Setting an override instance for service class: {}", serviceClass);
		}
	}

	/**
	 * Creates a loader once per service class and reuses it, all under the class-wide lock.
	 */
	private static synchronized <Service> ServiceLoader<Service> getServiceLoader(Class<Service> serviceClass)
	{
		ServiceLoader loader = ms_serviceLoaders.get(serviceClass);
		if (loader == null)
		{
			loader = ServiceLoader.load(serviceClass);
			ms_serviceLoaders.put(serviceClass, loader);
		}
		return loader;
	}

	private SPILookup()
	{
	}

	private static Logger ms_logger = LoggerFactory.getLogger(SPILookup.class);
	private static Map<Class, ServiceLoader> ms_serviceLoaders = new HashMap<>();
	private static Map<Class<?>, List<?>> ms_serviceOverrides = new HashMap<>();
}
