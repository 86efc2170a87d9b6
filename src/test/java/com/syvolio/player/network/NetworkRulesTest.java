/*
 * Checks how the network layer turns inputs into events, with no server involved. answer() builds
 * a Network, takes its API listener for request 5, feeds it a status and body, and returns the
 * last event fired on a capturing bus. Other tests parse schedule JSON through ScheduleResponse
 * and pass queue message text to NetworkSQS.handleMessage, then read the fired events in order.
 */
package com.syvolio.player.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syvolio.client.Bus;
import com.syvolio.client.Event;
import com.syvolio.client.EventSource;
import com.syvolio.client.api.IApiNetworkListener;
import com.syvolio.client.logging.Development;
import com.syvolio.client.logging.QuietLogWriter;
import com.syvolio.player.PrintableSession;
import com.syvolio.player.content.MediaQueueEvent;
import com.syvolio.player.content.MediaQueueEventName;
import com.syvolio.player.content.NoopCache;
import com.syvolio.player.content.Schedule;
import com.syvolio.player.content.ScheduleEvent;
import com.syvolio.player.content.ScheduleEventName;
import com.syvolio.player.system.CommandEvent;
import com.syvolio.player.system.CommandEventName;
import com.syvolio.player.system.InformationalEvent;
import com.syvolio.player.system.InformationalEventName;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules the network layer decides: which API answer becomes which event, how a schedule is
 * read, and what a message on the device's queue stands for.
 */
public class NetworkRulesTest {
    /**
     * Every fired event, in order; answer() clears it, while the queue test relies on it
     * accumulating.
     */
    private final List<Event<?>> fired = new ArrayList<>();
    private final Bus bus = new Bus() {
        @Override
        public void handleEvent(final Event<?> event, final EventSource source) {
            fired.add(event);
        }
    };

    @Before
    public void quietLog() {
        Development.setPlatformWriter(new QuietLogWriter());
    }

    private Event<?> answer(final int status, final String body) {
        fired.clear();
        final Network<String, byte[]> network = new Network<>(null, "http://api", "/media/next", false, new NoopCache<String>(), null, null);
        final IApiNetworkListener listener = network.createApiNetworkListener(bus, 5);
        listener.response(status, body);
        // The last event is taken because one answer can fire several: inactive-player fires an
        // informational event first.
        return fired.get(fired.size() - 1);
    }

    @Test
    public void eachNextMediaAnswerBecomesItsEvent() {
        // A song with an mp4 uri becomes a successful MediaNextResponse carrying request id 5.
        MediaQueueEvent<?> event = (MediaQueueEvent<?>) answer(200, "{\"song\": {\"mediaid\": 1, \"name\": \"A\", \"uri\": {\"mp4\": \"http://a\"}}}");
        assertEquals(MediaQueueEventName.uri_response, event.getName());
        assertTrue(event.getUriResponse() instanceof MediaNextResponse);
        assertTrue(event.getUriResponse().isSuccess());
        assertEquals(5, event.getUriResponse().getRequestId());

        // A message entry becomes a UriMessageResponse whose metadata type is message.
        event = (MediaQueueEvent<?>) answer(200, "{\"message\": {\"messageid\": 2, \"message_name\": \"M\", \"uri\": {\"mp3\": \"http://m\"}}}");
        assertTrue(event.getUriResponse() instanceof UriMessageResponse);
        assertEquals("message", ((IUriResponse) event.getUriResponse()).getMetadata().getType());

        // emptydaypart is reported as silence, not as a failed answer.
        event = (MediaQueueEvent<?>) answer(200, "{\"error\": \"emptydaypart\", \"error_message\": \"none\"}");
        assertEquals(MediaQueueEventName.silence_response, event.getName());

        // Expiry can arrive as an error field or as a code field; both give expired_response.
        event = (MediaQueueEvent<?>) answer(200, "{\"error\": \"expired\", \"error_message\": \"old\"}");
        assertEquals(MediaQueueEventName.expired_response, event.getName());
        event = (MediaQueueEvent<?>) answer(200, "{\"code\": \"ExpiredSubscription\"}");
        assertEquals(MediaQueueEventName.expired_response, event.getName());

        // InActivePlayer fires two events: inactive_player at index 0, then a media answer that
        // failed but is not forbidden.
        event = (MediaQueueEvent<?>) answer(200, "{\"code\": \"InActivePlayer\"}");
        assertEquals(InformationalEventName.inactive_player, ((InformationalEvent) fired.get(0)).getName());
        assertFalse(event.getUriResponse().isSuccess());
        assertFalse(event.getUriResponse().isForbidden());
    }

    @Test
    public void failedAnswersAreFailuresAndOnly403IsForbidden() {
        // Status 403 gives a failure that is also forbidden.
        MediaQueueEvent<?> event = (MediaQueueEvent<?>) answer(403, "{}");
        assertFalse(event.getUriResponse().isSuccess());
        assertTrue(event.getUriResponse().isForbidden());
        // An unknown JSON shape, a 500 and a body that is not JSON all give a plain uri_response
        // failure that is not forbidden.
        for (final String[] answer : new String[][] { { "200", "{\"something\": 1}" }, { "500", "{}" }, { "200", "not json" } }) {
            event = (MediaQueueEvent<?>) answer(Integer.parseInt(answer[0]), answer[1]);
            assertEquals(MediaQueueEventName.uri_response, event.getName());
            assertFalse(event.getUriResponse().isSuccess());
            assertFalse(event.getUriResponse().isForbidden());
        }
    }

    @Test
    public void scheduleIsReadSortedOrAsNone() throws Exception {
        final Schedule schedule = new ScheduleResponse(new JSONObject("{\"schedule\": {\"scheduleid\": 7, \"paged\": true, \"events\": ["
                + "{\"itemid\": 2, \"name\": \"Late\", \"playat\": 2000, \"uri\": \"http://l\"},"
                + "{\"itemid\": 1, \"name\": \"Early\", \"playat\": 1000, \"uri\": \"http://e\"}]}}"), 3).getSchedule();
        // The events were given Late first, yet index 0 is Early at 1000, so the events come back
        // ordered by playat. Each event takes the schedule id 7, and its uri as its source.
        assertEquals(7, schedule.getScheduleId());
        assertTrue(schedule.isPaged());
        assertEquals("Early", schedule.getEvents().get(0).getTitle());
        assertEquals(1000, schedule.getEvents().get(0).getPlayAt());
        assertEquals(7, schedule.getEvents().get(1).getScheduleId());
        assertEquals("http://l", schedule.getEvents().get(1).getSource());
        // A null schedule reads as no schedule at all, not as an empty one.
        assertNull(new ScheduleResponse(new JSONObject("{\"schedule\": null}"), 3).getSchedule());
    }

    @Test
    public void queueMessagesBecomeScheduleNoticesOrCommands() {
        // A schedule update with an id carries that id as text.
        NetworkSQS.handleMessage(bus, new PrintableSession("test"), "schedule update 7");
        assertEquals(ScheduleEventName.update, ((ScheduleEvent) fired.get(0)).getName());
        assertEquals("7", ((ScheduleEvent) fired.get(0)).getScheduleChanged());
        // Without an id the notice carries null.
        NetworkSQS.handleMessage(bus, new PrintableSession("test"), "schedule update");
        assertNull(((ScheduleEvent) fired.get(1)).getScheduleChanged());
        // A trailing newline does not stop the text from parsing as set_volume.
        NetworkSQS.handleMessage(bus, new PrintableSession("test"), "set volume = 0.500\n");
        assertEquals(CommandEventName.set_volume, ((CommandEvent) fired.get(2)).getName());
        // Unrecognised text fires nothing, so the count stays at three.
        NetworkSQS.handleMessage(bus, new PrintableSession("test"), "turn it up");
        assertEquals(3, fired.size());
    }
}
