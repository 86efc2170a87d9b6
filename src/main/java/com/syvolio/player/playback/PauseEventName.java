package com.syvolio.player.playback;

public enum PauseEventName {
    /**
     * init moves a FRESH behavior to STOPPED.
     */
    init, pause, // Pause song (if not yet paused)
    unpause, // Unpause song (if not yet unpaused)
    toggle, // Toggle pause (unpause if paused, pause if unpaused)
    /**
     * stop returns to STOPPED from any state after FRESH.
     */
    stop, start, // Start song (if not yet started)
    skip,
}
