package com.syvolio.remote;

/**
 * Events handled by the remote control behavior.
 */
public enum RemoteEventName {
	/**
	 * Each name needs a matching case in RemoteBehavior's dispatch, or the event throws there.
	 */
	init,
	start,
	stop,
	connection_response,
	retry_connect,
	sqs_ready,
	sqs_not_ready,
	skip,
	skip_no_limit,
	set_volume,
	adjust_volume,
	pause,
	unpause;

}
