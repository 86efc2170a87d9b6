/*
 * Holds the pause machine's position as a StateTree, the player manager and playback behavior it
 * acts on, and the object needed to unpause the players. prototypeNew makes a shallow copy,
 * optionally with a new tree, and returns an Editor bound to that copy. The Editor's
 * setUnpausedState changes only the copy, and edited() returns it. All copies share the same
 * player manager and playback behavior references, so side effects on those are seen through every
 * copy.
 */
package com.syvolio.player.playback;

import com.syvolio.client.State;
import com.syvolio.client.StateTree;

public class PauseState implements State<PauseStateName> {
    /**
     * New states start at FRESH; only the copying constructor and prototypeNew(StateTree) give a
     * state a different tree.
     */
    private StateTree<PauseStateName> stateTree = new StateTree<>(
            PauseStateName.FRESH);
    private final INativePlayerManager<?> playerManager;

    private PlaybackBehavior<?> playbackBehavior;

    /**
     * Keeps track of which of our loading songs needs to be unpaused.
     */
    private Object unpausedState;

    /**
     * Inner class: an Editor writes to the PauseState it was created on, which for one obtained
     * from prototypeNew is the new copy rather than the original.
     */
    public class Editor {
        public void setUnpausedState(final Object unpausedState) {
            PauseState.this.unpausedState = unpausedState;
        }

        public PauseState edited() {
            return PauseState.this;
        }
    }

    public PauseState(final INativePlayerManager<?> playerManager,
            final PlaybackBehavior<?> playbackBehavior) {
        super();
        this.playerManager = playerManager;
        this.playbackBehavior = playbackBehavior;
        this.unpausedState = null;
    }

    /**
     * Shallow copy: copy all field references exactly.
     */
    private PauseState(final PauseState old) {
        // The tree is shared rather than copied; prototypeNew(StateTree) then swaps in the new
        // tree on the copy only.
        this.stateTree = old.stateTree;
        this.playerManager = old.playerManager;
        this.playbackBehavior = old.playbackBehavior;
        this.unpausedState = old.unpausedState;
    }

    public Editor prototypeNew() {
        return new PauseState(this).new Editor();
    }

    public Editor prototypeNew(final StateTree<PauseStateName> stateTree) {
        PauseState state = new PauseState(this);
        state.stateTree = stateTree;
        return state.new Editor();
    }

    public StateTree<PauseStateName> getStateTree() {
        return stateTree;
    }

    public INativePlayerManager<?> getPlayerManager() {
        return playerManager;
    }

    public PlaybackBehavior<?> getPlaybackBehavior() {
        return playbackBehavior;
    }

    public Object getUnpausedState() {
        return unpausedState;
    }

    @Override
    public String toString() {
        return "PauseState [stateTree=" + stateTree + ", playerManager="
                + playerManager + ", playbackBehavior=" + playbackBehavior
                + ", unpausedState=" + unpausedState + "]";
    }

    /**
     * Covers all four fields, so distinct copies with equal trees, the same collaborators and
     * equal unpause objects hash alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime
                * result
                + ((playbackBehavior == null) ? 0 : playbackBehavior.hashCode());
        result = prime * result
                + ((playerManager == null) ? 0 : playerManager.hashCode());
        result = prime * result
                + ((stateTree == null) ? 0 : stateTree.hashCode());
        result = prime * result
                + ((unpausedState == null) ? 0 : unpausedState.hashCode());
        return result;
    }

    /**
     * Equal trees, equal collaborators and equal unpause objects make two distinct copies equal. A
     * null unpausedState matches only another null.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        PauseState other = (PauseState) obj;
        if (playbackBehavior == null) {
            if (other.playbackBehavior != null)
                return false;
        } else if (!playbackBehavior.equals(other.playbackBehavior))
            return false;
        if (playerManager == null) {
            if (other.playerManager != null)
                return false;
        } else if (!playerManager.equals(other.playerManager))
            return false;
        if (stateTree == null) {
            if (other.stateTree != null)
                return false;
        } else if (!stateTree.equals(other.stateTree))
            return false;
        if (unpausedState == null) {
            if (other.unpausedState != null)
                return false;
        } else if (!unpausedState.equals(other.unpausedState))
            return false;
        return true;
    }
}
