package com.syvolio.remote;

import com.syvolio.client.Bus;

/**
 * Network layer used by the remote behavior; commands are sent as plain strings.
 */
public interface IRemoteNetwork {
    /**
     * Start a device to initiate a connection.
     * <br>
     * @param bus            event bus
     * @param deviceId       device identifier
     * @param token          token identifying the user associated with the device
     * @param commandQueueId identifier for the command queue to which the device should connect
     */
    void start(final Bus bus, final String deviceId, final String token, final String commandQueueId);
    
    /**
     * Stop the network.
     */
    void stop();
    
    /**
     * Sends a text command such as "skip" or "set volume = 0.500" over the command queue.
     */
    void sendCommand(final String command);
    
    void connectCommandQueue(final Bus bus, final int requestId);
    
    /**
     * Completes the connection with the values from a command queue info response.
     */
    void finishConnectCommandQueue(final Bus bus, final String identityPoolId, final String queueUrl, final String region);
}
