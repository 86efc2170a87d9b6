/*
 * Control surface that Player implements: listener registration, session start and stop, play,
 * skip, stop, restart and pause commands, a skip check, switching to local media, and a volume
 * query.
 */
package com.syvolio.player;

public interface IPlayer {

	void addListener(PlayerListener playerListener);
	void startSession(String customerId, String userId, String deviceId, String streamId, String token);
	void stopSession();

	void play();
	boolean maySkip();
	void skip();
	void skipNoLimit();
	void stop();
	void restart();

	void pause();
	void unpause();
	void togglePause();

	void switchToLocalMedia();

	float getFullVolume();

}
