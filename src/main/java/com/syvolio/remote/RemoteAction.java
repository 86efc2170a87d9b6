/*
 * Carries out the remote's actions by turning each event into a call on the state's network:
 * stopping it, connecting the command queue in two steps, or sending plain-text commands for
 * volume, skip and pause. The bus given at construction is passed only to the two connect calls.
 */
package com.syvolio.remote;

import com.syvolio.client.Bus;
import com.syvolio.remote.RemoteState.Editor;

import java.util.Locale;

public class RemoteAction implements IRemoteAction {
    private final Bus bus;
    
    public RemoteAction(Bus bus) {
        this.bus = bus;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void disconnect(final RemoteState state, final Editor afterState, final RemoteEvent event) {
        state.getNetwork().stop();
    }
    
    public void clearState(final RemoteState state, final Editor afterState, final RemoteEvent event) {
        // Timers are cleared on the editor for the state after the action, not on the current
        // state.
        afterState.clearTimers();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void connectCommandQueue(RemoteState state, Editor afterState, RemoteEvent event) {
        // A fresh request id from the after-state editor tags this connection request.
        state.getNetwork().connectCommandQueue(bus, afterState.nextRequestId());
    }

    @Override
    public void finishConnectCommandQueue(RemoteState state, Editor afterState, RemoteEvent event) {
        // Precondition: the event must carry a CommandQueueInfoResponse; any other response type
        // throws ClassCastException here.
        CommandQueueInfoResponse response = (CommandQueueInfoResponse)event.getConnectionResponse();
        state.getNetwork().finishConnectCommandQueue(bus, response.getIdentityPoolId(), response.getQueueUrl(), response.getRegion());
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void adjustVolume(RemoteState state, Editor afterState, RemoteEvent event) {
        double value = event.getVolumeIncrement();
        // Three decimals are sent, so an increment of 0.12345 becomes "adjust volume 0.123".
        // Locale.US keeps the decimal point whatever the device's locale.
        String command = String.format(Locale.US, "adjust volume %.3f", value);
        state.getNetwork().sendCommand(command);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setVolume(RemoteState state, Editor afterState, RemoteEvent event) {
        double value = event.getVolumeLevel();
        String command;
        // Exactly 1.0 is sent with one decimal, as "set volume = 1.0"; any other level gets three,
        // so 0.5 becomes "set volume = 0.500".
        if (1.0 == value) {
            command = String.format(Locale.US, "set volume = %.1f", value);
        }
        else {
            command = String.format(Locale.US, "set volume = %.3f", value);
        }
        state.getNetwork().sendCommand(command);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void skip(RemoteState state, Editor afterState, RemoteEvent event) {
        state.getNetwork().sendCommand("skip");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void skipNoLimit(RemoteState state, Editor afterState, RemoteEvent event) {
        state.getNetwork().sendCommand("skip no limit");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void pause(RemoteState state, Editor afterState, RemoteEvent event) {
        state.getNetwork().sendCommand("pause");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void unpause(RemoteState state, Editor afterState, RemoteEvent event) {
        state.getNetwork().sendCommand("unpause");
    }

}
