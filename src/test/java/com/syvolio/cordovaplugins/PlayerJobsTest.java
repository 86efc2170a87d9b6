/*
 * Drives CCMPlayerPlugin end to end through ExampleHost, as the web layer would, against the
 * servers on 127.0.0.1. Each test gets its own host, which starts when the test object is built
 * and closes after the test. Each test chooses a device, stream and token for startSession. It
 * then lets host time pass and asserts on the counted "action: status message" results. Every wait
 * is bounded in host time, so a missing event fails an assertion instead of hanging.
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
 * The player's jobs, run through CCMPlayerPlugin as the web layer calls it, against the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerJobsTest {
    private static final String API = "[\"http://127.0.0.1:18080\"]";
    /**
     * Started as a field so every event callback is registered before the test's first action.
     */
    private final ExampleHost host = new ExampleHost().start();

    @After
    public void close() {
        // Clears the plugin's static player and remote, which would otherwise carry over into the
        // next test.
        host.close();
    }

    /**
     * Init, session and play run at once; their events only arrive as the host runs the main
     * looper.
     */
    private void startPlaying(final String device, final String stream, final String token) {
        host.exec("initPlayer", API);
        host.exec("startSession", "[\"customer-1\", \"user-1\", \"" + device + "\", \"" + stream + "\", \"" + token + "\"]");
        host.exec("play", "[]");
    }

    /** Starts playing, then waits until the device listens on its queue. */
    private void startListening(final String device, final String stream, final String token) {
        startPlaying(device, stream, token);
        assertTrue(host.runUntil("mediaPlaying: OK", 60000));
        // Returns once the device's queue exists and the device has taken its first message off
        // it.
        host.awaitListening(device);
    }

    @Test
    public void playFetchesCachesAndPlaysTracksOneAfterAnother() {
        host.exec("initPlayer", API);
        final Object player = ExampleHost.staticField("player");
        startPlaying("device-1", "main", "token-good");
        // startPlaying sent initPlayer a second time, and the static player must still be the same
        // object.
        assertSame("a second init is ignored", player, ExampleHost.staticField("player"));

        assertTrue(host.runUntil("mediaPlaying: OK", 60000));
        assertTrue(host.results.contains("waitingOnQueueChanges: OK true"));
        // The first request's JSON must start with a type of song or message followed by a title.
        assertTrue(host.results.stream().anyMatch(r -> r.matches("mediaPlayRequested: OK \\{\"type\":\"(song|message)\",\"title\":.*")));
        // The next track follows with a crossfade, without a skip.
        assertTrue(host.runUntil("mediaPlayRequested: OK", 2, 20000));
        host.exec("getFullVolume", "[]");
        host.exec("getDate", "[]");
        host.exec("echo", "[\"hello\"]");
        assertTrue(host.results.contains("getFullVolume: OK 1.0"));
        // getDate answers with a JSON string, so its message starts with a quote.
        assertTrue(host.results.stream().anyMatch(r -> r.startsWith("getDate: OK \"")));
    }

    /**
     * Builds the start of a mediaPlayRequested result up to the title's closing quote, without the
     * closing brace, so callers match with startsWith.
     */
    private static String playRequested(final String type, final String title) {
        return "mediaPlayRequested: OK {\"type\":\"" + type + "\",\"title\":\"" + title + "\"";
    }

    @Test
    public void skipsAreLimitedToSixAnHourButSkipNoLimitIsNot() {
        startPlaying("device-1", "main", "token-good");
        assertTrue(host.runUntil("mediaPlaying: OK", 60000));
        // Six skips 1.5 s apart, each asked about first, use up the hour's allowance; the seventh
        // maySkip answers false.
        for (int i = 0; i < 6; i++) {
            host.exec("maySkip", "[]");
            host.exec("skip", "[]");
            host.runFor(1500);
        }
        host.exec("maySkip", "[]");
        assertEquals(6, host.count("maySkip: OK true"));
        assertEquals(1, host.count("maySkip: OK false"));
        // The rotation's message plays like a track.
        assertTrue(host.results.stream().anyMatch(r -> r.startsWith(playRequested("message", "Welcome to the store"))));
        assertTrue(host.results.stream().anyMatch(r -> r.startsWith(playRequested("song", "Third Rail"))));

        // A refused skip adds no request within 3 s, while skipNoLimit adds exactly one.
        final int requested = host.count("mediaPlayRequested: OK");
        host.exec("skip", "[]");
        host.runFor(3000);
        assertEquals("a seventh skip within the hour is refused", requested, host.count("mediaPlayRequested: OK"));
        host.exec("skipNoLimit", "[]");
        host.runFor(3000);
        assertEquals(requested + 1, host.count("mediaPlayRequested: OK"));
    }

    @Test
    public void pausedIsToldOnEachRealChange() {
        startPlaying("device-1", "main", "token-good");
        assertTrue(host.runUntil("mediaPlaying: OK", 60000));
        // Worked through: pause gives true, the repeated pause nothing, unpause false, then the
        // toggles true and false, so two of each.
        host.exec("pause", "[]");
        host.exec("pause", "[]");
        host.runFor(500);
        host.exec("unpause", "[]");
        host.runFor(500);
        host.exec("togglePause", "[]");
        host.runFor(500);
        host.exec("togglePause", "[]");
        host.runFor(500);
        assertEquals(2, host.count("paused: OK true"));
        assertEquals(2, host.count("paused: OK false"));
    }

    @Test
    public void stopEndsPlaybackAndRestartResumesIt() {
        startPlaying("device-1", "main", "token-good");
        assertTrue(host.runUntil("mediaPlaying: OK", 60000));
        host.exec("stop", "[]");
        // After 8 s to settle, a further 8 s must bring no new track requests.
        host.runFor(8000);
        final int playing = host.count("mediaPlaying: OK");
        final int requested = host.count("mediaPlayRequested: OK");
        host.runFor(8000);
        assertEquals(requested, host.count("mediaPlayRequested: OK"));
        host.exec("restart", "[]");
        host.runFor(8000);
        // restart brings playback back, shown by a new mediaPlaying.
        assertTrue(host.count("mediaPlaying: OK") > playing);
    }

    @Test
    public void unknownTokenIsForbidden() {
        startPlaying("device-1", "main", "token-unknown");
        assertTrue(host.runUntil("forbidden: OK", 20000));
        // No track is requested at all for a forbidden device.
        assertEquals(0, host.count("mediaPlayRequested: OK"));
    }

    @Test
    public void expiredSubscriptionPlaysLocalMedia() {
        startPlaying("device-expired", "main", "token-expired");
        assertTrue(host.runUntil("expired: OK", 20000));
        // After expired, the local-tone track from local media is requested and plays.
        assertTrue(host.runUntil(playRequested("song", "local-tone"), 20000));
        assertTrue(host.runUntil("mediaPlaying: OK", 60000));
    }

    @Test
    public void inactivePlayerIsTold() {
        startPlaying("device-inactive", "main", "token-inactive");
        assertTrue(host.runUntil("inactivePlayer: OK", 20000));
    }

    @Test
    public void emptyDaypartIsSilenceAndIsFetchedAgain() {
        startPlaying("device-silence", "quiet", "token-silence");
        // 16 s more must bring at least one more silence result, and no network error.
        assertTrue(host.runUntil("silence: OK", 20000));
        host.runFor(16000);
        assertTrue("fetched again after SILENCE_REFETCH_DELAY", host.count("silence: OK") >= 2);
        assertEquals(0, host.count("networkError: OK"));
    }

    @Test
    public void localMediaPlaysWithoutSession() {
        host.exec("initPlayer", API);
        host.exec("startSession", "[\"customer-1\", \"user-1\", \"device-1\", \"main\", \"token-good\"]");
        // The session is stopped before play, so play has only local media to use.
        host.exec("stopSession", "[]");
        host.exec("play", "[]");
        assertTrue(host.runUntil(playRequested("song", "local-tone"), 20000));
        assertTrue(host.runUntil("mediaPlaying: OK", 60000));
    }

    @Test
    public void localMediaPlaysWhenTheServerIsSlow() {
        startPlaying("device-slow", "main", "token-slow");
        assertTrue(host.runUntil(playRequested("song", "local-tone"), 30000));
        // local-tone came while served() was still 0, so playback did not wait for the slow
        // server.
        assertEquals("nothing came from the server yet", 0, served());
    }

    @Test
    public void aSlowAnswerIsAwaitedWithDoublingTimeouts() {
        // The API answers after 12 s: the tries time out after 5 s and 10 s, and the third, given
        // 20 s, gets the answer about 27 s after the first went out.
        final long start = System.nanoTime();
        startPlaying("device-patient", "main", "token-patient");
        // Up to 1500 rounds of 100 ms host time, ending at the first served track; the elapsed
        // seconds come from the wall clock, since the server's delay is real time.
        for (int i = 0; i < 1500 && served() == 0; i++) {
            host.runFor(100);
        }
        final long seconds = (System.nanoTime() - start) / 1_000_000_000L;
        assertEquals(1, served());
        assertTrue("answered after " + seconds + " s", seconds >= 22);
    }

    @Test
    public void failedFetchIsRetried() {
        startListening("device-1", "main", "token-good");
        // Paused so that tracks do not end on their own; only the two skips move playback on.
        host.exec("pause", "[]");
        host.deliver("device-1", "alter network next media fail=yes latency=0 calls=1");
        // The on-deck track plays, and the fetch after it fails: the second skip finds nothing
        // queued, so local media fills in until the retry after MEDIA_NEXT_RETRY_DELAY fetches
        // again and the stream's tracks come back.
        host.exec("skipNoLimit", "[]");
        host.runFor(1000);
        // Tracks served before the failing fetch; the retry must add exactly one.
        final int served = served();
        host.exec("skipNoLimit", "[]");
        assertTrue(host.runUntil(playRequested("song", "local-tone"), 5000));
        // Waits up to 200 rounds of 100 ms for the retry's track.
        for (int i = 0; i < 200 && served() == served; i++) {
            host.runFor(100);
        }
        assertEquals(served + 1, served());
        assertEquals(0, host.count("networkError: OK"));
    }

    /** Tracks requested from the API, not local media. */
    private int served() {
        // For example, 5 requests of which 2 were local-tone give 3.
        return host.count("mediaPlayRequested: OK") - host.count(playRequested("song", "local-tone"));
    }

    @Test
    public void remoteCommandsOnTheDeviceQueueReachThePlayer() {
        startListening("device-2", "main", "token-good");
        // Worked through: set to 0.5, then adjusted by -0.25, gives 0.25.
        host.deliver("device-2", "set volume = 0.500");
        assertTrue(host.results.contains("volumeChanged: OK 0.5"));
        host.deliver("device-2", "adjust volume -0.250");
        assertTrue(host.results.contains("volumeChanged: OK 0.25"));
        host.deliver("device-2", "pause");
        assertTrue(host.results.contains("paused: OK true"));
    }

    @Test
    public void scheduledMessageInterruptsTheMusicAndANoticeFetchesTheScheduleAgain() {
        startListening("device-schedule", "messages", "token-schedule");
        // The stream's rotation has songs only; the message comes from the schedule.
        final String message = playRequested("message", "We close in ten minutes");
        assertTrue(host.runUntil(message, 40000));
        // After the first message, 20 s pass after a notice naming schedule 8 with no second
        // message; only the notice for 7 brings it back.
        host.deliver("device-schedule", "schedule update 8");
        host.runFor(20000);
        assertEquals("a notice for another schedule changes nothing", 1, host.count(message));
        host.deliver("device-schedule", "schedule update 7");
        assertTrue(host.runUntil(message, 2, 40000));
    }

    @Test
    public void theNextSongFollowsTheOneResumedAfterAMessage() {
        startPlaying("device-resume", "resume", "token-resume");
        // Long Play is interrupted by the message, and once it resumes, the next song requested
        // must be Second Wind.
        assertTrue(host.runUntil(playRequested("song", "Long Play"), 60000));
        assertTrue(host.runUntil(playRequested("message", "Welcome to the store"), 20000));
        assertTrue(host.runUntil(playRequested("song", "Second Wind"), 40000));
    }

    @Test
    public void anItemTooShortForACrossfadeIsFollowed() {
        startPlaying("device-short", "short", "token-short");
        // The short message must still be followed by a song within 15 s.
        assertTrue(host.runUntil(playRequested("message", "Short notice"), 60000));
        assertTrue(host.runUntil(playRequested("song", "Second Wind"), 15000));
    }

    @Test
    public void debugCommandsReportToTheDebugQueueAndCrashNeedsTheDeviceId() {
        startListening("31337", "main", "token-device");
        // Emptied first so that only this test's reports are read.
        ExampleHost.queueCall("debugging", "Action=PurgeQueue");

        // A crash naming another device id sends no report within the wait.
        host.deliver("31337", "crash 4242");
        host.runFor(2000);
        assertEquals("", receiveDebugReport());
        host.deliver("31337", "debug");
        assertTrue(receiveDebugReport().contains("PlayerSystemBehavior"));
        host.deliver("31337", "crash 31337");
        assertTrue("the caught crash is reported with the log", receiveDebugReport().contains("Unexpected error in system"));

        // With the log kept on disk, the mark written next shows up in the log that dev log sends.
        host.deliver("31337", "set log to disk = on");
        host.deliver("31337", "mark log here");
        host.deliver("31337", "dev log");
        assertTrue("the log on disk has the mark", receiveDebugReport().contains("--- MARK here ---"));

        host.deliver("31337", "set volume = 0.400");
        assertTrue(host.runUntil("volumeChanged: OK 0.4", 10000));
        // Closing clears the plugin's statics, so the next host's initPlayer builds a new player,
        // which must read the saved 0.4.
        host.close();
        // The volume is saved in preferences and comes back with the next player.
        final ExampleHost next = new ExampleHost().start();
        next.exec("initPlayer", API);
        next.exec("getFullVolume", "[]");
        assertTrue(next.results.contains("getFullVolume: OK 0.4"));
    }

    /** The bodies on the debug queue, waiting a little for them. */
    private String receiveDebugReport() {
        // Polls up to 30 times, 200 ms of host time apart, stopping once any body has arrived; it
        // returns an empty string if none did.
        final StringBuilder bodies = new StringBuilder();
        for (int tries = 0; tries < 30 && bodies.length() == 0; tries++) {
            host.runFor(200);
            final String reply = ExampleHost.queueCall("debugging", "Action=ReceiveMessage&MaxNumberOfMessages=10&WaitTimeSeconds=0");
            // Non-greedy and dot-matches-newline, so each message body is taken whole and the
            // bodies are joined without separators.
            final java.util.regex.Matcher body = java.util.regex.Pattern.compile("(?s)<Body>(.*?)</Body>").matcher(reply);
            while (body.find()) {
                bodies.append(body.group(1));
            }
        }
        // Purged after reading so the next call sees only new reports.
        ExampleHost.queueCall("debugging", "Action=PurgeQueue");
        return bodies.toString();
    }
}
