package com.syvolio.client;

import com.syvolio.client.Behavior.EventHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * A clause in which every handler runs in sequence, each one seeing the state left by the last
 * handler that applied.
 */
public class ConcurrentEventHandler<StateType, EventType> implements EventHandler<StateType, EventType>, Composite<StateType, EventType> {

    private final List<EventHandler<StateType, EventType>> handlers = new ArrayList<>();

    @Override
    public void add(EventHandler<StateType, EventType> handler) {
        this.handlers.add(handler);
    }

    /**
     * Applies every handler in order, each one receiving the state from the
     * last applied handler, and returns the state from the LAST applied handler.
     * 
     * Returns null if no handler applies.
     */
    @Override
    public StateType call(EventType event, StateType pre) {
        
        StateType runningState = pre;
        StateType applied = null;
        
        for(EventHandler<StateType, EventType> handler : handlers) {
            
            // A handler that returns null leaves the running state unchanged for the next one.
            StateType post = handler.call(event, runningState);
            
            if (null != post) {
                
                applied = post;
            
                runningState = post;
            }
        }

        // Null means no handler applied, so enclosing short-circuit clauses go on to their next
        // option.
        return applied;
    }

    @Override
    public String toString() {
        return "ConcurrentEventHandler [handlers=" + 
                ((handlers != null) ? handlers.subList(0,Math.min(handlers.size(),15)) : null)
                + "]";
    }
}
