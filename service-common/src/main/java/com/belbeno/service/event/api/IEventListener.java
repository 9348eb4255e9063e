package com.belbeno.service.event.api;

import com.belbeno.service.event.Event;

/**
 * Simple listener interface for receiving events
 * from event sources. When receiving a notification
 * about an event, callers are expected to cast down
 * the Object to a typed Event.
 * 
 *
 */
public interface IEventListener {

	/**
	 * Method which will get called whenever an event
	 * occurs and the listener was registered with
	 * the event source.
	 * 
	 * Callers will then need to cast down the general
	 * event to something more specific. Callers can do
	 * this by checking the type of the object encapsulated
	 * in the event.
	 * 
	 * @param event The received event
	 */
	@SuppressWarnings("rawtypes")
	void eventOccured(Event event);
}
