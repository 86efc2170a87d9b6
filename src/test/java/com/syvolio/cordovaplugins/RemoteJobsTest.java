/*
 * Runs Cordova plugin actions through an ExampleHost and checks the text each callback leaves in
 * host.results. The remote tests first make the same device's player play and listen, then open a
 * remote on it and send commands. Each command is confirmed by the state change the player reports
 * back, not by the command's own callback. JUnit makes a new instance for each test, so every test
 * gets its own started host, and closes it afterwards.
 */
package com.syvolio.cordovaplugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The remote's jobs through CCMPlayerPlugin: the remote drives the player of its own device over
 * the device's queue on the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteJobsTest {
    /**
     * Field initialisers run once per test instance, so no host is shared between tests.
     */
    private final ExampleHost host = new ExampleHost().start();

    @After
    public void close() {
        // @After runs whether the test passed or failed, so the host is released either way.
        host.close();
    }

    @Test
    public void remoteCommandsReachTheDeviceQueue() {
        // The player has to be playing and listening on device-remote before startRemote, so that
        // later commands reach a running player.
        host.exec("initPlayerAndRemote", "[\"http://127.0.0.1:18080\"]");
        host.exec("startSession", "[\"customer-1\", \"user-1\", \"device-remote\", \"main\", \"token-remote\"]");
        host.exec("play", "[]");
        assertTrue(host.runUntil("mediaPlaying: OK", 60000));
        host.awaitListening("device-remote");

        host.exec("startRemote", "[\"device-remote\", \"token-remote\"]");
        assertTrue(host.runUntil("remoteReady: OK", 30000));

        // A refused value answers its callback with an error, and the next action still runs.
        host.exec("remoteSetVolume", "[1.5]");
        assertTrue(host.results.contains("remoteSetVolume: Error \"Volume level must be a value between 0.0 and 1.0, inclusive.\""));
        host.exec("remoteSetVolume", "[0.5]");
        host.runFor(1000);
        assertTrue(host.runUntil("volumeChanged: OK 0.5", 30000));
        // The adjustment is relative: the 0.5 set above minus 0.25 leaves the 0.25 that the next
        // volume notice must report.
        host.exec("remoteAdjustVolume", "[-0.25]");
        assertTrue(host.runUntil("volumeChanged: OK 0.25", 30000));
        host.exec("remotePause", "[]");
        assertTrue(host.runUntil("paused: OK true", 30000));
        host.exec("remoteUnpause", "[]");
        assertTrue(host.runUntil("paused: OK false", 30000));
        // These counts are taken before skipping, so each wait below needs one more, then two
        // more, occurrences than the first play already left.
        final int requested = host.count("mediaPlayRequested: OK");
        final int playing = host.count("mediaPlaying: OK");
        host.exec("remoteSkip", "[]");
        assertTrue(host.runUntil("mediaPlayRequested: OK", requested + 1, 30000));
        assertTrue(host.runUntil("mediaPlaying: OK", playing + 1, 30000));
        // For the no-limit skip only a fresh play request is awaited, not a new playing notice.
        host.exec("remoteSkipNolimit", "[]");
        assertTrue(host.runUntil("mediaPlayRequested: OK", requested + 2, 30000));

        host.exec("stopRemote", "[]");
        assertTrue(host.runUntil("remoteNotReady: OK", 10000));
    }

    @Test
    public void aRemoteIsAddedToAPlayerMadeBeforeIt() {
        // initPlayerAndRemote after initPlayer must keep the same static player object; assertSame
        // checks identity, not equality.
        host.exec("initPlayer", "[\"http://127.0.0.1:18080\"]");
        final Object player = ExampleHost.staticField("player");
        host.exec("initPlayerAndRemote", "[\"http://127.0.0.1:18080\"]");
        assertSame(player, ExampleHost.staticField("player"));
        host.exec("startRemote", "[\"device-remote\", \"token-remote\"]");
        assertTrue(host.runUntil("remoteReady: OK", 30000));
    }

    @Test
    public void valuesOutOfRangeAreRefused() {
        host.exec("initPlayerAndRemote", "[\"http://127.0.0.1:18080\"]");
        // -0.1 is under the set range, and 1.01 and -2 are outside the adjust range, so each call
        // answers with an error: one for set, two for adjust.
        for (final String[] call : new String[][] { { "remoteSetVolume", "[-0.1]" }, { "remoteAdjustVolume", "[1.01]" },
                { "remoteAdjustVolume", "[-2]" } }) {
            host.exec(call[0], call[1]);
        }
        assertEquals(1, host.count("remoteSetVolume: Error"));
        assertEquals(2, host.count("remoteAdjustVolume: Error"));
        // Too few arguments: the JSONException answers as Cordova's JSON_EXCEPTION.
        host.exec("startSession", "[\"customer-1\", \"user-1\", \"device-remote\", \"main\"]");
        assertEquals(1, host.count("startSession: JSON error"));
        // No refused call may have changed the volume.
        assertEquals(0, host.count("volumeChanged: OK"));
    }
}
