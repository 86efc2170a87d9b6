package com.syvolio.player.network;

import com.syvolio.client.Bus;
import com.syvolio.client.api.IApiNetworkListener;
import com.syvolio.player.content.IMediaMetadata;

/**
 * Requests the player makes of the API and the device's queue; every answer comes back as an event
 * on the given bus.
 */
public interface INetwork {

	/**
	 * Which API serves the next media: COMMON uses PlayerConfig.MEDIA_NEXT_PATH, CLOUDBOX uses
	 * PlayerConfig.CLOUDBOX_MEDIA_NEXT_PATH.
	 */
	enum ApiType {
		COMMON,
		CLOUDBOX;
	}

	boolean hasSession();

	void fetchNextMediaURI(Bus bus, int requestId);

	IApiNetworkListener createApiNetworkListener(Bus bus, int requestId);

	void fetchMedia(Bus bus, IMediaMetadata metadata, int requestId);

	void fetchSchedule(Bus bus, int requestId);

	void connectScheduleUpdates(Bus bus, int requestId);

	void finishConnectScheduleUpdates(Bus bus, String identityPoolId, String queueUrl, String region);

	void cancelMediaRequests();

	void cancelScheduleRequests();

	void sendReport(String report);
}
