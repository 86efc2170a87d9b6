package com.syvolio.remote;

/**
 * Public API for consumer control of a device.
 */
public interface IRemote {
    /**
     * Apply a remote listener.  Only a single listener is permitted for any one remote control.
     * <br>
     * @param listener delegate for things the remote control should inform its consumer about
     */
    void addListener(final RemoteListener listener);
    
    /**
     * Adjust the media volume of the device.
     * <br>
     * @param volumeIncrement value to apply to the current volume setting (a value outside of the range -1.0 to 1.0, inclusive, throws
     *                        <code>IllegalArgumentException</code>)
     */
    void adjustVolume(final double volumeIncrement);
    
    /**
     * Set the media volume of the device.
     * <br>
     * @param level desired volume level (a value outside of the range 0.0 to 1.0, inclusive, throws <code>IllegalArgumentException</code>)
     */
    void setVolume(final double level);
    
    /**
     * Start a device to initiate a connection.
     * <br>
     * @param deviceId device identifier
     * @param token    token identifying the user associated with the device
     */
    void start(final String deviceId, final String token);
    
    /**
     * Skip to the next song in the queue.
     */
    void skip();
    
    /**
     * Skip to the next song in the queue regardless of any configured limitation.
     */
    void skipNoLimit();
    
    /**
     * Pause playback.
     */
    void pause();
    
    /**
     * Unpause playback.
     */
    void unpause();
    
    /**
     * Stop the device.
     */
    void stop();
    
    /**
     * Restart the device.
     */
    void restart();
}
