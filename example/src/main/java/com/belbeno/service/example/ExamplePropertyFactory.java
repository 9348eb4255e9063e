/*
 * Gives the registry a property map for each provider, holding one entry: the provider's name,
 * keyed by String.class.
 */
package com.belbeno.service.example;

import com.belbeno.service.api.IProvider;
import com.belbeno.service.api.IProviderPropertyFactory;
import com.google.common.collect.ClassToInstanceMap;
import com.google.common.collect.MutableClassToInstanceMap;

/**
 * The host's provider properties: each provider's name as a String, so a command can address a
 * provider with registry.getProvider(name) or registry.getService(type, name).
 */
public class ExamplePropertyFactory implements IProviderPropertyFactory {
    @Override
    public ClassToInstanceMap<Object> getProperties(IProvider provider) {
        // A new mutable map is built on every call, so one caller's changes never reach another
        // caller.
        ClassToInstanceMap<Object> properties = MutableClassToInstanceMap.create();
        properties.putInstance(String.class, provider.getName());
        return properties;
    }
}
