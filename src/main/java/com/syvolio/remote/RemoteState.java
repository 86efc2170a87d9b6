/*
 * Holds the remote's state: a StateTree that starts at FRESH, a request counter, the timer and
 * network handles, and the user and device ids. Changes go through prototypeNew, which copies the
 * state and returns an Editor bound to the copy. Callers edit through that Editor and take the
 * result from edited(), so the source keeps its own tree and ids. Copies share the counter, timer
 * and network objects with their source, so request ids keep rising across all states derived from
 * one instance.
 */
package com.syvolio.remote;

import com.syvolio.client.ITimer;
import com.syvolio.client.State;
import com.syvolio.client.StateTree;

import java.util.concurrent.atomic.AtomicInteger;

public class RemoteState implements State<RemoteStateName> {
    /**
     * A single owner key reported by every instance, which lets clearTimers cancel the timers
     * registered under it no matter which copy set them.
     */
    private static final String TIMER_OWNER = "RemoteState";

    private String userId;
    private String deviceId;

    private StateTree<RemoteStateName> stateTree = new StateTree<RemoteStateName>(RemoteStateName.FRESH);
    /**
     * Shared by reference with each copy made by prototypeNew, so if the source has handed out id
     * 3, the copy's next nextRequestId returns 4.
     */
    private AtomicInteger currentRequestId = new AtomicInteger();
    private ITimer timer;
    private IRemoteNetwork network;

    public RemoteState(final IRemoteNetwork network, final ITimer timer) {
        this.timer = timer;
        this.network = network;
    }

    /**
     * Copies the tree, counter, timer and network references but not userId or deviceId, which
     * stay null in the copy until Editor.start sets them.
     */
    private RemoteState(final RemoteState old) {
        this.stateTree = old.stateTree;
        this.currentRequestId = old.currentRequestId;
        this.timer = old.timer;
        this.network = old.network;
    }

    /**
     * Replaces the copy's tree with the given one before handing out the copy's Editor, so the
     * source keeps its old tree.
     */
    public Editor prototypeNew(final StateTree<RemoteStateName> stateTree) {
        RemoteState s = new RemoteState(this);
        s.stateTree = stateTree;
        return s.new Editor();
    }

    public Editor prototypeNew() {
        RemoteState s = new RemoteState(this);
        return s.new Editor();
    }

    /**
     * As an inner class, each Editor writes to the RemoteState it was created on, and edited()
     * returns that same object.
     */
    public class Editor {
        /**
         * Increments the counter shared with all related copies, so the first call on a new
         * instance returns 1.
         */
        public int nextRequestId() {
            return currentRequestId.incrementAndGet();
        }

        /**
         * Cancels whatever the timer holds under this state's owner key.
         */
        public void clearTimers() {
            timer.cancel(getTimerOwner());
        }

        /**
         * The only place in this class where the ids are set, and it writes them onto the Editor's
         * own copy.
         */
        public void start(final String userId, final String deviceId) {
            RemoteState.this.userId = userId;
            RemoteState.this.deviceId = deviceId;
        }

        public RemoteState edited() {
            return RemoteState.this;
        }
    }

    @Override
    public StateTree<RemoteStateName> getStateTree() {
        return stateTree;
    }

    public String getTimerOwner() {
        return TIMER_OWNER;
    }

    public ITimer getTimer() {
        return timer;
    }

    public IRemoteNetwork getNetwork() {
        return network;
    }

    public int getRequestId() {
        return currentRequestId.get();
    }

    public String getUserId() {
        return userId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public String toString() {
        return "RemoteState [stateTree=" + stateTree + ", currentRequestId=" + currentRequestId + ", timer=" + timer + ", network=" + network
                + ", userId=" + userId + ", deviceId=" + deviceId + "]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // AtomicInteger keeps Object's identity equals and hashCode, so this field compares which
        // counter is held, not its count; states copied from one another match on it.
        result = prime * result + ((currentRequestId == null) ? 0 : currentRequestId.hashCode());
        result = prime * result + ((deviceId == null) ? 0 : deviceId.hashCode());
        result = prime * result + ((network == null) ? 0 : network.hashCode());
        result = prime * result + ((stateTree == null) ? 0 : stateTree.hashCode());
        result = prime * result + ((timer == null) ? 0 : timer.hashCode());
        result = prime * result + ((userId == null) ? 0 : userId.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        RemoteState other = (RemoteState) obj;
        if (currentRequestId == null) {
            if (other.currentRequestId != null) {
                return false;
            }
        } else if (!currentRequestId.equals(other.currentRequestId)) {
            return false;
        }
        if (deviceId == null) {
            if (other.deviceId != null) {
                return false;
            }
        } else if (!deviceId.equals(other.deviceId)) {
            return false;
        }
        if (network == null) {
            if (other.network != null) {
                return false;
            }
        } else if (!network.equals(other.network)) {
            return false;
        }
        if (stateTree == null) {
            if (other.stateTree != null) {
                return false;
            }
        } else if (!stateTree.equals(other.stateTree)) {
            return false;
        }
        if (timer == null) {
            if (other.timer != null) {
                return false;
            }
        } else if (!timer.equals(other.timer)) {
            return false;
        }
        if (userId == null) {
            if (other.userId != null) {
                return false;
            }
        } else if (!userId.equals(other.userId)) {
            return false;
        }
        return true;
    }
}
