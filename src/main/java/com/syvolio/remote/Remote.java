package com.syvolio.remote;

import com.syvolio.client.Behavior;
import com.syvolio.client.Bus;
import com.syvolio.client.Event;
import com.syvolio.client.EventUtil;
import com.syvolio.client.ICrashReporter;
import com.syvolio.client.ITimer;
import com.syvolio.client.State;
import com.syvolio.client.logging.Development;

/**
 * Implementation of {@link IRemote} that provides remote control of a single device.
 */
public class Remote
implements IRemote, Bus.Listener, Behavior.StateChangeListener {
    // ------------------------------------------------------------------------
    // CONSTANTS
    // ------------------------------------------------------------------------
    /** Logging tag. */
    private static final String TAG = "Remote";
    
    // ------------------------------------------------------------------------
    // INSTANCE DATA
    // ------------------------------------------------------------------------
    /** The actual control behavior. */
    private final RemoteSystemBehavior systemBehavior;
    
    /** The remote playback listener. */
    private RemoteListener listener;
    
    /** Session information for the device. */
    private final PrintableRemoteSession session;
    
    // ------------------------------------------------------------------------
    // INITIALIZATION
    // ------------------------------------------------------------------------
    
    /**
     * Initialize a new remote control.
     * <br>
     * @param session         session values for the device
     * @param action          object to perform actions on state change
     * @param network         network layer used by the behavior
     * @param timer           timer on which to schedule messages
     * @param crashReporter   crash reporter for the behavior
     * @param config          configuration of the behavior
     */
    public Remote(final PrintableRemoteSession session, final IRemoteAction action, final IRemoteNetwork network, final ITimer timer, 
                  final ICrashReporter crashReporter, final RemoteConfig config) {
        // The session object is shared and mutated later by start, so its values can change after
        // construction.
        this.session = session;
        // build the system behavior
        systemBehavior = new RemoteSystemBehavior(action, network, timer, crashReporter, config.getConnectionRetryDelay());
        // Listeners are registered before any event is fired, so no early state change is missed
        // by this object.
        systemBehavior.addBusListener(this);
        systemBehavior.addStateChangeListener(this);
        
        Development.log("Lifecycle", String.format("Constructed instance %s@%s: %s", getClass().getSimpleName(), 
                                                   System.identityHashCode(this), this));
    }
    
    // ------------------------------------------------------------------------
    // IMPLEMENTATION: IRemote
    // ------------------------------------------------------------------------
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void adjustVolume(final double volumeIncrement) {
        // Enforces the documented range before an event is queued; out-of-range values never reach
        // the behavior.
        if (-1.0 > volumeIncrement || 1.0 < volumeIncrement) {
            throw new IllegalArgumentException("Volume increment must be a value between -1.0 and 1.0, inclusive.");
        }
        EventUtil.fireEvent(RemoteEvent.adjust_volume(volumeIncrement), systemBehavior, TAG, "RemoteControl.adjust_volume");
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void setVolume(final double level) {
        // The range 0.0 to 1.0 is inclusive, so both silence and full volume are accepted.
        if (0.0 > level || 1.0 < level) {
            throw new IllegalArgumentException("Volume level must be a value between 0.0 and 1.0, inclusive.");
        }
        EventUtil.fireEvent(RemoteEvent.set_volume(level), systemBehavior, TAG, "RemoteControl.set_volume");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void start(String deviceId, String token) {
    	// Credentials must be stored before the start event fires, since the behavior may read the
    	// session while handling it.
    	session.deviceId = deviceId;
    	session.token = token;
        EventUtil.fireEvent(RemoteEvent.start(), systemBehavior, TAG, "RemoteControl.start");
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void skip() {
        EventUtil.fireEvent(RemoteEvent.skip(), systemBehavior, TAG, "RemoteControl.skip");
    }
    
    @Override
    public void skipNoLimit() {
        EventUtil.fireEvent(RemoteEvent.skip_no_limit(), systemBehavior, TAG, "RemoteControl.skip_no_limit");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stop() {
        EventUtil.fireEvent(RemoteEvent.stop(), systemBehavior, TAG, "RemoteControl.stop");
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void restart() {
        // Unlike the other commands, restart calls the behavior directly instead of firing an
        // event.
        Development.log("Lifecycle", String.format("Restarting: %s", this));
        // restart the system
        systemBehavior.restart();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void pause() {
        EventUtil.fireEvent(RemoteEvent.pause(), systemBehavior, TAG, "RemoteControl.pause");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void unpause() {
        EventUtil.fireEvent(RemoteEvent.unpause(), systemBehavior, TAG, "RemoteControl.unpause");
    }
    
    // ------------------------------------------------------------------------
    // IMPLEMENTATION: Bus.Listener
    // ------------------------------------------------------------------------
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void event(final Event<?> event) {
        // nothing to do
    }
    
    // ------------------------------------------------------------------------
    // IMPLEMENTATION: StateChangeListener
    // ------------------------------------------------------------------------
    
    /**
     * Implements <code>StateChangeListener</code> to let the {@link RemoteListener} know when the remote control becomes ready
     * or stops being ready.
     */
    @Override
    public void stateChanged(final State<?> from, final State<?> to) {
        // State changes that occur before addListener is called are only traced and are never
        // replayed later.
        if (null == listener) {
            // log; no side-effects
            Development.trace(TAG, String.format("Received state change before listener was set: %s", to));
        }
        else {
            // A listener failure is logged and swallowed so it cannot break the behavior's state
            // transition.
            try {
                // indicate ready to not ready and vice versa
                boolean notReadyFrom = from.getStateTree().basicStates().contains(RemoteStateName.NOT_READY);
                boolean readyFrom = from.getStateTree().basicStates().contains(RemoteStateName.READY);
                boolean readyTo = to.getStateTree().basicStates().contains(RemoteStateName.READY);
                // The NOT_READY to READY transition notifies ready; leaving READY, to NOT_READY or
                // by a stop, notifies not ready. Other changes are ignored.
                if (notReadyFrom && readyTo) {
                    listener.ready();
                }
                else if (readyFrom && !readyTo) {
                    listener.notReady();
                }
            }
            catch (Throwable t) {
                Development.error(TAG, t.getMessage(), t);
            }
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void addListener(RemoteListener listener) {
        // A second call fails even when it passes the same listener.
        if (null != this.listener) {
            throw new IllegalStateException("Only a single listener is supported.");
        }
        this.listener = listener;
    }
    
    // ------------------------------------------------------------------------
    // IMPLEMENTATION: Misc
    // ------------------------------------------------------------------------
    public RemoteSystemBehavior getSystemBehavior() {
        return systemBehavior;
    }
    
    // ------------------------------------------------------------------------
    // UTILITY METHODS
    // ------------------------------------------------------------------------
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "Remote [systemBehavior=" + systemBehavior + ", session=" + session + "]";
    }

}
