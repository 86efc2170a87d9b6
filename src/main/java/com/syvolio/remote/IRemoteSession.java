package com.syvolio.remote;

/**
 * Read-only view of the credentials a remote uses for its device.
 */
public interface IRemoteSession {
    /**
     * Return the identifier for the device by which the system identifies it.
     * <br>
     * @return device id for the current session
     */
    String getDeviceId();
    
    /**
     * The authorization token for the device.
     * <br>
     * @return token for the current session
     */
    String getToken();
}
