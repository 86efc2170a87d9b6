package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the product's API server, answering from its data file (read again on every
 * request, so a tester changes its answers by editing it): accounts by token, each with a status,
 * a stream, its devices and, if set, how many seconds its next-media answers wait (delaySeconds);
 * streams with their rotation of media and their message schedule; and the media catalogue,
 * served as generated PCM WAV tones.
 */
public class ApiServer {
    private final File dataFile;
    private final String sqsBase;
    private final HttpServer server;
    private final String base;
    private final Map<String, Integer> rotationPositions = new ConcurrentHashMap<>();

    public ApiServer(final File dataFile, final int port, final String sqsBase) throws IOException {
        this.dataFile = dataFile;
        this.sqsBase = sqsBase;
        this.base = "http://127.0.0.1:" + port;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (final Exception e) {
                e.printStackTrace();
                send(exchange, 500, "application/json", new JSONObject().put("error", String.valueOf(e)).toString().getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    public void start() {
        server.start();
    }

    private void handle(final HttpExchange exchange) throws IOException {
        final JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        final String path = exchange.getRequestURI().getPath();
        final Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        if (path.startsWith("/files/") && path.endsWith(".wav")) {
            final JSONObject media = data.getJSONObject("media").optJSONObject(path.substring(7, path.length() - 4));
            if (media == null) {
                send(exchange, 404, "text/plain", "No such media".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "audio/wav", wav(media.getInt("seconds"), media.getInt("hz")));
            }
            return;
        }
        final String token = query.get("token");
        final JSONObject account = token == null ? null : data.getJSONObject("accounts").optJSONObject(token);
        if (account == null) {
            sendJson(exchange, 403, new JSONObject().put("error", "forbidden").put("error_message", "Unknown token"));
        } else if ("/media/next".equals(path) || "/cloudbox/nextMedia".equals(path)) {
            sendJson(exchange, 200, nextMedia(data, token, account));
        } else if ("/streams/messageScheduleEvents".equals(path)) {
            final String streamId = query.containsKey("streamid") && data.getJSONObject("streams").has(query.get("streamid"))
                    ? query.get("streamid") : account.getString("stream");
            sendJson(exchange, 200, new JSONObject().put("schedule", schedule(data, streamId)));
        } else if ("/streams/requestScheduleUpdates".equals(path) && "POST".equals(exchange.getRequestMethod())) {
            final String deviceId = query.get("deviceid");
            final JSONArray devices = account.getJSONArray("devices");
            if (!devices.toList().contains(deviceId)) {
                sendJson(exchange, 403, new JSONObject().put("error", "forbidden").put("error_message", "Unknown device"));
            } else {
                sendJson(exchange, 200, new JSONObject()
                        .put("identityPoolId", "us-east-1:00000000-0000-0000-0000-000000000000")
                        .put("QueueUrl", createQueue(deviceId.replaceAll("[^-_0-9A-Za-z]", "_")))
                        .put("region", "us-east-1"));
            }
        } else {
            sendJson(exchange, 404, new JSONObject().put("error", "notfound").put("error_message", path));
        }
    }

    private JSONObject nextMedia(final JSONObject data, final String token, final JSONObject account) {
        try {
            Thread.sleep(1000L * account.optInt("delaySeconds"));
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        final String status = account.getString("status");
        if ("expired".equals(status)) {
            return new JSONObject().put("error", "expired").put("error_message", "The subscription has expired.");
        }
        if ("inactive".equals(status)) {
            return new JSONObject().put("code", "InActivePlayer").put("message_text", "This player is inactive.");
        }
        final String streamId = account.getString("stream");
        final JSONArray rotation = data.getJSONObject("streams").getJSONObject(streamId).getJSONArray("rotation");
        if (rotation.isEmpty()) {
            return new JSONObject().put("error", "emptydaypart").put("error_message", "Nothing is scheduled for this daypart.");
        }
        final int position = rotationPositions.merge(token, 1, Integer::sum) - 1;
        final String mediaId = String.valueOf(rotation.getInt(position % rotation.length()));
        final JSONObject media = data.getJSONObject("media").getJSONObject(mediaId);
        final String uri = base + "/files/" + mediaId + ".wav";
        if ("message".equals(media.getString("type"))) {
            return new JSONObject().put("message", new JSONObject()
                    .put("messageid", Integer.parseInt(mediaId))
                    .put("message_name", media.getString("name"))
                    .put("uri", new JSONObject().put("mp3", uri)));
        }
        return new JSONObject()
                .put("song", new JSONObject()
                        .put("mediaid", Integer.parseInt(mediaId))
                        .put("name", media.getString("name"))
                        .put("duration", media.getInt("seconds"))
                        .put("daypart", "All day")
                        .put("mix", streamId)
                        .put("playlist", streamId)
                        .put("playlistid", 1)
                        .put("liked", 0)
                        .put("uri", new JSONObject().put("mp4", uri)))
                .put("artist", new JSONObject().put("name", media.optString("artist")))
                .put("album", new JSONObject().put("name", media.optString("album")).put("thumb_url", ""));
    }

    /**
     * The stream's schedule with each event's time made absolute: inSeconds after this request.
     */
    private Object schedule(final JSONObject data, final String streamId) {
        final JSONObject schedule = data.getJSONObject("streams").getJSONObject(streamId).optJSONObject("schedule");
        if (schedule == null) {
            return JSONObject.NULL;
        }
        final JSONArray events = new JSONArray();
        for (final Object item : schedule.getJSONArray("events")) {
            final JSONObject event = (JSONObject) item;
            final String mediaId = String.valueOf(event.getInt("media"));
            events.put(new JSONObject()
                    .put("itemid", event.getInt("itemid"))
                    .put("name", data.getJSONObject("media").getJSONObject(mediaId).getString("name"))
                    .put("playat", System.currentTimeMillis() + 1000L * event.getLong("inSeconds"))
                    .put("uri", base + "/files/" + mediaId + ".wav"));
        }
        return new JSONObject().put("scheduleid", schedule.getInt("scheduleid")).put("paged", schedule.optBoolean("paged")).put("events", events);
    }

    /**
     * Makes the queue on the queue server if it is missing, and returns its URL.
     */
    private String createQueue(final String name) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(sqsBase + "/?Action=CreateQueue&QueueName=" + name).openConnection();
        final String reply = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        final int start = reply.indexOf("<QueueUrl>") + "<QueueUrl>".length();
        return reply.substring(start, reply.indexOf("</QueueUrl>"));
    }

    /**
     * A mono 16-bit PCM WAV file of a sine tone.
     */
    static byte[] wav(final int seconds, final int hz) {
        final int rate = 22050;
        final int samples = rate * seconds;
        final ByteArrayOutputStream out = new ByteArrayOutputStream(44 + 2 * samples);
        writeAscii(out, "RIFF");
        writeInt(out, 36 + 2 * samples, 4);
        writeAscii(out, "WAVEfmt ");
        writeInt(out, 16, 4);
        writeInt(out, 1, 2);
        writeInt(out, 1, 2);
        writeInt(out, rate, 4);
        writeInt(out, 2 * rate, 4);
        writeInt(out, 2, 2);
        writeInt(out, 16, 2);
        writeAscii(out, "data");
        writeInt(out, 2 * samples, 4);
        for (int i = 0; i < samples; i++) {
            writeInt(out, (int) (8000 * Math.sin(2 * Math.PI * hz * i / rate)), 2);
        }
        return out.toByteArray();
    }

    private static void writeAscii(final ByteArrayOutputStream out, final String text) {
        out.writeBytes(text.getBytes(StandardCharsets.US_ASCII));
    }

    private static void writeInt(final ByteArrayOutputStream out, final int value, final int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write(value >> (8 * i));
        }
    }

    private static Map<String, String> query(final String rawQuery) {
        final Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (final String pair : rawQuery.split("&")) {
                final int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static void sendJson(final HttpExchange exchange, final int status, final JSONObject body) throws IOException {
        send(exchange, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(final HttpExchange exchange, final int status, final String contentType, final byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
