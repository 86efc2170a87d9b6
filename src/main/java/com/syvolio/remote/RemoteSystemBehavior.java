/*
 * Drives the remote's state machine by handing each RemoteEvent to RemoteBehavior, which takes the
 * current RemoteState and returns the next one; that result replaces the stored state. init and
 * restart do not change the state directly but raise events through EventUtil. restart fires stop
 * and then start, and skips both while the top state is still FRESH.
 */
package com.syvolio.remote;

import com.syvolio.client.Behavior;
import com.syvolio.client.Event;
import com.syvolio.client.EventSource;
import com.syvolio.client.EventUtil;
import com.syvolio.client.ICrashReporter;
import com.syvolio.client.ITimer;
import com.syvolio.client.SystemBehavior;

/**
 * A high level class that contains all of the different
 * methods for controlling the state of the remote.
 */
public class RemoteSystemBehavior extends SystemBehavior {
    private static final String TAG = "RemoteSystemBehavior";

    private RemoteBehavior remoteBehavior;
    private RemoteState remoteState;

    protected RemoteSystemBehavior(IRemoteAction remoteAction, IRemoteNetwork pubsubNetwork, ITimer timer, ICrashReporter crashReporter,
            long connectionRetryDelayMs) {
        super(crashReporter);
        // The behavior receives this instance along with the action handler and the retry delay.
        this.remoteBehavior = new RemoteBehavior(this, remoteAction, connectionRetryDelayMs);
        this.remoteState = new RemoteState(pubsubNetwork, timer);
    }

    @Override
    protected void handleEventImpl(Event<?> event, EventSource source) {
        if (event instanceof RemoteEvent) {
            RemoteEvent remoteEvent = (RemoteEvent) event;
            // Each event moves this object to whatever state the behavior returns; after
            // construction, nothing else in this class assigns remoteState.
            this.remoteState = remoteBehavior.handleEvent(this.remoteState, remoteEvent, source);
        } else {
            // Only RemoteEvent is handled, and any other event type is rejected with an exception.
            throw new UnsupportedOperationException(String.format("Unknown type of event: %s", event));
        }
    }

    public void init() {
        EventUtil.fireEvent(RemoteEvent.init(), this, TAG, "init");
    }

    @Override
    protected void restart() {
        // A remote that was never initialised has nothing to stop or start.
        if (RemoteStateName.FRESH.equals(remoteState.getStateTree().topName())) {
            // If we're still in fresh, don't restart
            return;
        }

        // Stop, and then start
        EventUtil.fireEvent(RemoteEvent.stop(), this, TAG, "restart");
        // Reads remoteState after the stop event has been fired, so start is fired only if the
        // tree still contains STARTED at that point.
        if (remoteState.getStateTree().hasState(RemoteStateName.STARTED)) {
            EventUtil.fireEvent(RemoteEvent.start(), this, TAG, "restart");
        }
    }

    public RemoteState getRemoteState() {
        return remoteState;
    }

    public void addStateChangeListener(Behavior.StateChangeListener listener) {
        remoteBehavior.addStateChangeListener(listener);
    }

    @Override
    public String toDebugString() {
        return "RemoteSystemBehavior [remoteBehavior=" + remoteBehavior + ", remoteState=" + remoteState + ", " + super.toDebugStringInfo() + "]";
    }

    @Override
    public String toString() {
        return toDebugString();
    }

    @Override
    protected String tag() {
        return TAG;
    }
}
