package com.belbeno.service.event;

import java.util.Objects;
import java.util.UUID;

/**
 * EventSourceID wraps the IdentifierID UUID from an object.  This
 * is used as part of the event system so that the Event Source is
 * able to be identified without passing the object itself.
 * 
 *
 */
public class EventSourceID {

	private final UUID m_eventID;
	/**
	 * The cache can never go stale, because the UUID it is built from is final.
	 */
	private transient String m_stringValue;
	
	/**
	 * Instantiate an EventSourceID using its constructor. A
	 * null UUID cannot be passed in.
	 * 
	 * @param eventID the Event ID to wrap.
	 */
	public EventSourceID(final UUID eventID) {
		Objects.requireNonNull(eventID, "A null Event ID Cannot be passed for a source");
		m_eventID = eventID;
	}
	
	/**
	 * Get the eventID from for the event to which this wraps.
	 * 
	 * @return the wrapped event ID
	 */
	public UUID getEventID() {
		return m_eventID;
	}
	
	@Override
	public boolean equals(final Object obj) {
		if(obj == this) {
			return true;
		} else if(obj instanceof EventSourceID) {
			final EventSourceID other = (EventSourceID)obj;
			// Equality rests on the UUID alone, so two instances wrapping the same UUID act as the
			// same map key.
			return Objects.equals(m_eventID, other.m_eventID);
		} else {
			return false;
		}
	}
	
	@Override
	public int hashCode() {
		// The constructor rejects a null UUID, so no null guard is needed here.
		return m_eventID.hashCode();
	}
	
	@Override
	public String toString() {
		// Built lazily and cached on first use
		if(m_stringValue == null) {
			m_stringValue = "ESID(" + m_eventID.toString() + ")";
		}
		return m_stringValue;
	}
}
