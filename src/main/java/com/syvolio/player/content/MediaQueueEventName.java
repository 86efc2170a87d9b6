/*
 * Lists the names an event can carry; each has exactly one factory.
 */
package com.syvolio.player.content;

public enum MediaQueueEventName {

	init,
	start,
	stop,
	next,
	uri_response,
	media_response,
	silence_response,
	expired_response,
	retry,
	cancel_media,
	consume,
	media,
	empty,
	silence,
	local_media,
	waiting_on_queue;

}
