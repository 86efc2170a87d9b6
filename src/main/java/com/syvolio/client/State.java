package com.syvolio.client;

/**
 * States expose a tree that Behavior compares to decide whether a change occurred.
 */
public interface State<T extends Comparable<T>> {

    /**
     * A State may have a hierarchy.
     */
    StateTree<T> getStateTree();
}
