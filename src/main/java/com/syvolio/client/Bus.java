package com.syvolio.client;

/**
 * Single entry point through which events reach all state machines.
 */
public interface Bus {

	public interface Listener {
		void event(Event<?> event);
	}

	/**
	 * This is the interface through which all events available to all state
	 * machines flow.
	 * 
	 * @param event
	 *            the event to handle
	 * @param source
	 *            where the event came from
	 */
	public void handleEvent(Event<?> event, EventSource source);
}
