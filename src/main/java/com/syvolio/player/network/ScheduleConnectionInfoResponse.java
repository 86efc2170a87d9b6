/*
 * Holds the identity pool, queue URL and region a device needs to connect to its queue, along with
 * the id of the request it answers.
 */
package com.syvolio.player.network;

/**
 * Connection info for a device's queue; it succeeds when the queue URL and region are given.
 */
public class ScheduleConnectionInfoResponse implements IScheduleConnectionInfoResponse {

	private final String identityPoolId;
	private final String queueUrl;
	private final String region;
	private final int requestId;

	public ScheduleConnectionInfoResponse(final String identityPoolId, final String queueUrl, final String region, final int requestId) {
		this.identityPoolId = identityPoolId;
		this.queueUrl = queueUrl;
		this.region = region;
		this.requestId = requestId;
	}

	@Override
	public String getIdentityPoolId() {
		return identityPoolId;
	}

	@Override
	public String getQueueUrl() {
		return queueUrl;
	}

	@Override
	public String getRegion() {
		return region;
	}

	@Override
	public int getRequestId() {
		return requestId;
	}

	@Override
	public boolean isSuccess() {
		// Both the queue URL and the region must be non-null and non-empty, but the identity pool
		// id is not checked. For example, a URL, a region and a null pool still succeed, while an
		// empty region fails.
		return queueUrl != null && !queueUrl.isEmpty() && region != null && !region.isEmpty();
	}

	@Override
	public boolean isForbidden() {
		// Never forbidden: a missing queue or region shows only as a failure.
		return false;
	}

	@Override
	public String toString() {
		return "ScheduleConnectionInfoResponse [identityPoolId=" + identityPoolId + ", queueUrl=" + queueUrl
				+ ", region=" + region + ", requestId=" + requestId + "]";
	}
}
