/*
 * Holds a session's device id and token, both set within the package, and prints them with the
 * token masked.
 */
package com.syvolio.remote;

public class PrintableRemoteSession implements IRemoteSession {
	String deviceId;
	String token;
	private final String version;

	public PrintableRemoteSession(String version) {
		this.version = version;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getToken() {
		return token;
	}

	@Override
	public String toString() {
		return sessionDebugString();
	}

	private String sessionDebugString() {
		// The regex . turns each character except line terminators into X; a null token prints as
		// NULL.
		return "IRemoteSession [getDeviceId()=" + deviceId
				+ ", getToken()="
				+ (token != null ? token.replaceAll(".", "X") : "NULL")
				+ ", version=" + version + "]";
	}

}
