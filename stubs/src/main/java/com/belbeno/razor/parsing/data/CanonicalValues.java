/* Stand-in for outside code (the log collector library), which no registry serves: written from its callers in dhcp-common. */
package com.belbeno.razor.parsing.data;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

/** The typed values of one parsed log line, by canonical field. */
public class CanonicalValues {
    public void put(CanonicalField field, Object value) {
        m_values.put(field, value);
    }

    public Collection<CanonicalField> getFields() {
        return m_values.keySet();
    }

    public boolean hasField(CanonicalField field) {
        return m_values.containsKey(field);
    }

    public Object get(CanonicalField field) {
        return m_values.get(field);
    }

    @Override
    public String toString() {
        return m_values.toString();
    }

    private final Map<CanonicalField, Object> m_values = new EnumMap<>(CanonicalField.class);
}
