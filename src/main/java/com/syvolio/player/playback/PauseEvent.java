/*
 * Pause command carrying only a PauseEventName. The constructor is private, so instances come from
 * one static factory per name, and each factory passes a non-null constant.
 */
package com.syvolio.player.playback;

import com.syvolio.client.Event;

public class PauseEvent implements Event<PauseEventName> {
    private final PauseEventName name;

    private PauseEvent(PauseEventName name) {
        this.name = name;
    }

    public PauseEventName getName() {
        return name;
    }

    public static PauseEvent init() {
        return new PauseEvent(PauseEventName.init);
    }

    public static PauseEvent unpause() {
        return new PauseEvent(PauseEventName.unpause);
    }

    public static PauseEvent pause() {
        return new PauseEvent(PauseEventName.pause);
    }

    public static PauseEvent skip() {
        return new PauseEvent(PauseEventName.skip);
    }

    public static PauseEvent stop() {
        return new PauseEvent(PauseEventName.stop);
    }

    public static PauseEvent start() {
        return new PauseEvent(PauseEventName.start);
    }

    public static PauseEvent toggle() {
        return new PauseEvent(PauseEventName.toggle);
    }

    public String toString() {
        return "PauseEvent [name=" + name + "]";
    }

    /**
     * With a name such as pause, the hash is 31 + pause.hashCode(); nothing else of the event
     * feeds in.
     */
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    /**
     * Equality compares the name alone by identity, so two separately created pause() events are
     * equal and interchangeable as map keys.
     */
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        PauseEvent other = (PauseEvent) obj;
        if (name != other.name)
            return false;
        return true;
    }
}
