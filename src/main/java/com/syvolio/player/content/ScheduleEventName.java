package com.syvolio.player.content;

/**
 * Names of events the schedule state machine reacts to.
 */
public enum ScheduleEventName {
	init,
	start,
	stop,
	alarm,
	update,
	revoke,
	schedule,
	schedule_response,
	connection_response,
	connection_retry,
	resource_retry,
	fetch_next_page;
}
