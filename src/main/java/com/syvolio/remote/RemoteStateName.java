package com.syvolio.remote;

/**
 * Names of the nodes held in the remote's StateTree; FRESH is the root a new RemoteState starts
 * in.
 */
public enum RemoteStateName {
    // Top-level states in startup/shutdown lifecycle
    FRESH,
    STARTED,
    STOPPED,
    SQS,
    // Transient states used until we can connect to the command channel
    CONNECTING,
    CONNECTED,
    CONNECTION_RETRY,
    // Command channel has been set up and we are listening for commands here.
    COMMAND_CHANNEL,
    NOT_READY,
    READY;
}
