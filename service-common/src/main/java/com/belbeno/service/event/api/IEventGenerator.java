package com.belbeno.service.event.api;

/**
 * Demarcates an object that acts as an event source
 * and allows interested listeners to register and
 * unregister themselves for receiving notifications
 * of events.
 * 
 *
 */
public interface IEventGenerator {

	/**
	 * Register an IEventListener so as to listen
	 * for generated events.
	 * 
	 * @param listener the listener to register.
	 */
	void addEventListener(IEventListener listener);
	
	/**
	 * Unregisters an IEventListener from listening for
	 * generated events.
	 *  
	 * @param listener the listener to unregister
	 */
	void removeEventListener(IEventListener listener);

}
