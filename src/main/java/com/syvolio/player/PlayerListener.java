/*
 * Callbacks that Player raises for queue waiting, pause changes, playback start, session problems,
 * play requests, silence, network errors and volume changes.
 */
package com.syvolio.player;

import com.syvolio.player.content.IMediaMetadata;

public interface PlayerListener {
	void waitingOnQueue(boolean isWaiting);
	void paused(boolean isPaused);
	void mediaPlaying();
	void inactivePlayer();
	void expired();
	void forbidden();
	void mediaPlayRequested(IMediaMetadata requestedMediaMetadata);
	void silence();
	void networkError();
	void volumeChanged(float fullVolume);
}
