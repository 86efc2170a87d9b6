package com.syvolio.player.network;

import com.syvolio.client.Bus;
import com.syvolio.client.EventUtil;
import com.syvolio.client.logging.Development;
import com.syvolio.player.content.ScheduleEvent;
import com.syvolio.player.system.CommandEvent;
import com.syvolio.player.system.RemoteCommands;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Connects the device to its queue through the platform delegate. Each message body is either a
 * schedule-change notice, "schedule update" optionally followed by the schedule id, or a command
 * text that RemoteCommands.parseEvent reads.
 */
public class NetworkSQS implements INetworkSQS {
	private static final String TAG = "NETWORK.SQS";

	private static final Pattern SCHEDULE_UPDATE = Pattern.compile("schedule update(?: ([0-9]{1,20}))?");

	private final Delegate delegate;

	public interface Delegate {
		void startAwsClient(String identityPoolId, String queueUrl, String region);
		void stopAwsClient();
		void receiveMessages(ISession session, Bus bus);
		void sendDebug(String message);
		String getQueueUrl();
	}

	public NetworkSQS(final Delegate delegate) {
		this.delegate = delegate;
	}

	@Override
	public void start(final Bus bus, final ISession session, final String identityPoolId, final String queueUrl, final String region) {
		delegate.stopAwsClient();
		delegate.startAwsClient(identityPoolId, queueUrl, region);
		delegate.receiveMessages(session, bus);
	}

	@Override
	public void softStop() {
		delegate.stopAwsClient();
	}

	@Override
	public void debug(final String session, final String message) {
		delegate.sendDebug(String.format("%s\n%s", session, message));
	}

	/**
	 * Fires the event a message from the device's queue stands for; an unknown text is logged.
	 */
	public static void handleMessage(final Bus bus, final ISession session, final String payload) {
		final Matcher update = SCHEDULE_UPDATE.matcher(payload.trim());
		if (update.matches()) {
			EventUtil.fireEvent(ScheduleEvent.update(update.group(1)), bus, TAG, "handleMessage:schedule");
			return;
		}
		final CommandEvent command = RemoteCommands.parseEvent(payload);
		if (command != null) {
			EventUtil.fireEvent(command, bus, TAG, "handleMessage:command");
		} else {
			Development.log(TAG, String.format("Unknown message for %s: %s", session.getDeviceId(), payload));
		}
	}

	@Override
	public String toString() {
		return "NetworkSQS [queueUrl=" + delegate.getQueueUrl() + "]";
	}
}
