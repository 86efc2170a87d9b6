/*
 * Records where an event came from: either a state and the event that caused it, or a named source
 * string. Each instance gets an id from a counter shared by both constructors, and that id takes
 * part in equality and hashing.
 */
package com.syvolio.client;

import java.util.concurrent.atomic.AtomicInteger;

public class EventSource {
    
    /**
     * incrementAndGet makes the first id 1 and keeps ids distinct across threads, until the int
     * wraps negative past Integer.MAX_VALUE.
     */
    private static final AtomicInteger counter = new AtomicInteger(0);

	public final State<?> state;
	public final Event<?> triggeringEvent;
	public final String triggeringSource;
	public final String tag;
	public final int id;

	/**
	 * @param t the state this comes from (or null) 
	 * @param triggeringEvent the event that caused this (or null if none)
	 */
	public EventSource(State<?> t, Event<?> triggeringEvent, String tag) {
		this.state = t;
		this.triggeringEvent = triggeringEvent;
		// The two constructors fill different fields, so triggeringSource stays null here, while
		// state and triggeringEvent stay null in the other constructor.
		this.triggeringSource = null;
		this.tag = tag;
		this.id = counter.incrementAndGet();
	}

	public EventSource(String source, String tag) {
		this.state = null;
		this.triggeringEvent = null;
		this.triggeringSource = source;
		this.tag = tag;
		this.id = counter.incrementAndGet();
	}

	@Override
	public String toString() {
		return "EventSource [state=" + state + ", triggeringEvent=" + triggeringEvent + ", triggeringSource=" + triggeringSource + ", tag=" + tag + ", id=" + id + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The id always enters the hash, so sources with identical other fields still usually hash
		// apart.
		result = prime * result + id;
		result = prime * result + ((state == null) ? 0 : state.hashCode());
		result = prime * result + ((tag == null) ? 0 : tag.hashCode());
		result = prime * result + ((triggeringEvent == null) ? 0 : triggeringEvent.hashCode());
		result = prime * result + ((triggeringSource == null) ? 0 : triggeringSource.hashCode());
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
		EventSource other = (EventSource) obj;
		// Comparing ids first means two separately constructed sources are never equal, even when
		// state, tag and event all match.
		if (id != other.id)
			return false;
		if (state == null) {
			if (other.state != null)
				return false;
		} else if (!state.equals(other.state))
			return false;
		if (tag == null) {
			if (other.tag != null)
				return false;
		} else if (!tag.equals(other.tag))
			return false;
		if (triggeringEvent == null) {
			if (other.triggeringEvent != null)
				return false;
		} else if (!triggeringEvent.equals(other.triggeringEvent))
			return false;
		if (triggeringSource == null) {
			if (other.triggeringSource != null)
				return false;
		} else if (!triggeringSource.equals(other.triggeringSource))
			return false;
		return true;
	}
}
