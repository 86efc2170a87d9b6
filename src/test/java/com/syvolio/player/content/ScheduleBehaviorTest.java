/*
 * Drives ScheduleBehavior by hand with a recording INetwork and IPlayerTimer. Each
 * schedule-related network call and each timer call appends one line to calls, and every event the
 * behavior fires lands in fired instead of going to a real bus. handleAll passes an event to the
 * behavior, then replays each fired event in turn, and replaces state with the returned state
 * every time. A test therefore sees the whole cascade settle before it checks the ordered calls
 * and the state tree's position under STARTED.
 */
package com.syvolio.player.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvolio.client.Bus;
import com.syvolio.client.Event;
import com.syvolio.client.EventSource;
import com.syvolio.client.api.IApiNetworkListener;
import com.syvolio.client.api.IResponse;
import com.syvolio.client.logging.Development;
import com.syvolio.client.logging.QuietLogWriter;
import com.syvolio.player.network.INetwork;
import com.syvolio.player.network.ScheduleConnectionInfoResponse;
import com.syvolio.player.network.ScheduleResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/**
 * The schedule state machine's transitions: fetch, failed fetch and retry, change notices, the
 * queue connection and stop.
 */
public class ScheduleBehaviorTest {
    /**
     * Ordered record of side effects; several tests read it by index, so one extra recorded call
     * would shift every later index.
     */
    private final List<String> calls = new ArrayList<>();
    private final List<Event<?>> fired = new ArrayList<>();
    /**
     * This bus captures events instead of dispatching them, so nothing follows from a fired event
     * until handleAll replays it.
     */
    private final Bus bus = new Bus() {
        @Override
        public void handleEvent(final Event<?> event, final EventSource source) {
            fired.add(event);
        }
    };
    /**
     * Tests switch this to false to make hasSession report that there is no session.
     */
    private boolean session = true;
    private final INetwork network = new INetwork() {
        @Override
        public boolean hasSession() {
            return session;
        }
        // The media calls do nothing and record nothing; only the schedule calls below are
        // recorded.
        @Override
        public void fetchNextMediaURI(final Bus bus, final int requestId) {}
        @Override
        public IApiNetworkListener createApiNetworkListener(final Bus bus, final int requestId) {
            return null;
        }
        @Override
        public void fetchMedia(final Bus bus, final IMediaMetadata metadata, final int requestId) {}
        @Override
        public void fetchSchedule(final Bus bus, final int requestId) {
            // The request id is recorded so tests can watch it rise: 1 for the first fetch, then
            // 2, 3 and 4 after retries, notices and pages.
            calls.add("fetchSchedule " + requestId);
        }
        @Override
        public void connectScheduleUpdates(final Bus bus, final int requestId) {
            calls.add("connectScheduleUpdates");
        }
        @Override
        public void finishConnectScheduleUpdates(final Bus bus, final String identityPoolId, final String queueUrl, final String region) {
            calls.add("finishConnectScheduleUpdates " + queueUrl);
        }
        @Override
        public void cancelMediaRequests() {}
        @Override
        public void cancelScheduleRequests() {
            calls.add("cancelScheduleRequests");
        }
        @Override
        public void sendReport(final String report) {}
    };
    private final IPlayerTimer timer = new IPlayerTimer() {
        @Override
        public void runLater(final Runnable runnable, final long delay, final String timerOwner) {}
        @Override
        public void handleEventLater(final Bus b, final Event<?> event, final long delay, final String timerOwner) {
            // Records the delayed event's name and delay; the tests expect 30000 for
            // resource_retry and 45000 for connection_retry.
            calls.add("later " + event.getName() + " " + delay);
        }
        @Override
        public void cancel(final String timerOwner) {
            calls.add("cancel");
        }
        @Override
        public void cancelAlarms() {
            calls.add("cancelAlarms");
        }
        @Override
        public void setAlarms(final Bus bus, final Schedule schedule) {
            calls.add("setAlarms " + schedule.getScheduleId());
        }
    };
    /**
     * The two numbers reappear as retry delays in the timer calls: 30000 after a failed schedule
     * fetch and 45000 after a failed queue connection.
     */
    private final ScheduleBehavior behavior = new ScheduleBehavior(bus, 30000, 45000);
    /**
     * Not final: every handled event replaces it with the state the behavior returns.
     */
    private ScheduleState state = new ScheduleState(network, timer);

    @Before
    public void quietLog() {
        Development.setPlatformWriter(new QuietLogWriter());
    }

    private void handle(final ScheduleEvent event) {
        // The result is kept because the behavior hands back the state to continue from.
        state = behavior.handleEvent(state, event, new EventSource("test", "test"));
    }

    /** Handles the event and every event the machine fires in turn. */
    private void handleAll(final ScheduleEvent event) {
        handle(event);
        while (!fired.isEmpty()) {
            // The cast assumes every fired event is a ScheduleEvent; any other type would fail the
            // test with a ClassCastException. Events fired during this loop are appended and
            // drained in the same loop.
            handle((ScheduleEvent) fired.remove(0));
        }
    }

    private boolean in(final ScheduleStateName region, final ScheduleStateName substate) {
        // For example, RESOURCE with FETCHED is true once a current schedule answer has been
        // taken.
        return state.getStateTree().hasState(ScheduleStateName.STARTED, region, substate);
    }

    private static IResponse schedule(final int scheduleId, final int requestId) throws Exception {
        // A one-event schedule; the request id decides whether the answer matches the current
        // fetch.
        return new ScheduleResponse(new JSONObject("{\"schedule\": {\"scheduleid\": " + scheduleId
                + ", \"events\": [{\"itemid\": 1, \"name\": \"M\", \"playat\": 1000, \"uri\": \"http://m\"}]}}"), requestId);
    }

    private static IResponse failed(final int requestId) {
        // An answer with an empty pool, URL and region; the tests feed it both as a schedule
        // answer and as a connection answer, and each leads to a retry.
        return new ScheduleConnectionInfoResponse("", "", "", requestId);
    }

    @Test
    public void startFetchesAndAFetchedScheduleSetsAlarms() throws Exception {
        handleAll(ScheduleEvent.init());
        // Without a session, start does nothing at all, not even a fetch.
        session = false;
        handleAll(ScheduleEvent.start());
        assertTrue("no session, no start", calls.isEmpty());
        session = true;
        handleAll(ScheduleEvent.start());
        // One start issues fetch 1 and then asks for the update queue, in that order.
        assertEquals(List.of("fetchSchedule 1", "connectScheduleUpdates"), calls);

        // Request id 0 does not match fetch 1, so this answer leaves the machine still fetching.
        handleAll(ScheduleEvent.schedule_response(schedule(9, 0)));
        assertTrue("a stale answer is ignored", in(ScheduleStateName.RESOURCE, ScheduleStateName.FETCHING_SCHEDULE));
        handleAll(ScheduleEvent.schedule_response(schedule(7, 1)));
        assertTrue(in(ScheduleStateName.RESOURCE, ScheduleStateName.FETCHED));
        assertTrue(in(ScheduleStateName.TIMER, ScheduleStateName.SCHEDULE));
        assertEquals("7", state.getScheduleId());
        // Index 2 comes right after the two calls made by start.
        assertEquals("setAlarms 7", calls.get(2));
    }

    @Test
    public void failedFetchIsRetriedAfterTheDelay() throws Exception {
        handleAll(ScheduleEvent.init());
        handleAll(ScheduleEvent.start());
        handleAll(ScheduleEvent.schedule_response(failed(1)));
        assertTrue(in(ScheduleStateName.RESOURCE, ScheduleStateName.RESOURCE_RETRY));
        // Index 2 again follows start's fetch and connect; 30000 is the first delay given to the
        // constructor.
        assertEquals("later resource_retry 30000", calls.get(2));
        handleAll(ScheduleEvent.resource_retry());
        assertEquals("fetchSchedule 2", calls.get(3));
        assertTrue(in(ScheduleStateName.RESOURCE, ScheduleStateName.FETCHING_SCHEDULE));

        // This connection answer carries request id 0 and still takes effect, unlike the stale
        // schedule answer in the first test.
        handleAll(ScheduleEvent.connection_response(failed(0)));
        assertTrue(in(ScheduleStateName.UPDATES, ScheduleStateName.CONNECTION_RETRY));
        assertEquals("later connection_retry 45000", calls.get(4));
        handleAll(ScheduleEvent.connection_retry());
        assertEquals("connectScheduleUpdates", calls.get(5));
        // A pool, URL and region finish the connection with that URL.
        handleAll(ScheduleEvent.connection_response(new ScheduleConnectionInfoResponse("pool", "http://q", "us-east-1", 0)));
        assertEquals("finishConnectScheduleUpdates http://q", calls.get(6));
        assertTrue(in(ScheduleStateName.UPDATES, ScheduleStateName.CONNECTED));
    }

    @Test
    public void aNoticeRefetchesOnlyItsOwnSchedule() throws Exception {
        handleAll(ScheduleEvent.init());
        handleAll(ScheduleEvent.start());
        handleAll(ScheduleEvent.schedule_response(schedule(7, 1)));
        calls.clear();
        // A notice for schedule 8 while schedule 7 is held is ignored and fetches nothing.
        handleAll(ScheduleEvent.update("8"));
        assertTrue(calls.isEmpty());
        handleAll(ScheduleEvent.update("7"));
        // The request id keeps counting, so this is fetch 2.
        assertEquals(List.of("fetchSchedule 2"), calls);
        handleAll(ScheduleEvent.schedule_response(schedule(7, 2)));
        handleAll(ScheduleEvent.fetch_next_page());
        assertEquals("a paged schedule fetches its next page", "fetchSchedule 3", calls.get(3));
        calls.clear();
        // A null schedule answers the current fetch 3.
        handleAll(ScheduleEvent.schedule_response(new ScheduleResponse(new JSONObject("{\"schedule\": null}"), 3)));
        assertTrue("a schedule taken away revokes the alarms", in(ScheduleStateName.TIMER, ScheduleStateName.NO_SCHEDULE));
        assertEquals(List.of("cancelAlarms"), calls);
        // Once no schedule is held, a notice with no id still refetches; fetch 4 sits at index 1,
        // right after the cancelAlarms above.
        handleAll(ScheduleEvent.update(null));
        assertEquals("a notice for any schedule refetches", "fetchSchedule 4", calls.get(1));
    }

    @Test
    public void stopCancelsEverything() {
        handleAll(ScheduleEvent.init());
        handleAll(ScheduleEvent.start());
        calls.clear();
        handleAll(ScheduleEvent.stop());
        // Stop cancels the timer, then the alarms, then the pending schedule requests, and records
        // nothing else.
        assertEquals(List.of("cancel", "cancelAlarms", "cancelScheduleRequests"), calls);
        // STOPPED is the top state itself, not a region under STARTED.
        assertEquals(ScheduleStateName.STOPPED, state.getStateTree().topName());
    }
}
