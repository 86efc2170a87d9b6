package com.syvolio.remote;

/**
 * Each action receives the current state, an editor for the state that follows the transition, and
 * the triggering event. Actions are expected to make changes through the editor, not the current
 * state.
 */
public interface IRemoteAction {
    /**
     * Stop the network.
     */
    void disconnect(final RemoteState state, final RemoteState.Editor afterState, final RemoteEvent event);
    
    /**
     * Clear pending state such as timers.
     */
    void clearState(final RemoteState state, final RemoteState.Editor afterState, final RemoteEvent event);
    
    /**
     * Request information about connecting to the remote command queue.
     */
    void connectCommandQueue(final RemoteState state, final RemoteState.Editor afterState, final RemoteEvent event);
    
    /**
     * Connect to the remote command queue using the received connection information.
     */
    void finishConnectCommandQueue(final RemoteState state, final RemoteState.Editor afterState, final RemoteEvent event);
    
    /**
     * Adjust the media volume of the device.
     */
    void adjustVolume(final RemoteState state, final RemoteState.Editor afterState, final RemoteEvent event);

    /**
     * Set the media volume of the device.
     */
    void setVolume(final RemoteState state, final RemoteState.Editor afterState, final RemoteEvent event);
    
    /**
     * Skip to the next song on the device.
     */
    void skip(final RemoteState state, final RemoteState.Editor afterState, final RemoteEvent event);
    
    /**
     * Skip to the next song on the device, regardless of any limitation of skipping.
     */
    void skipNoLimit(final RemoteState state, final RemoteState.Editor afterState, final RemoteEvent event);
    
    /**
     * Pause playback on the device; takes the same state, editor and event triple as the other
     * actions.
     */
    void pause(final RemoteState state, final RemoteState.Editor afterState, final RemoteEvent event);
    
    /**
     * Resume playback on the device; takes the same state, editor and event triple as the other
     * actions.
     */
    void unpause(final RemoteState state, final RemoteState.Editor afterState, final RemoteEvent event);
}
