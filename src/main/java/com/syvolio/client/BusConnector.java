package com.syvolio.client;

/**
 * Forwards to one bus that can be attached after construction; events sent before connecting are
 * dropped silently.
 */
public class BusConnector implements Bus {

	private Bus connected;

	public void connect(Bus b) {

		if (null == connected) {

			connected = b;

		} else {

			// Currently, this will be assumed a single fixed connection. Throw
			// if multiple connections are attempted.
			throw new UnsupportedOperationException("Only a single, fixed connection is supported.");
		}
	}

	@Override
	public void handleEvent(Event<?> event, EventSource source) {

		if (null != connected) {
			// Without a connection this is a no-op rather than an error.
			connected.handleEvent(event, source);
		}
	}
}
