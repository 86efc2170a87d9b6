/*
 * Session fields that Player.startSession and stopSession assign directly through package access,
 * read back through the ISession getters. toString replaces every token character before printing,
 * so session traces never show the token itself.
 */
package com.syvolio.player;

import com.syvolio.player.network.ISession;

public class PrintableSession implements ISession {

	private final String version;

	public PrintableSession(final String version) {
		this.version = version;
	}

	/**
	 * Package-private with no setters, so only code in this package, such as Player, assigns them.
	 */
	String custId;
	String userId;
	String deviceId;
	String streamId;
	String token;
	boolean active;

	@Override
	public String getCustId() {
		return this.custId;
	}

	@Override
	public String getUserId() {
		return this.userId;
	}

	@Override
	public String getDeviceId() {
		return this.deviceId;
	}

	@Override
	public String getStreamId() {
		return this.streamId;
	}

	@Override
	public String getToken() {
		return this.token;
	}

	@Override
	public boolean isActive() {
		return this.active;
	}

    @Override
    public String toString() {
        return sessionDebugString();
    }

    private String sessionDebugString() {
		// replaceAll(".", "X") turns each character except line terminators into X while keeping
		// the length, so "abc12" prints as "XXXXX". A null token prints as NULL.
		return "ISession [isActive()=" + this.active + ", getCustomerId()=" + this.custId
				+ ", getUserId()=" + this.userId + ", getDeviceId()=" + this.deviceId + ", getStreamId()=" + this.streamId + ", getToken()="
				+ (this.token != null ? this.token.replaceAll(".", "X") : "NULL") + ", version=" + this.version + "]";
	}
}
