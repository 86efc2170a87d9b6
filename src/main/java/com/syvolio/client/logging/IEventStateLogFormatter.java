/*
 * Supplies the message text that Development's logFire*, logStateChange and logEventQueue helpers
 * log. Each method returns the text for one kind of record: a fired event or condition, a state
 * change, or the pending event queue.
 */
package com.syvolio.client.logging;

import com.syvolio.client.Event;
import com.syvolio.client.EventSource;
import com.syvolio.client.QueuedEvent;
import com.syvolio.client.State;

import java.util.Collection;

public interface IEventStateLogFormatter {
    String formatFireEvent(Event<?> event, EventSource eventSource);

    String formatFireCondition(Event<?> event, EventSource eventSource);

    String formatFireEventFromQueue(Event<?> event, EventSource eventSource);

    String formatFireEventQueued(Event<?> event, EventSource eventSource);

    String formatFireEventLater(Event<?> event, EventSource eventSource, long delayMs, String initiator);

    String formatStateChange(State<?> state, State<?> outgoingState, String stage);

    /**
     * Development.logEventQueue passes its ConcurrentLinkedQueue of QueuedEvent here as a plain
     * Collection.
     */
    String formatEventQueue(Collection<QueuedEvent> eventQueue);
}
