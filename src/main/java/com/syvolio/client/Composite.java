package com.syvolio.client;

import com.syvolio.client.Behavior.EventHandler;

/**
 * A handler that other handlers can be added to.
 * 
 */
public interface Composite<StateType, EventType> {
    
    /**
     * Adds a child handler to this clause, where it is tried after the earlier ones.
     */
    public void add(EventHandler<StateType, EventType> handler);
    
}
