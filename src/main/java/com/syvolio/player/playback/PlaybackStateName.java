/*
 * Names the nodes a playback StateTree can be in; PlaybackState starts its tree at FRESH.
 */
package com.syvolio.player.playback;

public enum PlaybackStateName {
    FRESH,
    NOT_PLAYING,
    PLAYING,
    SCHEDULED,
    ROTATION_B,
    ROTATION_A,
    SCHEDULED_AWAITING_NEXT,
    SCHEDULED_PLAY_REQUESTED,
    SCHEDULED_PLAYING,
    PLAY_REQUESTED,
    IN_PLAY,
    FADING_IN,
    FADING_OUT,
    AWAITING_NEXT,
    PLAYING_REMAINDER,
    WAITING_ON_QUEUE
}
