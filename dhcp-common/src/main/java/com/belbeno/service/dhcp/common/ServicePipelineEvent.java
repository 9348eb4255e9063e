/*
 * Pairs an event source ID with a payload of any type, both set once in final fields, for passing
 * events between pipeline stages.
 */
package com.belbeno.service.dhcp.common;

public class ServicePipelineEvent<T> {
    private final String m_eventSourceID;
    private final T m_payload;

    public ServicePipelineEvent (String eventSourceID, T payload) {
    	m_eventSourceID = eventSourceID;
        m_payload = payload;
    }

    public String getEventSourceID() {
        return m_eventSourceID;
    }

    public T getPayload() {
        return m_payload;
    }
}
