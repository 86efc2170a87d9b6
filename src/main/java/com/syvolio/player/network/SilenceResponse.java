package com.syvolio.player.network;

import com.syvolio.client.api.IResponse;

/**
 * The API's answer for an empty daypart: nothing is to play for now.
 */
public class SilenceResponse implements IResponse {

	private final int requestId;

	public SilenceResponse(final int requestId) {
		this.requestId = requestId;
	}

	@Override
	public int getRequestId() {
		return requestId;
	}

	@Override
	public boolean isSuccess() {
		return true;
	}

	@Override
	public boolean isForbidden() {
		return false;
	}

	@Override
	public String toString() {
		return "SilenceResponse [requestId=" + requestId + "]";
	}
}
