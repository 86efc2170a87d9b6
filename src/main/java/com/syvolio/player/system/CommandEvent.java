/*
 * Describes one command sent to the player: a CommandEventName plus whatever arguments that
 * command carries. Instances come only from the static factories, one per CommandEventName
 * constant, each setting the name and filling only the payload fields its command uses, so the
 * other fields stay null, or false for devCrashUncaught. A consumer reads getName() first and then
 * only the getters that belong to that command. No setters exist, so an event never changes after
 * its factory returns, and equals and hashCode cover every field, so two events from the same
 * factory with equal arguments are equal.
 */
package com.syvolio.player.system;

import com.syvolio.client.Event;

public class CommandEvent implements Event<CommandEventName> {
    private final CommandEventName name;
    /**
     * Set only by dev_hard_restart.
     */
    private String devHardRestartToken;
    /**
     * Set only by dev_crash_request.
     */
    private String devCrashToken;
    /**
     * Primitive, so it is false for every command other than dev_crash_request and is never null.
     */
    private boolean devCrashUncaught;
    /**
     * Set only by dev_mark_log.
     */
    private String devLogMark;
    /**
     * Set only by dev_log_to_disk; boxed so other commands leave it null.
     */
    private Boolean devLogToDisk;
    /**
     * Set only by dev_song_length.
     */
    private Integer devSongLengthSeconds;
    /**
     * Set only by dev_playback_speed.
     */
    private Float devPlaybackSpeedFactor;
    /**
     * Filled by the three dev_alter_network factories together with latency and call count.
     */
    private Boolean devNetworkFail;
    private Long devNetworkLatency;
    /**
     * Filled by all four alter factories, including the response one.
     */
    private Integer devNetworkCallsAltered;
    /**
     * Set only by dev_alter_network_next_media_response, together with the body below.
     */
    private Integer devNetworkResponseStatus;
    private String devNetworkResponseBody;
    /**
     * Set only by set_volume.
     */
    private Float volume;
    /**
     * Set only by adjust_volume, kept apart from volume so the two commands never share a field.
     */
    private Float volumeIncrement;

    /**
     * Private so every instance gets its name from a factory; name is the one field set on every
     * event.
     */
    private CommandEvent(final CommandEventName name) {
        this.name = name;
    }

    public static CommandEvent dump() {
        return new CommandEvent(CommandEventName.dump);
    }

    public static CommandEvent dump_log() {
        return new CommandEvent(CommandEventName.dump_log);
    }

    public static CommandEvent dump_saved_log() {
        return new CommandEvent(CommandEventName.dump_saved_log);
    }

    public static CommandEvent dump_dev_log() {
        return new CommandEvent(CommandEventName.dump_dev_log);
    }

    /**
     * The argument becomes the log mark and is returned by getDevLogMark.
     */
    public static CommandEvent dev_mark_log(final String cmdEventStr) {
        final CommandEvent cmdEvent = new CommandEvent(CommandEventName.dev_mark_log);
        cmdEvent.devLogMark = cmdEventStr;
        return cmdEvent;
    }

    public static CommandEvent dev_state_snapshot() {
        return new CommandEvent(CommandEventName.dev_state_snapshot);
    }

    public static CommandEvent dev_log_to_disk(final boolean logToDisk) {
        final CommandEvent cmdEvent = new CommandEvent(CommandEventName.dev_log_to_disk);
        cmdEvent.devLogToDisk = logToDisk;
        return cmdEvent;
    }

    public static CommandEvent dev_delete_dev_logs_on_disk() {
        return new CommandEvent(CommandEventName.dev_delete_dev_logs_on_disk);
    }

    public static CommandEvent dev_crash() {
        return new CommandEvent(CommandEventName.dev_crash);
    }

    /**
     * Both arguments are stored; uncaught goes into the primitive field.
     */
    public static CommandEvent dev_crash_request(final String crashToken, final boolean uncaught) {
        final CommandEvent cmdEvent = new CommandEvent(CommandEventName.dev_crash_request);
        cmdEvent.devCrashToken = crashToken;
        cmdEvent.devCrashUncaught = uncaught;
        return cmdEvent;
    }

    public static CommandEvent dev_song_length(final int seconds) {
        final CommandEvent cmdEvent = new CommandEvent(CommandEventName.dev_song_length);
        cmdEvent.devSongLengthSeconds = seconds;
        return cmdEvent;
    }

    public static CommandEvent dev_song_length_normal() {
        return new CommandEvent(CommandEventName.dev_song_length_normal);
    }

    public static CommandEvent dev_playback_speed(final float factor) {
        final CommandEvent cmdEvent = new CommandEvent(CommandEventName.dev_playback_speed);
        cmdEvent.devPlaybackSpeedFactor = factor;
        return cmdEvent;
    }

    public static CommandEvent dev_playback_speed_normal() {
        return new CommandEvent(CommandEventName.dev_playback_speed_normal);
    }

    /**
     * The three network-alter factories fill the same three fields and differ only in name, so a
     * handler must branch on getName() to tell them apart.
     */
    public static CommandEvent dev_alter_network(final boolean fail, final long latency, final int calls) {
        final CommandEvent cmdEvent = new CommandEvent(CommandEventName.dev_alter_network);
        cmdEvent.devNetworkFail = fail;
        cmdEvent.devNetworkLatency = latency;
        cmdEvent.devNetworkCallsAltered = calls;
        return cmdEvent;
    }

    public static CommandEvent dev_alter_network_media(final boolean fail, final long latency, final int calls) {
        final CommandEvent cmdEvent = new CommandEvent(CommandEventName.dev_alter_network_media);
        cmdEvent.devNetworkFail = fail;
        cmdEvent.devNetworkLatency = latency;
        cmdEvent.devNetworkCallsAltered = calls;
        return cmdEvent;
    }

    public static CommandEvent dev_alter_network_next_media(final boolean fail, final long latency, final int calls) {
        final CommandEvent cmdEvent = new CommandEvent(CommandEventName.dev_alter_network_next_media);
        cmdEvent.devNetworkFail = fail;
        cmdEvent.devNetworkLatency = latency;
        cmdEvent.devNetworkCallsAltered = calls;
        return cmdEvent;
    }

    /**
     * Leaves devNetworkFail and devNetworkLatency null; only the call count is shared with the
     * other alter factories.
     */
    public static CommandEvent dev_alter_network_next_media_response(final int responseCode, final String responseBody, final int calls) {
        final CommandEvent cmdEvent = new CommandEvent(CommandEventName.dev_alter_network_next_media_response);
        cmdEvent.devNetworkResponseStatus = responseCode;
        cmdEvent.devNetworkResponseBody = responseBody;
        cmdEvent.devNetworkCallsAltered = calls;
        return cmdEvent;
    }

    /**
     * The unalter factories carry no payload; every optional field stays null.
     */
    public static CommandEvent dev_unalter_network() {
        return new CommandEvent(CommandEventName.dev_unalter_network);
    }

    public static CommandEvent dev_unalter_network_media() {
        return new CommandEvent(CommandEventName.dev_unalter_network_media);
    }

    public static CommandEvent dev_unalter_network_next_media() {
        return new CommandEvent(CommandEventName.dev_unalter_network_next_media);
    }

    public static CommandEvent dev_unalter_network_next_media_response() {
        return new CommandEvent(CommandEventName.dev_unalter_network_next_media_response);
    }

    public static CommandEvent dev_restart() {
        return new CommandEvent(CommandEventName.dev_restart);
    }

    public static CommandEvent dev_hard_restart(final String token) {
        final CommandEvent cmdEvent = new CommandEvent(CommandEventName.dev_hard_restart);
        cmdEvent.devHardRestartToken = token;
        return cmdEvent;
    }

    /**
     * The float is autoboxed; getVolume returns null for every other command.
     */
    public static CommandEvent set_volume(final float volume) {
        final CommandEvent cmdEvent = new CommandEvent(CommandEventName.set_volume);
        cmdEvent.volume = volume;
        return cmdEvent;
    }

    public static CommandEvent adjust_volume(final float volumeIncrement) {
        final CommandEvent cmdEvent = new CommandEvent(CommandEventName.adjust_volume);
        cmdEvent.volumeIncrement = volumeIncrement;
        return cmdEvent;
    }

    public static CommandEvent play() {
        return new CommandEvent(CommandEventName.play);
    }

    public static CommandEvent pause() {
        return new CommandEvent(CommandEventName.pause);
    }

    public static CommandEvent unpause() {
        return new CommandEvent(CommandEventName.unpause);
    }

    public static CommandEvent toggle_pause() {
        return new CommandEvent(CommandEventName.toggle_pause);
    }

    /**
     * skip and skip_no_limit carry no payload and differ only in name.
     */
    public static CommandEvent skip() {
        return new CommandEvent(CommandEventName.skip);
    }

    public static CommandEvent skip_no_limit() {
        return new CommandEvent(CommandEventName.skip_no_limit);
    }

    public static CommandEvent stop() {
        return new CommandEvent(CommandEventName.stop);
    }

    @Override
    public CommandEventName getName() {
        return name;
    }

    public String getDevHardRestartToken() {
        return devHardRestartToken;
    }

    public String getDevCrashToken() {
        return devCrashToken;
    }

    /**
     * Boxes the primitive field, so unlike the other Boolean getters this one never returns null.
     */
    public Boolean isDevCrashUncaught() {
        return devCrashUncaught;
    }

    /**
     * Null unless the event came from dev_log_to_disk.
     */
    public Boolean isLogToDisk() {
        return devLogToDisk;
    }

    public String getDevLogMark() {
        return devLogMark;
    }

    /**
     * Null unless built by dev_song_length; unboxing it without first checking getName() throws
     * NullPointerException.
     */
    public Integer getDevSongLengthSeconds() {
        return devSongLengthSeconds;
    }

    public Float getDevPlaybackSpeedFactor() {
        return devPlaybackSpeedFactor;
    }

    /**
     * Null unless built by one of the three dev_alter_network factories.
     */
    public Boolean getDevNetworkFail() {
        return devNetworkFail;
    }

    public Long getDevNetworkLatency() {
        return devNetworkLatency;
    }

    /**
     * Set by any of the four alter factories, null otherwise.
     */
    public Integer getDevNetworkCallsAltered() {
        return devNetworkCallsAltered;
    }

    /**
     * Null unless built by dev_alter_network_next_media_response.
     */
    public Integer getDevNetworkResponseStatus() {
        return devNetworkResponseStatus;
    }

    public String getDevNetworkResponseBody() {
        return devNetworkResponseBody;
    }

    public Float getVolume() {
        return volume;
    }

    public Float getVolumeIncrement() {
        return volumeIncrement;
    }

    /**
     * Lists every field, printing null for those the command does not use.
     */
    @Override
    public String toString() {
        return "CommandEvent [name=" + name + 
                ", volume=" + volume + 
                ", volumeIncrement=" + volumeIncrement + 
                ", devHardRestartToken=" + devHardRestartToken + 
                ", devCrashToken=" + devCrashToken + 
                ", devCrashUncaught=" + devCrashUncaught + 
                ", devSongLengthSeconds=" + devSongLengthSeconds + 
                ", devPlaybackSpeedFactor=" + devPlaybackSpeedFactor + 
                ", devNetworkFail=" + devNetworkFail + 
                ", devNetworkLatency=" + devNetworkLatency + 
                ", devNetworkCallsAltered=" + devNetworkCallsAltered + 
                ", devNetworkResponseStatus=" + devNetworkResponseStatus + 
                ", devNetworkResponseBody=" + devNetworkResponseBody + 
                ", devLogToDisk=" + devLogToDisk + 
                ", devLogMark=" + devLogMark + "]";
    }

    /**
     * Hashes every field so it agrees with equals; 1231 and 1237 are the values Boolean.hashCode
     * gives for the primitive flag.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((devCrashToken == null) ? 0 : devCrashToken.hashCode());
        result = prime * result + (devCrashUncaught ? 1231 : 1237);
        result = prime * result + ((devHardRestartToken == null) ? 0 : devHardRestartToken.hashCode());
        result = prime * result + ((devLogMark == null) ? 0 : devLogMark.hashCode());
        result = prime * result + ((devLogToDisk == null) ? 0 : devLogToDisk.hashCode());
        result = prime * result + ((devNetworkCallsAltered == null) ? 0 : devNetworkCallsAltered.hashCode());
        result = prime * result + ((devNetworkFail == null) ? 0 : devNetworkFail.hashCode());
        result = prime * result + ((devNetworkLatency == null) ? 0 : devNetworkLatency.hashCode());
        result = prime * result + ((devNetworkResponseBody == null) ? 0 : devNetworkResponseBody.hashCode());
        result = prime * result + ((devNetworkResponseStatus == null) ? 0 : devNetworkResponseStatus.hashCode());
        result = prime * result + ((devPlaybackSpeedFactor == null) ? 0 : devPlaybackSpeedFactor.hashCode());
        result = prime * result + ((devSongLengthSeconds == null) ? 0 : devSongLengthSeconds.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((volume == null) ? 0 : volume.hashCode());
        result = prime * result + ((volumeIncrement == null) ? 0 : volumeIncrement.hashCode());
        return result;
    }

    /**
     * Compares field by field; the Float fields go through Float.equals, so NaN equals NaN and
     * 0.0f differs from -0.0f.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final CommandEvent other = (CommandEvent) obj;
        if (devCrashToken == null) {
            if (other.devCrashToken != null)
                return false;
        } else if (!devCrashToken.equals(other.devCrashToken))
            return false;
        if (devCrashUncaught != other.devCrashUncaught)
            return false;
        if (devHardRestartToken == null) {
            if (other.devHardRestartToken != null)
                return false;
        } else if (!devHardRestartToken.equals(other.devHardRestartToken))
            return false;
        if (devLogMark == null) {
            if (other.devLogMark != null)
                return false;
        } else if (!devLogMark.equals(other.devLogMark))
            return false;
        if (devLogToDisk == null) {
            if (other.devLogToDisk != null)
                return false;
        } else if (!devLogToDisk.equals(other.devLogToDisk))
            return false;
        if (devNetworkCallsAltered == null) {
            if (other.devNetworkCallsAltered != null)
                return false;
        } else if (!devNetworkCallsAltered.equals(other.devNetworkCallsAltered))
            return false;
        if (devNetworkFail == null) {
            if (other.devNetworkFail != null)
                return false;
        } else if (!devNetworkFail.equals(other.devNetworkFail))
            return false;
        if (devNetworkLatency == null) {
            if (other.devNetworkLatency != null)
                return false;
        } else if (!devNetworkLatency.equals(other.devNetworkLatency))
            return false;
        if (devNetworkResponseBody == null) {
            if (other.devNetworkResponseBody != null)
                return false;
        } else if (!devNetworkResponseBody.equals(other.devNetworkResponseBody))
            return false;
        if (devNetworkResponseStatus == null) {
            if (other.devNetworkResponseStatus != null)
                return false;
        } else if (!devNetworkResponseStatus.equals(other.devNetworkResponseStatus))
            return false;
        if (devPlaybackSpeedFactor == null) {
            if (other.devPlaybackSpeedFactor != null)
                return false;
        } else if (!devPlaybackSpeedFactor.equals(other.devPlaybackSpeedFactor))
            return false;
        if (devSongLengthSeconds == null) {
            if (other.devSongLengthSeconds != null)
                return false;
        } else if (!devSongLengthSeconds.equals(other.devSongLengthSeconds))
            return false;
        // Enum constants are singletons, so identity comparison is enough.
        if (name != other.name)
            return false;
        if (volume == null) {
            if (other.volume != null)
                return false;
        } else if (!volume.equals(other.volume))
            return false;
        if (volumeIncrement == null) {
            if (other.volumeIncrement != null)
                return false;
        } else if (!volumeIncrement.equals(other.volumeIncrement))
            return false;
        return true;
    }
}
