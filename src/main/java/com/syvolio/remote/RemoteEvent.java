/*
 * Carries one remote control event: a RemoteEventName plus the payload that only some names use,
 * namely a connection response for connection_response, a level for set_volume or an increment for
 * adjust_volume. Events are built only through the static factories, since the constructor is
 * private, and each factory sets just its own payload field, leaving the others null. equals and
 * hashCode cover the name and all three payload fields.
 */
package com.syvolio.remote;

import com.syvolio.client.Event;
import com.syvolio.client.api.IResponse;

public class RemoteEvent implements Event<RemoteEventName> {
	private final RemoteEventName name;
	/**
	 * Non-final so the factories can fill it after construction; null for every event except
	 * connection_response.
	 */
	private IResponse connectionResponse;
	/**
	 * Boxed so that null marks absence: only set_volume sets this, by autoboxing its double.
	 */
	private Double volumeLevel;
	private Double volumeIncrement;
	
	private RemoteEvent(final RemoteEventName name) {
		this.name = name;
	}
	
	@Override
	public RemoteEventName getName() {
		return name;
	}
	
	public static RemoteEvent connection_response(final IResponse connectionResponse) {
		final RemoteEvent event = new RemoteEvent(RemoteEventName.connection_response);
		event.connectionResponse = connectionResponse;
		return event;
	}
	
	public static RemoteEvent retry_connect() {
		return new RemoteEvent(RemoteEventName.retry_connect);
	}
	
	public static RemoteEvent init() {
		return new RemoteEvent(RemoteEventName.init);
	}
	
	/**
	 * E.g. adjust_volume(0.1) stores 0.1 as volumeIncrement and leaves volumeLevel null, so
	 * getVolumeLevel on it returns null.
	 */
	public static RemoteEvent adjust_volume(final double increment) {
		final RemoteEvent event = new RemoteEvent(RemoteEventName.adjust_volume);
		event.volumeIncrement = increment;
		return event;
	}
	
	public static RemoteEvent set_volume(final double volumeLevel) {
		final RemoteEvent event = new RemoteEvent(RemoteEventName.set_volume);
		event.volumeLevel = volumeLevel;
		return event;
	}
	
	public static RemoteEvent skip() {
		return new RemoteEvent(RemoteEventName.skip);
	}
	
	public static RemoteEvent skip_no_limit() {
		return new RemoteEvent(RemoteEventName.skip_no_limit);
	}
	
	public static RemoteEvent sqs_not_ready() {
		return new RemoteEvent(RemoteEventName.sqs_not_ready);
	}
	
	public static RemoteEvent sqs_ready() {
		return new RemoteEvent(RemoteEventName.sqs_ready);
	}
	
	public static RemoteEvent start() {
		return new RemoteEvent(RemoteEventName.start);
	}

	public static RemoteEvent stop() {
		return new RemoteEvent(RemoteEventName.stop);
	}
	
	public static RemoteEvent pause() {
		return new RemoteEvent(RemoteEventName.pause);
	}
	
	public static RemoteEvent unpause() {
		return new RemoteEvent(RemoteEventName.unpause);
	}
	
	public IResponse getConnectionResponse() {
		return connectionResponse;
	}
	
	public Double getVolumeLevel() {
		return volumeLevel;
	}

	public Double getVolumeIncrement() {
		return volumeIncrement;
	}
	
	@Override
	public String toString() {
		return "RemoteEvent [name=" + name + ", connectionResponse="
				+ connectionResponse + ", volumeLevel=" + volumeLevel
				+ ", volumeIncrement=" + volumeIncrement + "]";
	}

	/**
	 * Folds each field in with the 31 multiplier; null fields add 0, so for events without payload
	 * the result depends on the name alone.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((connectionResponse == null) ? 0 : connectionResponse
						.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime
				* result
				+ ((volumeIncrement == null) ? 0 : volumeIncrement.hashCode());
		result = prime * result
				+ ((volumeLevel == null) ? 0 : volumeLevel.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final RemoteEvent other = (RemoteEvent) obj;
		if (connectionResponse == null) {
			if (other.connectionResponse != null)
				return false;
		} else if (!connectionResponse.equals(other.connectionResponse))
			return false;
		// Enum constants are singletons, so reference comparison is enough for the name.
		if (name != other.name)
			return false;
		if (volumeIncrement == null) {
			if (other.volumeIncrement != null)
				return false;
		} else if (!volumeIncrement.equals(other.volumeIncrement))
			return false;
		if (volumeLevel == null) {
			if (other.volumeLevel != null)
				return false;
		} else if (!volumeLevel.equals(other.volumeLevel))
			return false;
		return true;
	}
	
	
}
