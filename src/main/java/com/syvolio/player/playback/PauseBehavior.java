/*
 * Runs the pause/unpause state machine for playback. getEventHandler reads the top name of the
 * current PauseState's tree and builds a composite handler: a ShortCircuit delegate registered
 * through beginShortCircuiting, then the delegate for that state name. Each delegate routes an
 * event by name to a per-event method that returns either a new PauseState or null for events it
 * leaves alone. Transitions never change the incoming PauseState's fields; they copy it through
 * prototypeNew with a new tree and set unpausedState on the copy. Pausing saves the player
 * manager's pause result in unpausedState, and leaving PAUSED hands that result back before
 * clearing it.
 */
package com.syvolio.player.playback;

import com.syvolio.client.Behavior;
import com.syvolio.client.Bus;
import com.syvolio.client.CompositeEventHandler;
import com.syvolio.client.EventUtil;
import com.syvolio.client.StateTree;
import com.syvolio.player.WhichPlayer;

public class PauseBehavior extends
        Behavior<PauseStateName, PauseState, PauseEventName, PauseEvent> {
    /**
     * Bus on which PAUSED fires a play event when it unpauses through toggle, unpause or start.
     */
    private final Bus bus;

    /**
     * Each to_ helper copies the state with a new tree rooted at the named state and returns the
     * Editor for that copy, leaving the caller's state unchanged; edited() must be called to get
     * the copy.
     */
    private static PauseState.Editor to_STOPPED(final PauseState state) {
        return state
                .prototypeNew(new StateTree<>(PauseStateName.STOPPED));
    }

    private static PauseState.Editor to_PAUSED(final PauseState state) {
        return state
                .prototypeNew(new StateTree<>(PauseStateName.PAUSED));
    }

    private static PauseState.Editor to_UNPAUSED(final PauseState state) {
        return state
                .prototypeNew(new StateTree<>(PauseStateName.UNPAUSED));
    }

    public PauseBehavior(final Bus bus) {
        this.bus = bus;
    }

    @Override
    protected String tag() {
        return "PauseBehavior";
    }

    @Override
    protected EventHandler<PauseState, PauseEvent> getEventHandler(
            final PauseState state) {
        // The top name alone picks the per-state delegate, so a state whose tree is topped by
        // PAUSED gets the PAUSED delegate.
        PauseStateName name = state.getStateTree().topName();

        CompositeEventHandler<PauseState, PauseEvent> handler = new CompositeEventHandler<>();

        // A ShortCircuit instance is registered for every state name, ahead of the per-state
        // delegate; it carries the stop handling shared by PAUSED and UNPAUSED.
        handler.beginShortCircuiting(new ShortCircuit());

        switch (name) {
            case FRESH:
                handler.handle(new FRESH());
                break;
            case PAUSED:
                handler.handle(new PAUSED());
                break;
            case STOPPED:
                handler.handle(new STOPPED());
                break;
            case UNPAUSED:
                handler.handle(new UNPAUSED());
                break;
            default:
                throw new UnsupportedOperationException(String.format(
                        "Unrecognized state: %s", name));
        }

        handler.endShortCircuiting();
        return handler;
    }

    /*
     * Dispatches each event to its own method; a method returns null when the
     * delegate does not handle that event.
     */

    private class PauseBehaviorDelegate
            implements
            Behavior.EventHandler<PauseState, PauseEvent> {
        /**
         * Subclasses override only the events they handle. For example, FRESH overrides init
         * alone, so a pause event in FRESH reaches the base pause method and yields null.
         */
        @Override
        public PauseState call(final PauseEvent event, final PauseState state) {
            PauseEventName name = event.getName();

            PauseState ret;

            switch (name) {
                case init:
                    ret = init(state, event);
                    break;
                case pause:
                    ret = pause(state, event);
                    break;
                case toggle:
                    ret = toggle(state, event);
                    break;
                case unpause:
                    ret = unpause(state, event);
                    break;
                case skip:
                    ret = skip(state, event);
                    break;
                case start:
                    ret = start(state, event);
                    break;
                case stop:
                    ret = stop(state, event);
                    break;
                default:
                    throw new UnsupportedOperationException(String.format(
                            "Unrecognized event: %s", name));
            }

            return ret;
        }

        PauseState init(final PauseState state, final PauseEvent event) {
            return null;
        }

        PauseState toggle(final PauseState state, final PauseEvent event) {
            return null;
        }

        PauseState pause(final PauseState state, final PauseEvent event) {
            return null;
        }

        PauseState unpause(final PauseState state, final PauseEvent event) {
            return null;
        }

        PauseState skip(final PauseState state, final PauseEvent event) {
            return null;
        }

        PauseState start(final PauseState state, final PauseEvent event) {
            return null;
        }

        PauseState stop(final PauseState state, final PauseEvent event) {
            return null;
        }
    }

    /**
     * Only init is handled: it moves to STOPPED without touching the players or unpausedState.
     */
    private class FRESH extends PauseBehaviorDelegate {
        @Override
        final PauseState init(final PauseState state, final PauseEvent event) {
            return to_STOPPED(state).edited();
        }
    }

    /**
     * Turns a null result into the unchanged state, so under STOPPED each event yields a state.
     * start moves to UNPAUSED, while init, pause, toggle, unpause, skip and stop leave the state
     * as it is.
     */
    private class STOPPED_Idempotent extends PauseBehaviorDelegate {

        @Override
        public PauseState call(final PauseEvent event, final PauseState state) {
            PauseState result = super.call(event, state);
            if (result != null) {
                return result;
            } else {
                return state;
            }
        }
    }

    private class STOPPED extends STOPPED_Idempotent {
        @Override
        final PauseState start(PauseState state, PauseEvent event) {
            // Starting from STOPPED needs no unpause; clear any leftover
            // unpausedState.
            PauseState.Editor editor = to_UNPAUSED(state);
            editor.setUnpausedState(null);
            return editor.edited();
        }
    }

    /**
     * Pause and toggle pause the players, unpause and skip are no-ops, and stop comes from
     * ShortCircuit. Init and start fall to the base methods, which return null.
     */
    private class UNPAUSED extends ShortCircuit {

        private PauseState sharedPause(PauseState state) {
            state.getPlaybackBehavior().suspend();
            // Pauses every WhichPlayer value and keeps the opaque result on the new PAUSED copy,
            // so PAUSED can pass it back to unpause.
            Object unpausedState = state.getPlayerManager().pause(
                    WhichPlayer.values());
            PauseState.Editor editor = to_PAUSED(state);
            editor.setUnpausedState(unpausedState);
            return editor.edited();
        }

        @Override
        final PauseState toggle(PauseState state, PauseEvent event) {
            return sharedPause(state);
        }

        @Override
        final PauseState pause(PauseState state, PauseEvent event) {
            return sharedPause(state);
        }

        @Override
        final PauseState unpause(PauseState state, PauseEvent event) {
            // Already unpaused
            return state;
        }

        @Override
        final PauseState skip(PauseState state, PauseEvent event) {
            // Skipping doesn't change the pause state here.
            return state;
        }
    }

    private class PAUSED extends ShortCircuit {

        /**
         * Resumes playback and fires PlaybackEvent.play on the bus with this behavior's tag. It
         * then unpauses the players with the object saved by sharedPause and clears that object in
         * the UNPAUSED copy.
         */
        private PauseState sharedUnpause(final PauseState state,
                PauseEvent event) {
            state.getPlaybackBehavior().resume();
            EventUtil.fireEvent(PlaybackEvent.play(), state, event, bus, tag());
            state.getPlayerManager().unpause(state.getUnpausedState());
            PauseState.Editor editor = to_UNPAUSED(state);
            editor.setUnpausedState(null);
            return editor.edited();
        }

        @Override
        final PauseState toggle(PauseState state, PauseEvent event) {
            return sharedUnpause(state, event);
        }

        @Override
        final PauseState unpause(PauseState state, PauseEvent event) {
            return sharedUnpause(state, event);
        }

        @Override
        final PauseState pause(PauseState state, PauseEvent event) {
            // Already paused
            return state;
        }

        @Override
        final PauseState skip(PauseState state, PauseEvent event) {
            // Unpause as part of the skip, without firing a play event.
            state.getPlaybackBehavior().resume();
            // These are the same steps as sharedUnpause without the bus event: toggle, unpause and
            // start announce play, while skip does not.
            state.getPlayerManager().unpause(state.getUnpausedState());
            PauseState.Editor editor = to_UNPAUSED(state);
            editor.setUnpausedState(null);
            return editor.edited();
        }

        @Override
        final PauseState start(PauseState state, PauseEvent event) {
            // Starting while paused resumes the current song.
            return sharedUnpause(state, event);
        }
    }

    private class ShortCircuit extends PauseBehaviorDelegate {
        /*
         * Event types which are handled the same in all states except FRESH.
         */

        @Override
        final PauseState stop(PauseState state, PauseEvent event) {
            // Resuming balances the suspend() that sharedPause made when the stop comes from
            // PAUSED. The saved unpause object is dropped along with the pause.
            state.getPlaybackBehavior().resume();
            PauseState.Editor editor = to_STOPPED(state);
            editor.setUnpausedState(null);
            return editor.edited();
        }
    }
}
