package com.syvolio.remote;

import com.syvolio.player.network.IScheduleConnectionInfoResponse;

/**
 * A parsed response to obtaining information required to connect to the remote command message queue.
 */
public interface ICommandQueueInfoResponse extends IScheduleConnectionInfoResponse { }
