package com.syvolio.player.network;

import com.syvolio.client.Bus;

/**
 * The device's queue: remote commands and schedule-change notices come in, debug reports go out.
 */
public interface INetworkSQS {

	void start(Bus bus, ISession session, String identityPoolId, String queueUrl, String region);

	void softStop();

	void debug(String session, String message);
}
