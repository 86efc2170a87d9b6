/*
 * Turns a line of remote command text into a CommandEvent, or null when the text is not a known
 * command. Each command has a precompiled regular expression that must match the whole trimmed
 * string. parseEvent tries these expressions in a fixed order and builds the event from the
 * captured groups, converting numbers and words such as on or off into typed values. Parse
 * failures are logged and returned as null rather than thrown. main prints the results for sample
 * inputs, including malformed ones such as "debu" that yield null.
 */
package com.syvolio.player.system;

import com.syvolio.client.logging.Development;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RemoteCommands {

    private static final String TAG = "RemoteCommands";
    
    private static final Pattern DEBUG = Pattern.compile("debug");
    private static final Pattern DEBUG_LOG = Pattern.compile("log");
    private static final Pattern DEBUG_SAVED_LOG = Pattern.compile("saved log");
    private static final Pattern DEBUG_DEV_LOG = Pattern.compile("dev log");
    /**
     * The label is 0 to 20 letters, digits, dashes or underscores. Because of \s*, "mark log"
     * alone matches with an empty label, and "mark logA1" also matches, giving the label A1.
     */
    private static final Pattern DEBUG_MARK_LOG = Pattern.compile("mark log\\s*([-_0-9A-Za-z]{0,20})");
    private static final Pattern DEV_STATE_SNAPSHOT = Pattern.compile("state snapshot");
    /**
     * Matches text such as "set log to disk = on". parseEvent maps on, true and yes to true, and
     * off, false and no to false.
     */
    private static final Pattern DEV_LOG_TO_DISK = assignment("log to disk", "(on|off|true|false|yes|no)");
    private static final Pattern DEV_DELETE_DEV_LOGS_ON_DISK = Pattern.compile("delete dev logs on disk");
    /**
     * Group 1 is "uncaught" or absent, and group 2 is up to 20 digits kept as a string. For
     * example, "crash uncaught 42" gives the digits 42 and uncaught set to true.
     */
    private static final Pattern DEV_CRASH_REQUEST = Pattern.compile("crash (?:(uncaught) )?([0-9]{1,20})");
    /**
     * The length is full, normal, 0, or 1 to 9999 without leading zeros. So "00", "01" and "99990"
     * are rejected.
     */
    private static final Pattern DEV_SONG_LENGTH = assignment("song length", "(full|normal|0|[1-9][0-9]{0,3})");
    private static final Pattern DEV_PLAYBACK_SPEED = assignment("playback speed", "(full|normal|0.[1-9][0-9]{0,3}|[1-9]{1,3}(?:.[0-9]{0,4})?)");
    /**
     * The target group is empty, "next media" or "media". Numbers may contain commas, as in
     * latency=5,000, and calls must start with a nonzero digit.
     */
    private static final Pattern DEV_ALTER_NETWORK = Pattern.compile("alter network (|next media|media) ?fail\\s*=\\s*(true|false|yes|no) latency\\s*=\\s*(0|[1-9][0-9,]*) calls\\s*=\\s*([1-9][0-9,]*)");
    private static final Pattern DEV_UNALTER_NETWORK = Pattern.compile("unalter network ?(|next media|media)");
    /**
     * The status is three digits from 100 to 599, and the body takes the rest of the line
     * verbatim, such as a JSON object.
     */
    private static final Pattern DEV_ALTER_NETWORK_RESPONSE = Pattern.compile("alter network next media response status\\s*=\\s*([1-5][0-9][0-9]) calls\\s*=\\s*([1-9][0-9,]*) body\\s*=\\s*(.*)");
    private static final Pattern DEV_UNALTER_NETWORK_RESPONSE = Pattern.compile("unalter network next media response");
    private static final Pattern DEV_RESTART = Pattern.compile("restart");
    private static final Pattern DEV_HARD_RESTART = Pattern.compile("hard restart ([0-9]{1,20})");

    /**
     * The volume stays in the range 0 to 1. Accepted forms are off, full, 0, 0 followed by up to
     * three decimals, 1, 1.0, 1.00 and 1.000; "1.1" does not match.
     */
    private static final Pattern SET_VOLUME = assignment("volume", "(off|full|0|0[.][0-9]{1,3}|1|1[.]00?0?)");
    /**
     * A signed delta whose magnitude is between 0 and 1, in the same forms as SET_VOLUME, such as
     * -0.1 or 1.0. "-1.1" and "1.000001" do not match.
     */
    private static final Pattern ADJUST_VOLUME = Pattern.compile("adjust volume (-?(?:0[.][0-9]{1,3}|1|1[.]00?0?))");
    private static final Pattern PLAY = Pattern.compile("play");
    private static final Pattern PAUSE = Pattern.compile("pause");
    private static final Pattern UNPAUSE = Pattern.compile("unpause");
    private static final Pattern TOGGLE_PAUSE = Pattern.compile("toggle pause");
    private static final Pattern SKIP = Pattern.compile("skip");
    private static final Pattern SKIP_NO_LIMIT = Pattern.compile("skip no limit");
    private static final Pattern STOP = Pattern.compile("stop");

    
    /**
     * Builds "set <field> = <value>" with optional whitespace around the equals sign, so "set song
     * length=full" and "set song length = full" both match. The value must bring its own capturing
     * group, which becomes group 1.
     */
    private static Pattern assignment(final String field, final String value) {
        return Pattern.compile("set " + field + "\\s*=\\s*" + value);
    }

    /**
     * Returns the event for the first pattern that matches. Because matches() needs the whole
     * string, pairs such as skip and skip no limit, or pause and unpause, never match the same
     * text.
     */
    public static CommandEvent parseEvent(final String commandText) {
        try {
            final String text = commandText.trim(); // trim() strips \n from the end (= ENTER)

            if (DEBUG.matcher(text).matches()) {
                return CommandEvent.dump();
            }
            if (DEBUG_LOG.matcher(text).matches()) {
                return CommandEvent.dump_log();
            }
            if (DEBUG_SAVED_LOG.matcher(text).matches()) {
                return CommandEvent.dump_saved_log();
            }
            if (DEBUG_DEV_LOG.matcher(text).matches()) {
                return CommandEvent.dump_dev_log();
            }
            {
                final Matcher matcher = DEBUG_MARK_LOG.matcher(text);
                if (matcher.matches()) {
                    return CommandEvent.dev_mark_log(matcher.group(1));
                }
            }
            if (DEV_STATE_SNAPSHOT.matcher(text).matches()) {
                return CommandEvent.dev_state_snapshot();
            }
            {
                final Matcher matcher = DEV_LOG_TO_DISK.matcher(text);
                if (matcher.matches()) {
                    final String value = matcher.group(1);
                    return CommandEvent.dev_log_to_disk("yes".equals(value) || "true".equals(value) || "on".equals(value));
                }
            }
            if (DEV_DELETE_DEV_LOGS_ON_DISK.matcher(text).matches()) {
                return CommandEvent.dev_delete_dev_logs_on_disk();
            }
            {
                final Matcher matcher = DEV_CRASH_REQUEST.matcher(text);
                if (matcher.matches()) {
                    // Group 1 is null when "uncaught" is absent, and equals() treats that as
                    // false.
                    return CommandEvent.dev_crash_request(matcher.group(2), "uncaught".equals(matcher.group(1)));
                }
            }
            {
                final Matcher matcher = DEV_SONG_LENGTH.matcher(text);
                if (matcher.matches()) {
                    final String length = matcher.group(1);
                    if ("full".equals(length) || "normal".equals(length)) {
                        return CommandEvent.dev_song_length_normal();
                    }
                    else {
                        // The regex caps this at four digits, so parseInt cannot overflow. For
                        // example, "set song length = 100" gives 100.
                        return CommandEvent.dev_song_length(Integer.parseInt(length));
                    }
                }
            }
            {
                final Matcher matcher = DEV_PLAYBACK_SPEED.matcher(text);
                if (matcher.matches()) {
                    final String length = matcher.group(1);
                    if ("full".equals(length) || "normal".equals(length)) {
                        return CommandEvent.dev_playback_speed_normal();
                    }
                    else {
                        // For example, "1.9" gives 1.9f. Plain "0" and "0.0" never reach this
                        // point, because the pattern requires a nonzero digit, so they yield null.
                        return CommandEvent.dev_playback_speed(Float.parseFloat(length));
                    }
                }
            }
            {
                final Matcher matcher = DEV_ALTER_NETWORK.matcher(text);
                if (matcher.matches()) {
                    final String withMedia = matcher.group(1);
                    final String fail = matcher.group(2);
                    final String latency = matcher.group(3);
                    final String calls = matcher.group(4);
                    // false and no both mean that no failure is injected.
                    final boolean shouldFail = "yes".equals(fail) || "true".equals(fail);
                    // Commas are only separators, so "5,000" becomes 5000. calls has no length
                    // cap, so a count beyond the int range makes parseInt throw
                    // NumberFormatException; the catch below handles it and the result is null.
                    final long latencyMillis = Long.parseLong(latency.replaceAll(",", ""));
                    final int failCalls = Integer.parseInt(calls.replaceAll(",", ""));
                    // These three branches cover every value that group 1 can hold.
                    if ("".equals(withMedia)) {
                        return CommandEvent.dev_alter_network(shouldFail, latencyMillis, failCalls);
                    }
                    else if ("next media".equals(withMedia)) {
                        return CommandEvent.dev_alter_network_next_media(shouldFail, latencyMillis, failCalls);
                    }
                    else if ("media".equals(withMedia)) {
                        return CommandEvent.dev_alter_network_media(shouldFail, latencyMillis, failCalls);
                    }
                }
            }
            {
                final Matcher matcher = DEV_UNALTER_NETWORK.matcher(text);
                if (matcher.matches()) {
                    final String withMedia = matcher.group(1);
                    if ("".equals(withMedia)) {
                        return CommandEvent.dev_unalter_network();
                    }
                    else if ("next media".equals(withMedia)) {
                        return CommandEvent.dev_unalter_network_next_media();
                    }
                    else if ("media".equals(withMedia)) {
                        return CommandEvent.dev_unalter_network_media();
                    }
                }
            }
            {
                final Matcher matcher = DEV_ALTER_NETWORK_RESPONSE.matcher(text);
                if (matcher.matches()) {
                    final String status = matcher.group(1);
                    final String calls = matcher.group(2);
                    final String body = matcher.group(3);
                    // The status needs no comma stripping, because the regex allows exactly three
                    // digits.
                    return CommandEvent.dev_alter_network_next_media_response(Integer.parseInt(status), body, Integer.parseInt(calls.replaceAll(",", "")));
                }
            }
            if (DEV_UNALTER_NETWORK_RESPONSE.matcher(text).matches()) {
                return CommandEvent.dev_unalter_network_next_media_response();
            }
            if (DEV_RESTART.matcher(text).matches()) {
                return CommandEvent.dev_restart();
            }
            {
                final Matcher matcher = DEV_HARD_RESTART.matcher(text);
                if (matcher.matches()) {
                    return CommandEvent.dev_hard_restart(matcher.group(1));
                }
            }
            {
                final Matcher matcher = SET_VOLUME.matcher(text);
                if (matcher.matches()) {
                    final String volumeString = matcher.group(1);
                    // full and off map to the ends of the range, and other text is parsed
                    // directly; for example, "0.25" gives 0.25f.
                    if ("full".equals(volumeString)) {
                        return CommandEvent.set_volume(1.0f);
                    }
                    else if ("off".equals(volumeString)) {
                        return CommandEvent.set_volume(0.0f);
                    }
                    else {
                        return CommandEvent.set_volume(Float.parseFloat(volumeString));
                    }
                }
            }
            {
                final Matcher matcher = ADJUST_VOLUME.matcher(text);
                if (matcher.matches()) {
                    // The sign is kept, so "adjust volume -0.1" yields -0.1f.
                    return CommandEvent.adjust_volume(Float.parseFloat(matcher.group(1)));
                }
            }
            if (PLAY.matcher(text).matches()) {
                return CommandEvent.play();
            }
            if (PAUSE.matcher(text).matches()) {
                return CommandEvent.pause();
            }
            if (UNPAUSE.matcher(text).matches()) {
                return CommandEvent.unpause();
            }
            if (TOGGLE_PAUSE.matcher(text).matches()) {
                return CommandEvent.toggle_pause();
            }
            if (SKIP.matcher(text).matches()) {
                return CommandEvent.skip();
            }
            if (SKIP_NO_LIMIT.matcher(text).matches()) {
                return CommandEvent.skip_no_limit();
            }
            if (STOP.matcher(text).matches()) {
                return CommandEvent.stop();
            }
        }
        catch (final Exception e) {
            // Any exception is logged and turned into a null result, including the
            // NullPointerException from trimming a null input.
            Development.log(TAG, "Error parsing remote command", e);
        }
        // Null means either that no pattern matched or that parsing failed; callers cannot tell
        // the two apart.
        return null;
    }
    
    /**
     * Prints the result for each sample. "debu", "set song length = 00", "set playback speed = 0"
     * and "adjust volume 1.1" print null. "set song length=full" shows that the spacing around the
     * equals sign is optional, and the trailing space in "unalter network media " is trimmed away.
     */
    public static void main(final String[] args) {
        System.out.println(RemoteCommands.parseEvent("debu"));
        System.out.println(RemoteCommands.parseEvent("debug"));
        System.out.println(RemoteCommands.parseEvent("set song length = full\n"));
        System.out.println(RemoteCommands.parseEvent("set song length=full\n"));
        System.out.println(RemoteCommands.parseEvent("set song length = 0"));
        System.out.println(RemoteCommands.parseEvent("set song length = 00"));
        System.out.println(RemoteCommands.parseEvent("set song length = 01"));
        System.out.println(RemoteCommands.parseEvent("set song length = 1"));
        System.out.println(RemoteCommands.parseEvent("set song length = 10"));
        System.out.println(RemoteCommands.parseEvent("set song length = 100"));
        System.out.println(RemoteCommands.parseEvent("set song length = 9999"));
        System.out.println(RemoteCommands.parseEvent("set song length = 99990"));
        System.out.println(RemoteCommands.parseEvent("set playback speed = 0"));
        System.out.println(RemoteCommands.parseEvent("set playback speed = 0.0"));
        System.out.println(RemoteCommands.parseEvent("set playback speed = 0.1"));
        System.out.println(RemoteCommands.parseEvent("set playback speed = 1"));
        System.out.println(RemoteCommands.parseEvent("set playback speed = 2"));
        System.out.println(RemoteCommands.parseEvent("set playback speed = 1.0"));
        System.out.println(RemoteCommands.parseEvent("set playback speed = 1.9"));
        System.out.println(RemoteCommands.parseEvent("set playback speed = 9999"));
        System.out.println(RemoteCommands.parseEvent("set playback speed = normal"));
        System.out.println(RemoteCommands.parseEvent("alter network media fail=yes latency=5,000 calls=10"));
        System.out.println(RemoteCommands.parseEvent("alter network next media fail=yes latency=5,000 calls=10"));
        System.out.println(RemoteCommands.parseEvent("alter network fail=yes latency=5,000 calls=10"));
        System.out.println(RemoteCommands.parseEvent("unalter network"));
        System.out.println(RemoteCommands.parseEvent("unalter network media "));
        System.out.println(RemoteCommands.parseEvent("unalter network next media"));
        System.out.println(RemoteCommands.parseEvent("adjust volume -1.1"));
        System.out.println(RemoteCommands.parseEvent("adjust volume -1"));
        System.out.println(RemoteCommands.parseEvent("adjust volume -1.0"));
        System.out.println(RemoteCommands.parseEvent("adjust volume 1.0"));
        System.out.println(RemoteCommands.parseEvent("adjust volume 1.000001"));
        System.out.println(RemoteCommands.parseEvent("adjust volume 1.1"));
        System.out.println(RemoteCommands.parseEvent("adjust volume 0.1"));
        System.out.println(RemoteCommands.parseEvent("adjust volume -0.1"));
        System.out.println(RemoteCommands.parseEvent("alter network next media response status=200 calls=10 body={\"error\":\"expired\",\"error_message\":\"expired\"}"));
        System.out.println(RemoteCommands.parseEvent("unalter network next media response"));
    }
}
