package com.syvolio.player.content;

/**
 * States of the schedule state machine. STARTED holds three regions at once: RESOURCE (fetching
 * the schedule), UPDATES (the device's queue connection) and TIMER (the alarms).
 */
public enum ScheduleStateName {
	FRESH,
	STOPPED,
	STARTED,

	RESOURCE,
	FETCHING_SCHEDULE,
	FETCHED,
	RESOURCE_RETRY,

	UPDATES,
	CONNECTING,
	CONNECTED,
	CONNECTION_RETRY,

	TIMER,
	NO_SCHEDULE,
	SCHEDULE;
}
