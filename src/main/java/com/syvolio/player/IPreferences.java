/*
 * Optional volume and log-to-disk settings. Getters return null when a value is not set, and
 * Player calls read before getting and write after setting.
 */
package com.syvolio.player;

public interface IPreferences {

	void read();
	void write();

	Float getVolume();
	void setVolume(float volume);
	void unsetVolume();

	Boolean getLogToDisk();
	void setLogToDisk(boolean logToDisk);
	void unsetLogToDisk();

}
