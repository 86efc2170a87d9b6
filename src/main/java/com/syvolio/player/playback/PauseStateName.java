package com.syvolio.player.playback;

public enum PauseStateName {
    /**
     * Only init is handled here.
     */
    FRESH, // Construct time; init moves to STOPPED
    STOPPED, // Playback stopped; start moves to UNPAUSED
    /**
     * PAUSED holds an unpausedState; UNPAUSED and STOPPED normally leave it null.
     */
    PAUSED, UNPAUSED,
}
