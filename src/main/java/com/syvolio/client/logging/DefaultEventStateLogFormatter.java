/*
 * Turns events, state changes and event queues into short one-line trace strings. An event shows
 * as its enum name, plus player names for playback events, then its class name without a
 * five-character suffix. A state shows as the comma-joined leaf names of its state tree. Names are
 * read through Enum casts, and a ClassCastException yields "XXX" and an error log.
 */
package com.syvolio.client.logging;

import com.syvolio.client.Event;
import com.syvolio.client.EventSource;
import com.syvolio.client.QueuedEvent;
import com.syvolio.client.State;
import com.syvolio.player.EventAttribute;
import com.syvolio.player.playback.PlaybackEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 
 * Formatter to make debug tracing more concise.
 *
 */
public class DefaultEventStateLogFormatter implements IEventStateLogFormatter {
	
	@Override
	public String formatFireCondition(Event<?> event, EventSource source) {
		return formatFireEvent(event, source);
	}
	
	@Override
	public String formatFireEvent(Event<?> event, EventSource source) {
		if (source.triggeringEvent != null) {
			// Events with a triggering event show the firing state and that event; the others show
			// the triggering source.
			return String.format("%d (%s) <- [%s].(%s) <%s>", source.id, event(event), state(source.state), event(source.triggeringEvent), source.tag);
		} else {
			return String.format("%d (%s) <- %s <%s>", source.id, event(event), source.triggeringSource, source.tag);
		}
	}
	
	@Override
	public String formatFireEventFromQueue(Event<?> event, EventSource source) {
		if (source.triggeringEvent != null) {
			// The "..." after the id marks an event taken from the queue; the branch without a
			// triggering event matches formatFireEvent.
			return String.format("%d... (%s) <- [%s].(%s) <%s>", source.id, event(event), state(source.state), event(source.triggeringEvent), source.tag);
		} else {
			return String.format("%d (%s) <- %s <%s>", source.id, event(event), source.triggeringSource, source.tag);
		}
	}
	
	@Override
	public String formatFireEventQueued(Event<?> event, EventSource source) {
		return String.format("...%s", formatFireEvent(event, source));
	}
	
	@Override
	public String formatFireEventLater(Event<?> event, EventSource source, long delayMilis, String timerOwner) {
		if (source.triggeringEvent != null) {
			// Milliseconds become seconds with three decimals; 1500 gives "1.500s".
			return String.format(":::%d (%s) <- [%s].(%s) in %.3fs by %s <%s>", source.id, event(event), state(source.state), event(source.triggeringEvent), delayMilis/1000.0, timerOwner, source.tag);
		} else {
			return String.format(":::%d (%s) <- %s in %.3fs by %s <%s>", source.id, event(event), source.triggeringSource, delayMilis/1000.0, timerOwner, source.tag);
		}
	}
	
	@Override
	public String formatStateChange(State<?> stateBefore, State<?> stateAfter, String ownerTag) {
		// New state comes first, then the previous one.
		return String.format("[%s] <= [%s] <%s>", state(stateAfter), state(stateBefore), ownerTag);
	}
	
	@Override
	public String formatEventQueue(Collection<QueuedEvent> eventQueue) {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		for (QueuedEvent o : eventQueue) {
			// Skips the head, which is the event being processed. A queue of three events lists
			// only the second and third.
			if (i++ == 0) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(event(o.event));
		}
		return String.format("h,,t [%s]", sb.toString());
	}
	
	private String state(State<?> state) {
		if (state == null) {
			return "NULL";
		}
		try {
			// Leaves must be enum constants, or the cast throws ClassCastException.
			List<?> rawStates = state.getStateTree().basicStates();
			ArrayList<String> basicStates = new ArrayList<String>();
			for (Object s : rawStates) {
				basicStates.add(((Enum)s).name());
			}
			return join(",", basicStates);
		} catch (ClassCastException e) {
			Development.error("DEVELOPMENT", "Code is not in sync.", e);
			return "XXX";
		}
	}
	
	private String event(Event<?> event) {
		try {
			String className = event.getClass().getSimpleName();
			String payload = null;
			if (event instanceof PlaybackEvent) {  // Playback events also list their players.
				PlaybackEvent pe = (PlaybackEvent) event;
				Object o = pe.get(EventAttribute.PLAYERS);
				if (o != null) {
					// The PLAYERS attribute must be a collection of enum constants.
					Collection<?> players = (Collection<?>) o;
					ArrayList<String> playerNames = new ArrayList<String>();
					for (Object p : players) {
						playerNames.add(((Enum)p).name());
					}
					payload = String.format("[%s/%s]", ((Enum)event.getName()).name(), join(",", playerNames));
				} else {
					payload = ((Enum)event.getName()).name();
				}
			} else {
				payload = ((Enum)event.getName()).name();
			}
			// For class PlaybackEvent with name PLAY, this gives "PLAY:Playback". A simple name
			// shorter than five characters throws StringIndexOutOfBoundsException, which is not
			// caught here.
			return String.format("%s:%s", payload, className.substring(0, className.length() - 5));  // Account for 'Event' terminator of event-class names.
		} catch (ClassCastException e) {
			Development.error("DEVELOPMENT", "Code is not in sync.", e);
			return "XXX";
		}
	}
	
	private String join(CharSequence separator, Iterable<? extends CharSequence> collection) {
		StringBuilder sb = new StringBuilder();
		for (CharSequence cs : collection) {
			// The separator goes between items only, so an empty collection gives an empty string.
			if (sb.length() > 0) {
				sb.append(separator);
			}
			sb.append(cs);
		}
		return sb.toString();
	}
}
