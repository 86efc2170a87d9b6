package com.syvolio.player.network;

/**
 * The session every server request carries; getters return null while no session is active.
 */
public interface ISession {

	String getCustId();

	String getUserId();

	String getDeviceId();

	String getStreamId();

	String getToken();

	boolean isActive();
}
