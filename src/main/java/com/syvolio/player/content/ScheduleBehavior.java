/*
 * Runs the schedule lifecycle of the player as a hierarchical state machine: FRESH, STOPPED, and
 * STARTED, which holds three parallel regions, RESOURCE, UPDATES and TIMER. getEventHandler
 * rebuilds a composite handler from the current state tree for every event. Each per-state class
 * returns a new state, or null when it does not handle the event. In STARTED, schedule responses
 * move RESOURCE and fire schedule or revoke events, which move TIMER. Connection responses move
 * UPDATES. Failed network calls schedule delayed retry events under TIMER_OWNER, so stop can
 * cancel them together.
 */
package com.syvolio.player.content;

import com.syvolio.client.Behavior;
import com.syvolio.client.Bus;
import com.syvolio.client.CompositeEventHandler;
import com.syvolio.client.EventUtil;
import com.syvolio.client.StateTree;
import com.syvolio.client.api.IResponse;
import com.syvolio.client.logging.Development;
import com.syvolio.player.network.INetwork;
import com.syvolio.player.network.IScheduleConnectionInfoResponse;
import com.syvolio.player.network.IScheduleResponse;

/**
 * Events reach handlers in a fixed order: init moves FRESH to STOPPED, start moves STOPPED to
 * STARTED, and stop moves STARTED back to STOPPED.
 */
public class ScheduleBehavior extends Behavior<ScheduleStateName, ScheduleState, ScheduleEventName, ScheduleEvent> {

    private Bus bus;
    /**
     * Owner key passed with every delayed retry event, so stop can cancel all of them through the
     * timer in one call.
     */
    private static final String TIMER_OWNER = "com.syvolio.player.content.ScheduleBehavior";
    /**
     * Waits passed to EventUtil.fireEventLater before a failed schedule fetch or a failed update
     * connection is retried.
     */
    private final long scheduleRetryDelay, scheduleConnectionRetryDelay;

    //State Transitions
    private ScheduleState.Editor to_STOPPED(ScheduleState state) {
        // Replaces the whole state tree, dropping all three STARTED regions and their substates.
        return state.prototypeNew(new StateTree<>(ScheduleStateName.STOPPED));
    }

    /**
     * Builds the initial STARTED tree: RESOURCE starts in FETCHING_SCHEDULE, UPDATES in CONNECTING
     * and TIMER in NO_SCHEDULE, which matches the fetch and connect calls that STOPPED.start
     * makes.
     */
    private ScheduleState.Editor to_STARTED(ScheduleState state) {
        StateTree<ScheduleStateName> resourceTree = new StateTree<>(new ScheduleStateName[][] {{ ScheduleStateName.RESOURCE, ScheduleStateName.FETCHING_SCHEDULE }});
        StateTree<ScheduleStateName> updatesTree = new StateTree<>(new ScheduleStateName[][] {{ ScheduleStateName.UPDATES, ScheduleStateName.CONNECTING }});
        StateTree<ScheduleStateName> timerTree = new StateTree<>(new ScheduleStateName[][] {{ ScheduleStateName.TIMER, ScheduleStateName.NO_SCHEDULE }});
        return state.prototypeNew(new StateTree<>(ScheduleStateName.STARTED, resourceTree, updatesTree, timerTree));
    }

    /**
     * Rebuilds STARTED with a new RESOURCE substate and copies the UPDATES and TIMER branches from
     * the current tree. The state must already be STARTED, because it reads both branches.
     * inUpdates and inTimer do the same for their own regions.
     */
    private ScheduleState.Editor inResource(ScheduleState state, ScheduleStateName statePopulation) {
        StateTree<ScheduleStateName> tree = state.getStateTree();
        StateTree<ScheduleStateName> resourceTree = new StateTree<>(new ScheduleStateName[][] {{ ScheduleStateName.RESOURCE, statePopulation }});
        StateTree<ScheduleStateName> updatesTree = tree.branch(ScheduleStateName.UPDATES);
        StateTree<ScheduleStateName> timerTree = tree.branch(ScheduleStateName.TIMER);
        return state.prototypeNew(new StateTree<>(ScheduleStateName.STARTED, resourceTree, updatesTree, timerTree));
    }

    private ScheduleState.Editor to_FETCHED(ScheduleState state) {
        return inResource(state, ScheduleStateName.FETCHED);
    }

    private ScheduleState.Editor to_FETCHING_SCHEDULE(ScheduleState state) {
        return inResource(state, ScheduleStateName.FETCHING_SCHEDULE);
    }

    private ScheduleState.Editor to_RESOURCE_RETRY(ScheduleState state) {
        return inResource(state, ScheduleStateName.RESOURCE_RETRY);
    }

    private ScheduleState.Editor inUpdates(ScheduleState state, ScheduleStateName statePopulation) {
        StateTree<ScheduleStateName> tree = state.getStateTree();
        StateTree<ScheduleStateName> resourceTree = tree.branch(ScheduleStateName.RESOURCE);
        StateTree<ScheduleStateName> updatesTree = new StateTree<>(new ScheduleStateName[][] {{ ScheduleStateName.UPDATES, statePopulation }});
        StateTree<ScheduleStateName> timerTree = tree.branch(ScheduleStateName.TIMER);
        return state.prototypeNew(new StateTree<>(ScheduleStateName.STARTED, resourceTree, updatesTree, timerTree));
    }

    private ScheduleState.Editor to_CONNECTED(ScheduleState state) {
        return inUpdates(state, ScheduleStateName.CONNECTED);
    }

    private ScheduleState.Editor to_CONNECTION_RETRY(ScheduleState state) {
        return inUpdates(state, ScheduleStateName.CONNECTION_RETRY);
    }

    private ScheduleState.Editor to_CONNECTING(ScheduleState state) {
        return inUpdates(state, ScheduleStateName.CONNECTING);
    }

    private ScheduleState.Editor inTimer(ScheduleState state, ScheduleStateName statePopulation) {
        StateTree<ScheduleStateName> tree = state.getStateTree();
        StateTree<ScheduleStateName> resourceTree = tree.branch(ScheduleStateName.RESOURCE);
        StateTree<ScheduleStateName> updatesTree = tree.branch(ScheduleStateName.UPDATES);
        StateTree<ScheduleStateName> timerTree = new StateTree<>(new ScheduleStateName[][] {{ ScheduleStateName.TIMER, statePopulation }});
        return state.prototypeNew(new StateTree<>(ScheduleStateName.STARTED, resourceTree, updatesTree, timerTree));
    }

    private ScheduleState.Editor to_SCHEDULE(ScheduleState state) {
        return inTimer(state, ScheduleStateName.SCHEDULE);
    }

    private ScheduleState.Editor to_NO_SCHEDULE(ScheduleState state) {
        return inTimer(state, ScheduleStateName.NO_SCHEDULE);
    }

    /**
     * Returns an editor without a new state tree, for changes that touch only data such as the
     * request id.
     */
    private ScheduleState.Editor to_transitionlessEdit(ScheduleState state) {
        return state.prototypeNew();
    }

    /**
     * Builds the handler for the current tree. For STARTED, the STARTED short circuit wraps an
     * "and" of the three regions. Each region has its own short circuit in front of the handler
     * for its one substate, and the regions are added in the order RESOURCE, TIMER, UPDATES.
     */
    @Override
    protected EventHandler<ScheduleState, ScheduleEvent> getEventHandler(ScheduleState state) {
        StateTree<ScheduleStateName> tree = state.getStateTree();
        CompositeEventHandler<ScheduleState, ScheduleEvent> composite = new CompositeEventHandler<>();
        ScheduleStateName substate;
        switch (tree.topName()) {
            case STARTED:
                composite.beginShortCircuiting(new STARTED_ShortCircuit());
                composite.beginAnd();
                composite.beginShortCircuiting(new RESOURCE_ShortCircuit());
                // Each region branch holds exactly one substate. An enum value that no case covers
                // adds no handler for that region.
                substate = (ScheduleStateName) tree.branch(ScheduleStateName.RESOURCE).onlySubstate().topName();
                switch (substate) {
                    case FETCHING_SCHEDULE:
                        composite.handle(new FETCHING_SCHEDULE());
                        break;
                    case FETCHED:
                        composite.handle(new FETCHED());
                        break;
                    case RESOURCE_RETRY:
                        composite.handle(new RESOURCE_RETRY());
                        break;
                }
                composite.endShortCircuiting();
                composite.beginShortCircuiting(new TIMER_ShortCircuit());
                substate = (ScheduleStateName) tree.branch(ScheduleStateName.TIMER).onlySubstate().topName();
                switch (substate) {
                    case NO_SCHEDULE:
                        composite.handle(new NO_SCHEDULE());
                        break;
                    case SCHEDULE:
                        composite.handle(new SCHEDULE());
                        break;
                }
                composite.endShortCircuiting();
                composite.beginShortCircuiting(new UPDATES_ShortCircuit());
                substate = (ScheduleStateName) tree.branch(ScheduleStateName.UPDATES).onlySubstate().topName();
                switch (substate) {
                    case CONNECTING:
                        composite.handle(new CONNECTING());
                        break;
                    case CONNECTED:
                        composite.handle(new CONNECTED());
                        break;
                    case CONNECTION_RETRY:
                        composite.handle(new CONNECTION_RETRY());
                        break;
                }
                composite.endShortCircuiting();
                composite.endAnd();
                composite.endShortCircuiting();
                break;
            case STOPPED:
                composite.handle(new STOPPED());
                break;
            case FRESH:
                composite.handle(new FRESH());
                break;
        }
        return composite;
    }

    /**
     * The two delays are stored unchanged; nothing here checks their range.
     */
    public ScheduleBehavior(Bus bus,
                            long scheduleRetryDelay,
                            long scheduleConnectionRetryDelay) {
        this.bus = bus;
        this.scheduleRetryDelay = scheduleRetryDelay;
        this.scheduleConnectionRetryDelay = scheduleConnectionRetryDelay;
    }

    @Override
    protected String tag() {
        return "ScheduleBehavior";
    }

    /**
     * Base handler that maps each event name to one method. Every method returns null unless a
     * subclass overrides it, and null means the event was not handled by this handler.
     */
    private class ScheduleBehaviorDelegate implements EventHandler<ScheduleState, ScheduleEvent> {
        @Override
        public ScheduleState call(ScheduleEvent event, ScheduleState state) {
            ScheduleEventName eventType = event.getName();
            ScheduleState newState;

            switch (eventType) {
                case alarm:
                    newState = alarm(state, event);
                    break;
                case connection_response:
                    newState = connection_response(state, event);
                    break;
                case connection_retry:
                    newState = connection_retry(state, event);
                    break;
                case fetch_next_page:
                    newState = fetch_next_page(state, event);
                    break;
                case init:
                    newState = init(state, event);
                    break;
                case resource_retry:
                    newState = resource_retry(state, event);
                    break;
                case revoke:
                    newState = revoke(state, event);
                    break;
                case schedule:
                    newState = schedule(state, event);
                    break;
                case schedule_response:
                    newState = schedule_response(state, event);
                    break;
                case start:
                    newState = start(state, event);
                    break;
                case stop:
                    newState = stop(state, event);
                    break;
                case update:
                    newState = update(state, event);
                    break;
                // An event name with no case here fails loudly rather than being dropped.
                default:
                    throw new UnsupportedOperationException(String.format("Unrecognized event: %s", eventType));
            }
            return newState;
        }

        ScheduleState alarm(ScheduleState state, ScheduleEvent event) { return null; }
        ScheduleState connection_response(ScheduleState state, ScheduleEvent event) { return null; }
        ScheduleState connection_retry(ScheduleState state, ScheduleEvent event) { return null; }
        ScheduleState fetch_next_page(ScheduleState state, ScheduleEvent event) { return null; }
        ScheduleState init(ScheduleState state, ScheduleEvent event) { return null; }
        ScheduleState resource_retry(ScheduleState state, ScheduleEvent event) { return null; }
        ScheduleState revoke(ScheduleState state, ScheduleEvent event) { return null; }
        ScheduleState schedule(ScheduleState state, ScheduleEvent event) { return null; }
        ScheduleState schedule_response(ScheduleState state, ScheduleEvent event) { return null; }
        ScheduleState start(ScheduleState state, ScheduleEvent event) { return null; }
        ScheduleState stop(ScheduleState state, ScheduleEvent event) { return null; }
        ScheduleState update(ScheduleState state, ScheduleEvent event) { return null; }
    }

    /**
     * Turns an unhandled event (null) into the unchanged state, so any event that STOPPED does not
     * override leaves the machine stopped.
     */
    private class STOPPED_Idempotent extends ScheduleBehaviorDelegate {
        @Override
        public ScheduleState call(ScheduleEvent event, ScheduleState state) {
            ScheduleState handledState = super.call(event, state);
            if (handledState != null) {
                return handledState;
            } else {
                return state;
            }
        }
    }

    /**
     * Handles only start; every other event leaves the state as it is.
     */
    private final class STOPPED extends STOPPED_Idempotent {
        @Override
        final ScheduleState start(ScheduleState state, ScheduleEvent event) {
            INetwork network = state.getNetwork();
            // Without a network session, start is ignored and the machine stays STOPPED, so a
            // later start must be sent again.
            if (!network.hasSession()) {
                return state;
            }
            // The request id is taken from the new editor before fetching, so the id sent matches
            // the one the RESOURCE short circuit later compares against.
            ScheduleState.Editor newState = to_STARTED(state);
            network.fetchSchedule(bus, newState.nextRequestId());
            network.connectScheduleUpdates(bus, 0);
            return newState.edited();
        }
    }

    private class STARTED_Common extends ScheduleBehaviorDelegate {}

    /**
     * Runs before any region handler. A repeated start is logged and ignored, and stop applies
     * from every substate combination.
     */
    private final class STARTED_ShortCircuit extends ScheduleBehaviorDelegate {
        @Override
        final ScheduleState start(ScheduleState state, ScheduleEvent event) {
            Development.trace(tag(), "Re-entering SCHEDULE STARTED");
            return state;
        }
        @Override
        final ScheduleState stop(ScheduleState state, ScheduleEvent event) {
            // Cancels pending retry events, schedule alarms and in-flight schedule requests before
            // leaving STARTED, so none of them can fire into STOPPED.
            state.getTimer().cancel(TIMER_OWNER);
            state.getTimer().cancelAlarms();
            state.getNetwork().cancelScheduleRequests();
            return to_STOPPED(state).edited();
        }
    }

    private class RESOURCE_Common extends STARTED_Common {}

    /**
     * Filters schedule responses by request id. For example, if the state holds request 5 and a
     * response for request 4 arrives, the unchanged state is returned and the RESOURCE substate
     * handler never sees it. A matching id returns null, so the event goes on to the substate
     * handler.
     */
    private final class RESOURCE_ShortCircuit extends ScheduleBehaviorDelegate {
        @Override
        ScheduleState schedule_response(ScheduleState state, ScheduleEvent event) {
            IResponse response = event.getScheduleResponse();
            int requestId = response.getRequestId();
            if (state.getRequestId() != requestId) {
                Development.trace(tag(), String.format("Ignoring stale schedule response (%s): %s", requestId, response));
                return state;
            } else {
                return null;
            }
        }
    }

    /**
     * Handles only init; other events return null.
     */
    private final class FRESH extends ScheduleBehaviorDelegate {
        @Override
        final ScheduleState init(ScheduleState state, ScheduleEvent event) {
            return to_STOPPED(state).edited();
        }
    }

    /**
     * Waiting for a schedule response with the current request id.
     */
    private final class FETCHING_SCHEDULE extends RESOURCE_Common {
        @Override
        final ScheduleState schedule_response(ScheduleState state, ScheduleEvent event) {
            IResponse response = event.getScheduleResponse();
            boolean success = response.isSuccess();
            Development.trace(tag(), String.format("[schedule-response.success]: %s", success));
            // Success moves RESOURCE to FETCHED, and the schedule id is stored on the new state
            // before it is returned.
            if (success) {
                IScheduleResponse scheduleResponse = (IScheduleResponse)response;
                Schedule schedule = scheduleResponse.getSchedule();
                ScheduleState.Editor newState = to_FETCHED(state);
                // A present schedule fires a schedule event so the TIMER region sets alarms. An
                // absent schedule clears the id and fires revoke so TIMER cancels its alarms.
                if (schedule != null) {
                    newState.setScheduleId(schedule.getScheduleId());
                    EventUtil.fireEvent(ScheduleEvent.schedule(schedule), state, event, bus, tag());
                } else {
                    newState.setScheduleId(null);
                    EventUtil.fireEvent(ScheduleEvent.revoke(), state, event, bus, tag());
                }
                return newState.edited();
            } else {
                // Failure schedules resource_retry after scheduleRetryDelay under TIMER_OWNER, and
                // RESOURCE_RETRY then refetches when that event arrives.
                EventUtil.fireEventLater(ScheduleEvent.resource_retry(), scheduleRetryDelay, TIMER_OWNER, state, event,
                        bus, state.getTimer(), tag());
                return to_RESOURCE_RETRY(state).edited();
            }
        }

        /**
         * A fetch is already in flight, so this takes a new request id and refetches without
         * changing the substate. The earlier response then fails the id check and is dropped as
         * stale.
         */
        @Override
        final ScheduleState update(ScheduleState state, ScheduleEvent event) {
            String scheduleId = event.getScheduleChanged();
            // A null changed id means any schedule changed. A non-null id must equal the stored
            // schedule id. For example, with stored id "a", an update for "b" is ignored, while
            // "a" or null refetches. If no id is stored, every non-null update is ignored.
            if (scheduleId != null && !scheduleId.equals(state.getScheduleId())) {
                return state;
            }
            ScheduleState.Editor newState = to_transitionlessEdit(state);
            state.getNetwork().fetchSchedule(bus, newState.nextRequestId());
            return newState.edited();
        }

        /**
         * A retry timer left over from an earlier failure is ignored while a fetch is running.
         */
        @Override
        final ScheduleState resource_retry(ScheduleState state, ScheduleEvent event) {
            return state;
        }
    }

    /**
     * A schedule is loaded. Updates and page requests both start a new fetch with a fresh request
     * id.
     */
    private final class FETCHED extends RESOURCE_Common {
        @Override
        final ScheduleState update(ScheduleState state, ScheduleEvent event) {
            String scheduleId = event.getScheduleChanged();
            if (scheduleId != null && !scheduleId.equals(state.getScheduleId())) {
                return state;
            }
            ScheduleState.Editor newState = to_FETCHING_SCHEDULE(state);
            state.getNetwork().fetchSchedule(bus, newState.nextRequestId());
            return newState.edited();
        }
        @Override
        final ScheduleState fetch_next_page(ScheduleState state, ScheduleEvent event) {
            ScheduleState.Editor newState = to_FETCHING_SCHEDULE(state);
            state.getNetwork().fetchSchedule(bus, newState.nextRequestId());
            return newState.edited();
        }
        /**
         * A late retry event after a successful fetch is ignored.
         */
        @Override
        final ScheduleState resource_retry(ScheduleState state, ScheduleEvent event) {
            return state;
        }
    }

    /**
     * Waiting for the delayed resource_retry event fired after a failed schedule response.
     */
    private final class RESOURCE_RETRY extends RESOURCE_Common {
        /**
         * The retry issues a new fetch with a fresh request id and returns RESOURCE to
         * FETCHING_SCHEDULE.
         */
        @Override
        ScheduleState resource_retry(ScheduleState state, ScheduleEvent event) {
            INetwork network = state.getNetwork();
            ScheduleState.Editor newState = to_FETCHING_SCHEDULE(state);
            network.fetchSchedule(bus, newState.nextRequestId());
            return newState.edited();
        }
        /**
         * A matching update refetches at once, without waiting for the pending retry event. When
         * that event arrives in FETCHING_SCHEDULE it is ignored.
         */
        @Override
        final ScheduleState update(ScheduleState state, ScheduleEvent event) {
            String scheduleId = event.getScheduleChanged();
            if (scheduleId != null && !scheduleId.equals(state.getScheduleId())) {
                return state;
            }
            ScheduleState.Editor newState = to_FETCHING_SCHEDULE(state);
            state.getNetwork().fetchSchedule(bus, newState.nextRequestId());
            return newState.edited();
        }
    }

    private class TIMER_Common extends STARTED_Common {}

    private final class TIMER_ShortCircuit extends ScheduleBehaviorDelegate {}

    /**
     * No alarms are set. A schedule event sets alarms on the state's timer through the bus and
     * moves to SCHEDULE, and revoke has nothing to cancel.
     */
    private final class NO_SCHEDULE extends TIMER_Common {
        @Override
        final ScheduleState schedule(ScheduleState state, ScheduleEvent event) {
            Schedule schedule = event.getSchedule();
            state.getTimer().setAlarms(bus, schedule);
            ScheduleState.Editor newState = to_SCHEDULE(state);
            return newState.edited();
        }
        @Override
        final ScheduleState revoke(ScheduleState state, ScheduleEvent event) {
            return state;
        }
    }

    /**
     * Alarms are set. A new schedule replaces them, and revoke clears them.
     */
    private final class SCHEDULE extends TIMER_Common {
        @Override
        final ScheduleState schedule(ScheduleState state, ScheduleEvent event) {
            // Old alarms are cancelled before the new ones are set, so the alarms of two schedules
            // never run together, and the substate stays SCHEDULE.
            state.getTimer().cancelAlarms();
            Schedule schedule = event.getSchedule();
            state.getTimer().setAlarms(bus, schedule);
            return state;
        }
        @Override
        final ScheduleState revoke(ScheduleState state, ScheduleEvent event) {
            state.getTimer().cancelAlarms();
            ScheduleState.Editor newState = to_NO_SCHEDULE(state);
            return newState.edited();
        }
    }

    private class UPDATES_Common extends STARTED_Common {}

    private final class UPDATES_ShortCircuit extends ScheduleBehaviorDelegate {}

    /**
     * Waiting for the response to connectScheduleUpdates.
     */
    private final class CONNECTING extends UPDATES_Common {
        @Override
        final ScheduleState connection_response(ScheduleState state, ScheduleEvent event) {
            INetwork network = state.getNetwork();
            IResponse response = event.getConnectionResponse();
            boolean success = response.isSuccess();
            Development.trace(tag(), String.format("[connection-response.success]: %s", success));
            if (success) {
                // On success, the response is cast to the connection info type, and its identity
                // pool id, queue URL and region finish the update connection.
                IScheduleConnectionInfoResponse connectionInfo = (IScheduleConnectionInfoResponse) response;
                network.finishConnectScheduleUpdates(bus, connectionInfo.getIdentityPoolId(), connectionInfo.getQueueUrl(), connectionInfo.getRegion());
                return to_CONNECTED(state).edited();
            } else {
                // Failure schedules connection_retry after scheduleConnectionRetryDelay under
                // TIMER_OWNER, so stop can cancel it.
                EventUtil.fireEventLater(ScheduleEvent.connection_retry(), scheduleConnectionRetryDelay, TIMER_OWNER,
                        state, event, bus, state.getTimer(), tag());
                return to_CONNECTION_RETRY(state).edited();
            }
        }
        /**
         * A stray retry event while a connection attempt is pending is ignored, so a second
         * attempt is never started alongside it.
         */
        @Override
        final ScheduleState connection_retry(ScheduleState state, ScheduleEvent event) {
            return state;
        }
    }

    /**
     * The delayed retry reissues connectScheduleUpdates with the same argument as STOPPED.start
     * and returns to CONNECTING.
     */
    private final class CONNECTION_RETRY extends UPDATES_Common {
        @Override
        final ScheduleState connection_retry(ScheduleState state, ScheduleEvent event) {
            state.getNetwork().connectScheduleUpdates(bus, 0);
            ScheduleState.Editor newState = to_CONNECTING(state);
            return newState.edited();
        }
    }

    /**
     * A connection is established, and a leftover retry event is ignored.
     */
    private final class CONNECTED extends UPDATES_Common {
        @Override
        final ScheduleState connection_retry(ScheduleState state, ScheduleEvent event) {
            return state;
        }
    }
}
