package com.syvolio.player.playback;

import com.syvolio.player.content.IMedia;

/**
 * Player interface for Player Manager playback track related DEBUG stuff for development.
 */
@SuppressWarnings("unused")
public interface IDebugPlayerManager<MediaType extends IMedia> extends INativePlayerManager<MediaType> {

    // ---- DEVELOPMENT DEBUG FEATURES -----------------------------------------------------------

    /**
     * Set/override playback speed.
     */
    void setDevPlaybackSpeed(final float playbackSpeed);

    /**
     * Set playback speed to the default.
     */
    void setNormalPlaybackSpeed();

    /**
     * Get playback speed override.
     */
    Float getDevPlaybackSpeed();

    /**
     * Set/override song length.
     */
    void setDevSongLength(final int length);

    /**
     * Set song length to the default.
     */
    void setNormalSongLength();

    /**
     * Get song length override.
     */
    Integer getDevSongLength();

}
