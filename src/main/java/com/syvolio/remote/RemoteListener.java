/*
 * Callback interface for being told the remote became ready or not ready.
 */
package com.syvolio.remote;

public interface RemoteListener {

	void ready();

	void notReady();

}
