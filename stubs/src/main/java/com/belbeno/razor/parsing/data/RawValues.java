/* Stand-in for outside code (the log collector library), which no registry serves: written from its callers in dhcp-common. */
package com.belbeno.razor.parsing.data;

import java.util.LinkedHashMap;
import java.util.Map;

/** The text fields of one log line, by field name, before they are typed. */
public class RawValues {
    public void put(String name, String value) {
        m_values.put(name, value);
    }

    public String get(String name) {
        return m_values.get(name);
    }

    private final Map<String, String> m_values = new LinkedHashMap<>();
}
