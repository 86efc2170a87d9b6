/*
 * Pairs an event with its EventSource as one fixed value, with null-safe hashing and equality over
 * both fields.
 */
package com.syvolio.client;

public class QueuedEvent {

    public final Event<?> event;
    public final EventSource source;

    public QueuedEvent(Event<?> event, EventSource source) {
        this.event = event;
        this.source = source;
    }

    @Override
    public String toString() {
        return "QueuedEvent [event=" + event + ", source=" + source + "]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // This is the usual 31-multiplier combination, so a null event and a null source give
        // 31*(31*1+0)+0 = 961.
        result = prime * result + ((event == null) ? 0 : event.hashCode());
        result = prime * result + ((source == null) ? 0 : source.hashCode());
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
        QueuedEvent other = (QueuedEvent) obj;
        if (event == null) {
            if (other.event != null)
                return false;
        } else if (!event.equals(other.event))
            return false;
        // EventSource equality includes its per-instance id, so two queued events match only if
        // their sources carry the same id, even when the events are equal.
        if (source == null) {
            if (other.source != null)
                return false;
        } else if (!source.equals(other.source))
            return false;
        return true;
    }
}
