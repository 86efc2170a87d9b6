package com.syvolio.player.playback;

import com.syvolio.player.WhichPlayer;
import com.syvolio.player.content.IMedia;

/**
 * Player interface listing the core playback methods of a native player manager.
 */
@SuppressWarnings("unused")
public interface INativePlayerManager<MediaType extends IMedia> {

    // ---- LIFECYCLE ----------------------------------------------------------------------------

    /**
     * Begin playback on the given player.
     */
    void play(final WhichPlayer which, final MediaType media);


    /**
     * Pause playback on the given players. Returns a token that can be used to unpause.
     * <p>
     * Pass zero players to acquire a full (all deck) pause.
     */
    Object pause(final WhichPlayer... which);


    /**
     * Resume playback.
     */
    void unpause(final Object token);


    /**
     * Fade-in playback on the given players starting from silence.
     * <p>
     * Pass zero players to fade playback on all decks.
     */
    void fadeIn(final WhichPlayer... which);


    /**
     * Fade-out and pause playback on the given players ending in silence.
     */
    Object fadeOut(final WhichPlayer... which);


    /**
     * Stop playback on the given players.
     * <p>
     * Pass zero players to stop all decks.
     */
    void stop(final WhichPlayer... which);


    /**
     * Abort playback on all players, and permanently tear down the player.
     */
    void abort();


    // ---- PLAYBACK TRACKING --------------------------------------------------------------------

    /**
     * Will the given player continue playback?
     */
    boolean isPlaying(final WhichPlayer which);


    /**
     * Has the given player ended (or stopped) playback?
     */
    boolean isEnded(final WhichPlayer which);


    /**
     * Is the given player in a terminating state?
     * @param which player to check.
     * @return true if the player is ending its playback.
     */
    boolean isEnding(final WhichPlayer which);


    /**
     * Has the given player stopped (or ended) playback? If the player is paused (position preserved),
     * will return false.
     */
    boolean isStopped(final WhichPlayer which);


    // ---- VOLUME CONTROL -----------------------------------------------------------------------

    /**
     * Set the maximum output volume for the player manager. Volume is a scale from 0 - 1.0.
     */
    void setFullVolume(final float volume);


    /**
     * Adjust the current output volume. Volume is a scale from 0 - 1.0.
     */
    float adjustVolume(final float volume);


    /**
     * Get the maximum output volume for the player manager. Volume is a scale from 0 - 1.0.
     */
    float getFullVolume();


    /**
     * Set the volume for one or all players back to the maximum output volume.
     */
    void fullVolume(final WhichPlayer... which);


    /**
     * Mute the given players.
     */
    void volumeOff(final WhichPlayer... which);

}
