/*
 * Reports an expired subscription as an answer that succeeded and is not forbidden, and that holds
 * only the id of the request it answers.
 */
package com.syvolio.player.network;

import com.syvolio.client.api.IResponse;

/**
 * The API's answer for an expired subscription.
 */
public class ExpiredResponse implements IResponse {

	private final int requestId;

	public ExpiredResponse(final int requestId) {
		this.requestId = requestId;
	}

	@Override
	public int getRequestId() {
		return requestId;
	}

	@Override
	public boolean isSuccess() {
		// Success here carries no content with it, only the request id.
		return true;
	}

	@Override
	public boolean isForbidden() {
		return false;
	}

	@Override
	public String toString() {
		return "ExpiredResponse [requestId=" + requestId + "]";
	}
}
