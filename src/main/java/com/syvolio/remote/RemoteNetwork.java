/*
 * Connects the remote control to its command queue in two stages: connectCommandQueue asks the API
 * for queue details and reports them, or a failure, as a connection_response event on the Bus
 * tagged with the caller's request id, and finishConnectCommandQueue then starts the SQS client
 * through SqsDelegate. HTTP work is left to ApiDelegate and the queue client to SqsDelegate, with
 * the device id and token read from the session. start always calls stop first, so each start is
 * preceded by stopAwsClient.
 */
package com.syvolio.remote;

import com.syvolio.client.Bus;
import com.syvolio.client.EventUtil;
import com.syvolio.client.api.IApiNetworkListener;
import com.syvolio.client.api.IResponse;
import com.syvolio.client.logging.Development;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteNetwork implements IRemoteNetwork {
	private static final String TAG = "RemoteNetwork";
	
	private final IRemoteSession session;
	private final SqsDelegate sqsDelegate;
	private final ApiDelegate apiDelegate;
	private final String apiBase;

	public interface SqsDelegate {
		String getQueueUrl();
		void stopAwsClient();
		void sendMessage(final String message);
		void startAwsClient(final String identityPoolId, final String queueUrl, final String region);
	}
	
	public interface ApiDelegate {
		void commandQueue(final String url, final IApiNetworkListener listener);
	}
	
	/**
	 * Remote control network backed by an SQS command queue.
	 */
	public RemoteNetwork(final IRemoteSession session, final ApiDelegate apiDelegate, final SqsDelegate sqsDelegate, final String apiBase) {
		this.session = session;
		this.sqsDelegate = sqsDelegate;
		this.apiDelegate = apiDelegate;
		this.apiBase = apiBase;
		Development.trace(TAG, String.format("%s instantiated.", getClass().getSimpleName()));
	}
	
	@Override
	public void connectCommandQueue(final Bus bus, final int requestId) {
		// The trace below logs this prefix, which ends before the token value appended on the next
		// line.
		String scheduleUrl = String.format("%s/streams/requestScheduleUpdates?&deviceid=%s&token=", apiBase, session.getDeviceId());
		final String url = String.format("%s%s", scheduleUrl, session.getToken());
		Development.trace(TAG, String.format("Fetching command queue connection info: %s", scheduleUrl));
		apiDelegate.commandQueue(url, new IApiNetworkListener() {
			@Override
			public void response(final int status, final JSONObject response) {
				// Any status other than 200 becomes a failed connection_response through error,
				// carrying the same requestId.
				if (200 != status) {
					error(String.format("Failed command queue request with status: %d", status));
				}
				else {
					// optString yields an empty string for a missing key, so a 200 body lacking
					// fields still produces a response rather than failing here.
					final String identityPoolId = response.optString("identityPoolId");
					final String queueUrl = response.optString("QueueUrl");
					final String region = response.optString("region");
					EventUtil.fireEvent(
							RemoteEvent.connection_response(new CommandQueueInfoResponse(identityPoolId, queueUrl, region, requestId)), 
							bus, TAG, "connectCommandQueue");
				}
			}
			
			@Override
			public void response(final int status, final String message) {
				// String bodies are parsed and fed to the JSON overload, so the status check
				// applies to them too; on a parse error at most the first 50 characters are
				// logged, e.g. 50 of a 200-character body.
				try {
					final JSONObject response = new JSONObject(message);
					response(status, response);
				}
				catch (final JSONException e) {
					error(String.format("Failed to parse JSON command queue info payload: %s",
							message != null ? message.substring(0, Math.min(message.length(), 50)) : "<null payload>"));
				}
			}
			
			@Override
			public void error(final String message) {
				EventUtil.fireEvent(
						RemoteEvent.connection_response(RemoteNetwork.failedResponse("command queue info", message, false, requestId)), 
						bus, TAG, "connectCommandQueue:error");
			}
		});
	}
	
	@Override
	public void finishConnectCommandQueue(final Bus bus, final String identityPoolId, final String commandQueueUrl, final String region) {
		start(bus, identityPoolId, commandQueueUrl, region);
	}
	
	/**
	 * Builds a response whose isSuccess is false, which sends the CONNECTING handler into retry;
	 * every caller in this class passes forbidden as false.
	 */
	private static IResponse failedResponse(final String from, final String message, final boolean forbidden, final int requestId) {
		Development.trace(TAG, String.format("Failed HTTP request for %s: %s", from, message));
		return new IResponse() {
			@Override
			public boolean isForbidden() {
				return forbidden;
			}

			@Override
			public int getRequestId() {
				return requestId;
			}

			@Override
			public boolean isSuccess() {
				return false;
			}
		};
	}

	@Override
	public void start(final Bus bus, final String identityPoolId, final String queueUrl, final String region) {
		// Calls stop before startAwsClient, so a second start first shuts down the client from the
		// first.
		stop();
		Development.trace(TAG, String.format("Connect to remote control command queue: queueUrl=%s", queueUrl));
		sqsDelegate.startAwsClient(identityPoolId, queueUrl, region);
	}

	/**
	 * Stops the SQS client.
	 */
	@Override
	public void stop() {
		Development.trace(TAG, String.format("Disconnect remote control queue: queueUrl=%s", sqsDelegate.getQueueUrl()));
		sqsDelegate.stopAwsClient();
		Development.trace(TAG, String.format("Disconnected remote control queue: queueUrl=%s", sqsDelegate.getQueueUrl()));
	}

	@Override
	public void sendCommand(final String command) {
		sqsDelegate.sendMessage(command);
	}

	@Override
	public String toString() {
		return "RemoteNetwork [delegate=" + sqsDelegate + ", apiBase=" + apiBase
				+ "]";
	}

}
