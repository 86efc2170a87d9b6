/*
 * Lists every command a CommandEvent can carry. Each constant has a factory of the same name in
 * CommandEvent, which is where a constant is paired with its payload. A handler switches on
 * getName() to learn which payload getters hold values.
 */
package com.syvolio.player.system;

public enum CommandEventName {
    dump,
    dump_log,
    dump_saved_log,
    dump_dev_log,
    dev_log_to_disk,
    dev_delete_dev_logs_on_disk,
    dev_mark_log,
    dev_state_snapshot,
    dev_crash,
    dev_crash_request,
    dev_song_length,
    dev_song_length_normal,
    dev_playback_speed,
    dev_playback_speed_normal,
    dev_restart,
    dev_hard_restart,
    dev_alter_network,
    dev_alter_network_media,
    dev_alter_network_next_media,
    dev_unalter_network,
    dev_unalter_network_media,
    dev_unalter_network_next_media,
    dev_alter_network_next_media_response,
    dev_unalter_network_next_media_response,
    set_volume,
    adjust_volume,
    play,
    pause,
    unpause,
    toggle_pause,
    skip,
    skip_no_limit,
    stop
}
