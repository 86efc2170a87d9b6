/*
 * Round-trips every remote command: RemoteAction writes it through RemoteState's network, the
 * recording sendCommand keeps the text, and RemoteCommands.parseEvent turns the last text back
 * into a CommandEvent. The event's name and numbers are then compared with what was sent. A final
 * test checks the kinds of text that parseEvent refuses.
 */
package com.syvolio.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.syvolio.client.Bus;
import com.syvolio.client.ITimer;
import com.syvolio.player.system.CommandEvent;
import com.syvolio.player.system.CommandEventName;
import com.syvolio.player.system.RemoteCommands;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

/**
 * The command text RemoteAction sends is what RemoteCommands.parseEvent reads on the device.
 */
public class RemoteCommandTextTest {
    private final List<String> sent = new ArrayList<>();
    /**
     * Only sendCommand is recorded; the cast selects the constructor that takes an ITimer, and the
     * null passed there shows these actions never call the timer.
     */
    private final RemoteState state = new RemoteState(new IRemoteNetwork() {
        @Override
        public void start(final Bus bus, final String deviceId, final String token, final String commandQueueId) {}
        @Override
        public void stop() {}
        @Override
        public void sendCommand(final String command) {
            sent.add(command);
        }
        @Override
        public void connectCommandQueue(final Bus bus, final int requestId) {}
        @Override
        public void finishConnectCommandQueue(final Bus bus, final String identityPoolId, final String queueUrl, final String region) {}
    }, (ITimer) null);
    private final RemoteAction action = new RemoteAction(null);

    private CommandEvent parsedLast() {
        // Only the most recent command is parsed, so each assertion checks the action just before
        // it.
        return RemoteCommands.parseEvent(sent.get(sent.size() - 1));
    }

    @Test
    public void everyRemoteCommandParsesToItsEvent() {
        action.setVolume(state, null, RemoteEvent.set_volume(0.5));
        assertEquals(CommandEventName.set_volume, parsedLast().getName());
        assertEquals(0.5f, parsedLast().getVolume(), 0f);
        // The range ends 1.0 and 0 must come back exactly; a delta of 0 allows no rounding.
        action.setVolume(state, null, RemoteEvent.set_volume(1.0));
        assertEquals(1.0f, parsedLast().getVolume(), 0f);
        action.setVolume(state, null, RemoteEvent.set_volume(0));
        assertEquals(0f, parsedLast().getVolume(), 0f);
        // A negative increment keeps its sign through text and back.
        action.adjustVolume(state, null, RemoteEvent.adjust_volume(-0.25));
        assertEquals(CommandEventName.adjust_volume, parsedLast().getName());
        assertEquals(-0.25f, parsedLast().getVolumeIncrement(), 0f);
        action.adjustVolume(state, null, RemoteEvent.adjust_volume(1));
        assertEquals(1f, parsedLast().getVolumeIncrement(), 0f);
        action.skip(state, null, RemoteEvent.skip());
        assertEquals(CommandEventName.skip, parsedLast().getName());
        action.skipNoLimit(state, null, RemoteEvent.skip_no_limit());
        assertEquals(CommandEventName.skip_no_limit, parsedLast().getName());
        action.pause(state, null, RemoteEvent.pause());
        assertEquals(CommandEventName.pause, parsedLast().getName());
        action.unpause(state, null, RemoteEvent.unpause());
        assertEquals(CommandEventName.unpause, parsedLast().getName());
    }

    @Test
    public void volumeTextKeepsItsDecimalPointInAnyLocale() {
        final Locale locale = Locale.getDefault();
        // The German default locale writes decimals with a comma, so 0.25 only survives if the
        // command text does not follow the default locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            action.setVolume(state, null, RemoteEvent.set_volume(0.25));
            assertEquals(0.25f, parsedLast().getVolume(), 0f);
            action.adjustVolume(state, null, RemoteEvent.adjust_volume(-0.5));
            assertEquals(-0.5f, parsedLast().getVolumeIncrement(), 0f);
        } finally {
            // Restores the previous default so later tests in the same JVM do not run under German
            // formatting.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void textOutsideTheCommandsParsesToNothing() {
        // 1.5 is above the volume range, -1.1 is below the increment range, crash needs a number,
        // and skipp is not accepted as skip.
        assertNull(RemoteCommands.parseEvent("set volume = 1.5"));
        assertNull(RemoteCommands.parseEvent("adjust volume -1.1"));
        assertNull(RemoteCommands.parseEvent("crash abc"));
        assertNull(RemoteCommands.parseEvent("skipp"));
        // A numeric crash token with a trailing newline parses, and hard restart keeps its token
        // as text.
        assertEquals(CommandEventName.dev_crash_request, RemoteCommands.parseEvent("crash 31337\n").getName());
        assertEquals("31337", RemoteCommands.parseEvent("hard restart 31337").getDevHardRestartToken());
    }
}
