/*
 * Wraps a peer name as a provider id whose equality and hash depend only on that name, so it works
 * as a hash-map key.
 */
package com.belbeno.service.example;

import com.belbeno.service.api.IProviderID;

/**
 * The host's provider id: a peer's name, equal to any other id of the same name.
 */
public class ExampleProviderID implements IProviderID {
    public ExampleProviderID(String name) {
        m_name = name;
    }

    @Override
    public String getName() {
        return m_name;
    }

    @Override
    public boolean equals(Object other) {
        // Never equal to an IProviderID of another class, even one with the same name. A null name
        // throws in equals and hashCode.
        return other instanceof ExampleProviderID && m_name.equals(((ExampleProviderID) other).m_name);
    }

    @Override
    public int hashCode() {
        return m_name.hashCode();
    }

    @Override
    public String toString() {
        return m_name;
    }

    private final String m_name;
}
