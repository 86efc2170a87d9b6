package com.syvolio.player.content;

/**
 * States of the media queue state machine; several are held together in a tree, such as FETCHING
 * with NOT_FILLED.
 */
public enum MediaQueueStateName {

	// Fresh import of the service or an attempt to play music has been called,
	// but onInit has not yet fired.
	FRESH,

	// State where the playback of music has been stopped, but the queue retains its items.
	STOPPED,

	// State where onStart has been called, but onStop has not since been called.
	STARTED,

	// Special state wherein advance warning has come in and a media item is available in the
	// on-deck slot, but a 'next' request has not been received yet. The transition from this
	// state is to just consume the media.
	MEDIA_NEXT,

	// The on-deck slot is filled, there is no outstanding media-related request at the moment,
	// and the media queue is just waiting on 'next' events to drain its contents.
	ON_DECK,

	// Base-state while media is being fetched.
	FETCHING,

	// Special state where a 'next' event has been received but the record of that request has
	// not yet been consumed when the first media response comes back. Upon receiving that response
	// a 'next' request should be fired immediately.
	MEDIA_NEXT_IDLE,

	// A request for a media URI has been fired off.
	FETCHING_URI,

	// A request for the media itself has been fired off.
	FETCHING_MEDIA,

	// State indicating that a retries check has been triggered but not decided yet.
	RETRY,

	// The queue should be empty, there should be no media playing, and the request queue
	// should be idled.
	EMPTY,

	// Special base-state that indicates there is not a filled queue. This state should be held
	// with FETCHING across all substates for the duration of the request and initial play event
	// of a new queue and cleared as an event action upon completion of the playing of the queue.
	NOT_FILLED,

	// Special base-state that indicates the queue is filled, so it's ok to drain.
	FILLED,

	// Local media is being played instead of fetched media.
	LOCAL_MEDIA,

	// Silence is being played instead of fetched media.
	SILENCE;
}
