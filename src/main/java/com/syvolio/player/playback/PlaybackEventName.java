package com.syvolio.player.playback;

/**
 * Names cover both inbound client requests and outbound player reports; PlaybackEvent attaches
 * attributes only to some of them.
 */
public enum PlaybackEventName {
    /*
     * Events from client being processed by state machine.
     */
    init, play, stop, interrupt, skip, skip_no_limit,

    /**
     * Has its own factory but belongs to neither the client nor the player group.
     */
    XXX_reset_has_played,

    /*
     * Events that we got from the player, to also be propagated to the client.
     */
    player_playing, // Tell client that a player started playback.
    player_ending, // Tell client that a player is in the process of ending
                   // playback (a.k.a, fading out)
    player_ended, // Tell client that a player finished playback.
    player_stopped, // Tell client that a player stopped playback.
    player_error, // Tell client that there was an error with the player,

    /*
     * Composed-and-combined playback state machine status which outbound
     * modules may be interested in keeping up to speed about.
     */
    faded_in, // Tell client that the player is back at full volume — i.e., has
              // totally faded in.
    in_fading_out, // Tell client that the player has either started or
                   // finished fading out.
    play_request_timed_out, // Tell client that the media that the player got
                            // just timed out.
    next_song, // Tell client that the player is about to advance the song queue
               // iterator to the next song.
    waiting_on_queue,
}
