package com.syvolio.player.network;

import com.syvolio.client.api.IResponse;

/**
 * What the device needs to connect to its queue.
 */
public interface IScheduleConnectionInfoResponse extends IResponse {

	String getIdentityPoolId();

	String getQueueUrl();

	String getRegion();
}
