package com.syvolio.client;

/**
 * An event identified by a name.
 * 
 */
public interface Event<T> {

    /**
     * The name of the event.
     */
    T getName();
}
