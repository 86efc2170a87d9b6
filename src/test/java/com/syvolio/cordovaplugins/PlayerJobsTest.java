package com.syvolio.cordovaplugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The player's jobs, run through CCMPlayerPlugin as the web layer calls it, against the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerJobsTest {
    private static final String API = "[\"http://127.0.0.1:18080\"]";
    private final ExampleHost host = new ExampleHost().start();

    @After
    public void close() {
        host.close();
    }

    private void startPlaying(final String device, final String stream, final String token) {
        host.exec("initPlayer", API);
        host.exec("startSession", "[\"customer-1\", \"user-1\", \"" + device + "\", \"" + stream + "\", \"" + token + "\"]");
        host.exec("play", "[]");
    }

    @Test
    public void playFetchesCachesAndPlaysTracksOneAfterAnother() {
        host.exec("initPlayer", API);
        final Object player = ExampleHost.staticField("player");
        startPlaying("device-1", "main", "token-good");
        assertSame("a second init is ignored", player, ExampleHost.staticField("player"));

        assertTrue(host.runUntil("mediaPlaying: OK", 20000));
        assertTrue(host.results.contains("waitingOnQueueChanges: OK true"));
        assertTrue(host.results.stream().anyMatch(r -> r.startsWith("mediaPlayRequested: OK {\"type\":\"song\",\"title\":\"First Light\"")));
        // The next track follows with a crossfade, without a skip.
        assertTrue(host.runUntil("mediaPlayRequested: OK {\"type\":\"song\",\"title\":\"Second Wind\"", 20000));

        host.exec("getFullVolume", "[]");
        host.exec("getDate", "[]");
        host.exec("echo", "[\"hello\"]");
        assertTrue(host.results.contains("getFullVolume: OK 1.0"));
        assertTrue(host.results.stream().anyMatch(r -> r.startsWith("getDate: OK \"")));
    }

    @Test
    public void remoteCommandsOnTheDeviceQueueReachThePlayer() {
        startPlaying("device-2", "main", "token-good");
        assertTrue(host.runUntil("mediaPlaying: OK", 20000));
        ExampleHost.sendToQueue("device-2", "set volume = 0.500");
        assertTrue(host.runUntil("volumeChanged: OK 0.5", 60000));
        ExampleHost.sendToQueue("device-2", "adjust volume -0.250");
        assertTrue(host.runUntil("volumeChanged: OK 0.25", 60000));
        ExampleHost.sendToQueue("device-2", "pause");
        assertTrue(host.runUntil("paused: OK true", 60000));
    }
}
