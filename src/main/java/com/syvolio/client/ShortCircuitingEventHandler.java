/*
 * Tries a list of handlers in insertion order and returns the first non-null state, which makes it
 * an or-clause that more handlers can be added to.
 */
package com.syvolio.client;

import com.syvolio.client.Behavior.EventHandler;

import java.util.ArrayList;
import java.util.List;

public class ShortCircuitingEventHandler<StateType, EventType> implements EventHandler<StateType, EventType>, Composite<StateType, EventType> {

    private final List<EventHandler<StateType, EventType>> handlers = new ArrayList<>();

    /**
     * The handler passed in is always tried first, before any handler added later.
     */
    public ShortCircuitingEventHandler(EventHandler<StateType, EventType> handler) {
        handlers.add(handler);
    }
    
    @Override
    public void add(EventHandler<StateType, EventType> handler) {
        this.handlers.add(handler);
    }

    /**
     * A short circuit means the first applicable handler wins.
     * If no handler applies, null is returned.
     */
    @Override
    public StateType call(EventType event, StateType pre) {
        
        for(EventHandler<StateType, EventType> handler : handlers) {
            
            // Each handler sees the original pre state, not another handler's result, and handlers
            // after the first non-null result are never called.
            StateType post = handler.call(event, pre);
            
            if (null != post) {
                return post;
            }
        }

        return null;
    }

    @Override
    public String toString() {
        // Lists at most 15 handlers.
        return "ShortCircuitingEventHandler [handlers=" + 
                ((handlers != null) ? handlers.subList(0,Math.min(handlers.size(),15)) : null)
                + "]";
    }
}
