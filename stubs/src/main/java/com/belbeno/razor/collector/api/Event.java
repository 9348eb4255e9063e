/* Stand-in for outside code (the log collector library), which no registry serves: written from its callers in dhcp-common. */
package com.belbeno.razor.collector.api;

/** A piece of log text read by the data source with the given id. */
public class Event {
    public Event(String dataSourceId, Object payload) {
        m_dataSourceId = dataSourceId;
        m_payload = payload;
    }

    public Object getPayload() {
        return m_payload;
    }

    public String getDataSourceId() {
        return m_dataSourceId;
    }

    private final String m_dataSourceId;
    private final Object m_payload;
}
