package com.syvolio.remote;

import com.syvolio.player.network.ScheduleConnectionInfoResponse;

/**
 * A parsed response to obtaining information required to connect to the remote command message queue.
 */
public class CommandQueueInfoResponse
extends ScheduleConnectionInfoResponse
implements ICommandQueueInfoResponse {
    /**
     * Initialize a new response.
     * <br>
     * @param identityPoolId identity pool identifier
     * @param queueUrl       URL to the command queue for the device
     * @param region         region identifier for the queue
     * @param requestId      identifies the request that resulted in this response
     */
    public CommandQueueInfoResponse(final String identityPoolId, final String queueUrl, final String region, final int requestId) {
        // Carries the same identity pool, queue URL and region fields as a schedule connection
        // response, so the same connection code can consume it.
        super(identityPoolId, queueUrl, region, requestId);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // The "<" separator prefixes the parent description so logs show the concrete type.
        return "CommandQueueInfoResponse<" + super.toString();
    }
}
