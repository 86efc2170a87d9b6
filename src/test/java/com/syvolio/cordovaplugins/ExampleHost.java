package com.syvolio.cordovaplugins;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The example host: does Cordova's part for CCMPlayerPlugin under Robolectric and no more. It
 * registers every event callback, runs the actions of the file named by -Dhost.script (a line
 * holds an action and its JSON argument array, or "wait SECONDS"), keeps the main looper running
 * meanwhile and prints each callback's result as it comes. The tests drive the plugin through it.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    static final String[] EVENTS = { "expired", "forbidden", "inactivePlayer", "mediaPlayRequested", "mediaPlaying",
            "networkError", "paused", "silence", "volumeChanged", "waitingOnQueueChanges", "remoteReady", "remoteNotReady" };

    /** Every result the plugin sent, as "action: status message", in order. */
    final List<String> results = Collections.synchronizedList(new ArrayList<String>());
    private final CCMPlayerPlugin plugin = new CCMPlayerPlugin();
    private boolean print;

    ExampleHost start() {
        awaitStandIns();
        if (Boolean.getBoolean("host.log")) {
            ShadowLog.stream = System.out;
        }
        final Context application = RuntimeEnvironment.getApplication();
        final AppCompatActivity activity = new AppCompatActivity() {
            @Override
            public Context getApplicationContext() {
                return application;
            }
        };
        plugin.privateInitialize("CCMPlayerPlugin", new CordovaInterfaceImpl(activity), null, new CordovaPreferences());
        for (final String event : EVENTS) {
            exec(event, "[]");
        }
        return this;
    }

    /**
     * Runs one action as the web layer would. An action execute does not handle, and what it
     * throws, answer the action's callback as Cordova's plugin manager does: INVALID_ACTION, a
     * JSONException as JSON_EXCEPTION, any other as an error.
     */
    void exec(final String action, final String args) {
        final CallbackContext callback = new CallbackContext(action, null) {
            @Override
            public void sendPluginResult(final PluginResult result) {
                final String line = action + ": " + PluginResult.StatusMessages[result.getStatus()] + " " + result.getMessage();
                results.add(line);
                if (print) {
                    System.out.println(line);
                }
            }
        };
        try {
            if (!plugin.execute(action, new JSONArray(args), callback)) {
                callback.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
            }
        } catch (final JSONException e) {
            callback.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        } catch (final Exception e) {
            callback.error(e.getMessage());
        }
    }

    /** Lets time pass for the main looper and the servers, in 100 ms steps. */
    void runFor(final long millis) {
        for (long passed = 0; passed < millis; passed += 100) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            sleep(40);
        }
    }

    /** Runs until a result starting with the given text has come, or the time is up. */
    boolean runUntil(final String resultStart, final long millis) {
        return runUntil(resultStart, 1, millis);
    }

    /** Runs until that many results start with the given text, or the time is up. */
    boolean runUntil(final String resultStart, final int times, final long millis) {
        for (long passed = 0; passed < millis; passed += 100) {
            if (count(resultStart) >= times) {
                return true;
            }
            runFor(100);
        }
        return false;
    }

    int count(final String resultStart) {
        int n = 0;
        synchronized (results) {
            for (final String result : results) {
                n += result.startsWith(resultStart) ? 1 : 0;
            }
        }
        return n;
    }

    /** Stops the shared player and remote and forgets them, so that the next host starts anew. */
    void close() {
        if (staticField("player") != null) {
            exec("stop", "[]");
            exec("stopSession", "[]");
        }
        if (staticField("remote") != null) {
            exec("stopRemote", "[]");
        }
        runFor(500);
        for (final Field field : CCMPlayerPlugin.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                field.setAccessible(true);
                try {
                    field.set(null, null);
                } catch (final IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** The stand-ins start beside the build; waits until their ports answer. */
    public static void awaitStandIns() {
        for (final int port : new int[] { 9324, 18080, 18443 }) {
            for (int tries = 0;; tries++) {
                try (Socket socket = new Socket("127.0.0.1", port)) {
                    break;
                } catch (final IOException e) {
                    if (tries > 600) {
                        throw new IllegalStateException("No stand-in on port " + port);
                    }
                    sleep(100);
                }
            }
        }
    }

    /** Sends a message to a queue on the queue stand-in, as a tester would. */
    static String sendToQueue(final String queue, final String body) {
        return queueCall(queue, "Action=SendMessage&MessageBody=" + URLEncoder.encode(body, StandardCharsets.UTF_8));
    }

    /**
     * Runs until the device listens on its queue: a harmless "mark log" is sent until the queue
     * exists, and is taken off it, or purged, when the device starts listening.
     */
    void awaitListening(final String queue) {
        for (int tries = 0;; tries++) {
            try {
                sendToQueue(queue, "mark log");
                break;
            } catch (final IllegalStateException e) {
                if (tries > 300) {
                    throw e;
                }
                runFor(100);
                sleep(100);
            }
        }
        awaitTaken(queue);
    }

    /** Sends a message to the device's queue and runs until the device has taken it off. */
    void deliver(final String queue, final String body) {
        sendToQueue(queue, body);
        awaitTaken(queue);
    }

    private void awaitTaken(final String queue) {
        for (int tries = 0; tries < 300; tries++) {
            final String attributes = queueCall(queue, "Action=GetQueueAttributes&AttributeName.1=All");
            if (attributes.matches("(?s).*<Name>ApproximateNumberOfMessages</Name>\\s*<Value>0</Value>.*")
                    && attributes.matches("(?s).*<Name>ApproximateNumberOfMessagesNotVisible</Name>\\s*<Value>0</Value>.*")) {
                runFor(300);
                return;
            }
            runFor(100);
            sleep(100);
        }
        throw new IllegalStateException("The device did not take its messages off " + queue);
    }

    /** One call of the queue stand-in's query API; returns its XML answer. */
    static String queueCall(final String queue, final String form) {
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:9324/000000000000/" + queue).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
            return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (final IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object staticField(final String name) {
        try {
            final Field field = CCMPlayerPlugin.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (final ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sleep(final long millis) {
        try {
            Thread.sleep(millis);
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Test
    public void run() throws IOException {
        print = true;
        start();
        for (final String line : Files.readAllLines(Paths.get(System.getProperty("host.script")))) {
            final String text = line.trim();
            if (text.isEmpty() || text.startsWith("#")) {
                continue;
            }
            System.out.println("> " + text);
            final String[] parts = text.split("\\s+", 2);
            if ("wait".equals(parts[0])) {
                runFor((long) (1000 * Double.parseDouble(parts[1])));
            } else {
                exec(parts[0], parts.length > 1 ? parts[1] : "[]");
            }
        }
        close();
    }
}
