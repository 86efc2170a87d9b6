package com.syvolio.client;

import com.syvolio.client.logging.Development;

/**
 * An automaton will be composed of one or more Behavior instances.
 * Each Behavior will represent a distinct responsibility of the
 * overall automaton. All Behaviors must be relatively independent
 * as there is no way to specify the ordering at which they'll
 * apply relative to one another.
 * 
 */
public abstract class Behavior<StateNameType extends Comparable<StateNameType>, StateType extends State<StateNameType>, EventNameType, EventType extends Event<EventNameType>> {

	public interface EventHandler<StateType,EventType> {

		/**
		 * Operates on the input args.
		 * 
		 * @return the resulting state, or null if this handler does not apply to the given set of inputs.  That is,
		 * if the event doesn't apply at the given state.
		 */
		StateType call(EventType event, StateType state);
	}

	/**
	 * Create a behavior.
	 */
	protected Behavior() {}

	protected abstract String tag();

	protected abstract EventHandler<StateType, EventType> getEventHandler(StateType pre);

	/**
	 * The handler for the given state must not be null; the handler itself returns null when the
	 * event does not apply.
	 */
	protected StateType handle(StateType pre, EventType event) {
		return getEventHandler(pre).call(event, pre);
	}

	protected void log(String msg) {
		Development.log("Extra", msg);
	}

	/**
	 * Returns the first non-null candidate, or null if all are null, letting handlers chain
	 * alternative results.
	 */
	@SafeVarargs
	protected final StateType any(StateType... maybe) {
		for(State<StateNameType> s : maybe) {
			if (null != s) {
			    
			    @SuppressWarnings("unchecked")
                StateType st = (StateType)s;
			    
				return st;
			}
		}

		return null;
	}

	private StateChangeListener listener;

	public interface StateChangeListener {
		/**
		 * State has changed.
		 * 
		 * @param pre the state before the change
		 * @param post the state after the change
		 */
		void stateChanged(State<?> pre, State<?> post);
	}

	/**
	 * Holds a single listener; a later call replaces the earlier one.
	 */
	public void addStateChangeListener(StateChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * Notifies only on a non-null result whose state tree differs, so changes in state data alone
	 * do not notify.
	 */
	private void maybeNotifyStateChange(State<StateNameType> sent, State<StateNameType> received) {
		if (null != received && null != listener && !sent.getStateTree().equals(received.getStateTree())) {
			listener.stateChanged(sent, received);
		}
	}

	// -----------------------------------------------------------------------
	// Following methods all exist and are available when you're needed. Though
	// they may deliver a default functionality that is basically a no-op (for
	// Behaviors that don't need that capability).
	// -----------------------------------------------------------------------

    /**
	 * A Behavior designates 0 to N condition names. Each time an event is
	 * received and processed, the state is evaluated to see if condition is
	 * true. If true, then the event for that condition is fired.
	 * 
	 * @return the list of condition names supported by this Behavior.
	 */
	@Deprecated
	protected EventNameType[] conditionNames() { return (EventNameType[])new Object[0]; }

	/**
	 * @return the event to fire if the named condition holds at the given state, or null.
	 */
	@Deprecated
	protected EventType checkCondition(StateType state, EventNameType condition) { return null; }

	/**
	 * @return true if the given event should be ignored while this behavior is suspended.
	 */
	@Deprecated
	protected boolean ignoreEventWhileSuspended(EventType evt) { return true; }

	/**
	 * @return true if the behavior wants to be suspended, that is, in this
	 *         state it does NOT accept events received.
	 */
	@Deprecated
	protected boolean isSuspended() { return false; }

    /**
     * Runs the event through this behavior, then repeatedly applies condition events until none
     * fires, returning the final state.
     */
    public StateType handleEvent(StateType pre, EventType evt, EventSource source) {

        StateTree preTree = pre.getStateTree();

        // While suspended, ignored events leave the state unchanged and skip handling and
        // condition checks.
        if (isSuspended() && ignoreEventWhileSuspended(evt)) {
            Development.traceIgnore("Extra", pre, evt);
            log(String.format("=X Ignoring event %d (%s) while suspended.", source.id, Development.eventDisplayName(evt)));
            log(String.format("   Input event %d: %s.", source.id, evt));
            return pre;
        }

        log(String.format("=> %s@%s received event %d (%s) in state(%s).",
        		this.getClass().getSimpleName(),
        		System.identityHashCode(this),
                source.id,
                Development.eventDisplayName(evt),
                preTree));
        log(String.format("   State before event %d (%s): %s.", source.id, Development.eventDisplayName(evt), pre));
        log(String.format("   Input event %d: %s.", source.id, evt));

        StateType post = handle(pre, evt);
        // Logging happens before the null check, so a null result still reaches equals and the
        // listener guard.
        if (!pre.equals(post)) {
            Development.logStateChange(pre, post, tag());
        }
        maybeNotifyStateChange(pre, post);

        // A null result means no handler applied to this event in this state, which is treated as
        // a failure.
        if (null == post) {
            UnsupportedOperationException e = new UnsupportedOperationException(String.format("<= %s@%s failed to handle event %d (%s) in state(%s).",
                    this.getClass().getSimpleName(),
                    System.identityHashCode(this), source.id, evt, pre));
            Development.trace("Extra", e);
            throw e;
        }

        log(String.format("<= State of %s@%s after event %d (%s):  %s.",
        		this.getClass().getSimpleName(),
        		System.identityHashCode(this), source.id, Development.eventDisplayName(evt),
                post));

        // Allows at most 100 chained condition transitions before the depth assertion fails.
        StateType afterConditions = handleConditions(post, 100);
        if (post != afterConditions) {
            log(String.format("<= State after condition checks:  %s.", afterConditions));
        }

        return afterConditions;
    }

    /**
     * Each fired condition that yields a new state restarts the check from that state with one
     * less remaining depth.
     */
    private StateType handleConditions(StateType pre, int returnStackSize) {

        if (! (1 <= returnStackSize)) {
            throw new AssertionError();
        }

        for(EventNameType e : conditionNames()) {

            EventType evt = checkCondition(pre, e);

            if (null != evt) {

                EventSource cause = new EventSource("checkCondition", tag());

                Development.logFireCondition(evt, cause);

                StateType post = handle(pre, evt);

                if (!pre.equals(post)) {
                    Development.logFireEvent(evt, cause);
                    Development.logStateChange(pre, post, tag());
                }
                maybeNotifyStateChange(pre, post);

                // Only a new, non-null state recurses; reference equality is used, so an equal but
                // distinct instance still recurses.
                if (null != post && pre != post) {
                    return handleConditions(post, returnStackSize - 1);
                }
            }
        }

        return pre;
    }

}
