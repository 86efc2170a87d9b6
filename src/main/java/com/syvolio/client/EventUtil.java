/*
 * Wraps an event in a freshly built EventSource, made either from a state and its causing event or
 * from a source name. It then hands the event to a bus right away or to a timer to deliver later.
 */
package com.syvolio.client;

import com.syvolio.client.logging.Development;

public class EventUtil {

	/**
	 * Fires the event along the given bus, with a source built from the input elements.
	 */
	public static void fireEvent(Event<?> event, State<?> source, Event<?> inCaseOf, Bus outputBus, String tag) {
		outputBus.handleEvent(event, new EventSource(source, inCaseOf, tag));
	}

	public static void fireEvent(Event<?> event, Bus outputBus, String tag, String source) {
		outputBus.handleEvent(event, new EventSource(source, tag));
	}

	/**
	 * Schedule the next event
	 */
	public static void fireEventLater(Event<?> event, long millis, String byState, State<?> source, Event<?> inCaseOf, Bus outputBus, ITimer timer, String tag) {

		// This EventSource is built only for the log, because the timer receives the bus and event
		// without any source.
		Development.logFireEventLater(event, new EventSource(source, inCaseOf, tag), millis, byState);

		timer.handleEventLater(outputBus, event, millis, byState);
	}

	public static void fireEventLater(Event<?> event, long millis, String byState, Bus outputBus, ITimer timer, String tag, String source) {

		Development.logFireEventLater(event, new EventSource(source, tag), millis, byState);

		timer.handleEventLater(outputBus, event, millis, byState);
	}
}
