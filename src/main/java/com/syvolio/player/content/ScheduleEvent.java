/*
 * Carries one schedule event: its name and at most one payload, which only the factory method for
 * that name sets. The private constructor leaves every payload null. Of all the names, only
 * update, schedule, schedule_response and connection_response carry data, and each one fills a
 * different field. For any other field, the getter returns null.
 */
package com.syvolio.player.content;

import com.syvolio.client.Event;
import com.syvolio.client.api.IResponse;

/**
 * Event for the schedule state machine. Only the field that matches the name is set; the others
 * stay null.
 */
public class ScheduleEvent implements Event<ScheduleEventName> {

	/**
	 * Only the name is final; the payload fields are written once, inside the factory that creates
	 * the event.
	 */
	private final ScheduleEventName name;
	private IResponse scheduleResponse;
	private IResponse connectionResponse;
	/**
	 * Schedule id as text, from update only. update(null) leaves it null, as for a queue message
	 * "schedule update" that has no id.
	 */
	private String scheduleChanged;
	private Schedule schedule;

	private ScheduleEvent(final ScheduleEventName name) {
		this.name = name;
	}

	public static ScheduleEvent init() {
		return new ScheduleEvent(ScheduleEventName.init);
	}

	public static ScheduleEvent start() {
		return new ScheduleEvent(ScheduleEventName.start);
	}

	public static ScheduleEvent stop() {
		return new ScheduleEvent(ScheduleEventName.stop);
	}

	public static ScheduleEvent alarm() {
		return new ScheduleEvent(ScheduleEventName.alarm);
	}

	/**
	 * The schedule with the given id changed; a null id stands for any schedule.
	 */
	public static ScheduleEvent update(final String scheduleId) {
		// A null id is stored as given, and a null id stands for any schedule.
		final ScheduleEvent event = new ScheduleEvent(ScheduleEventName.update);
		event.scheduleChanged = scheduleId;
		return event;
	}

	public static ScheduleEvent revoke() {
		return new ScheduleEvent(ScheduleEventName.revoke);
	}

	public static ScheduleEvent schedule(final Schedule schedule) {
		final ScheduleEvent event = new ScheduleEvent(ScheduleEventName.schedule);
		event.schedule = schedule;
		return event;
	}

	/**
	 * The response keeps its own request id, which can be compared with ScheduleState.getRequestId
	 * to recognise an answer to an older request.
	 */
	public static ScheduleEvent schedule_response(final IResponse response) {
		final ScheduleEvent event = new ScheduleEvent(ScheduleEventName.schedule_response);
		event.scheduleResponse = response;
		return event;
	}

	/**
	 * Same pattern for the queue connection answer, but stored in its own field, so the schedule
	 * answer and the connection answer never mix.
	 */
	public static ScheduleEvent connection_response(final IResponse response) {
		final ScheduleEvent event = new ScheduleEvent(ScheduleEventName.connection_response);
		event.connectionResponse = response;
		return event;
	}

	public static ScheduleEvent connection_retry() {
		return new ScheduleEvent(ScheduleEventName.connection_retry);
	}

	public static ScheduleEvent resource_retry() {
		return new ScheduleEvent(ScheduleEventName.resource_retry);
	}

	public static ScheduleEvent fetch_next_page() {
		return new ScheduleEvent(ScheduleEventName.fetch_next_page);
	}

	@Override
	public ScheduleEventName getName() {
		return name;
	}

	public IResponse getScheduleResponse() {
		return scheduleResponse;
	}

	public IResponse getConnectionResponse() {
		return connectionResponse;
	}

	public String getScheduleChanged() {
		return scheduleChanged;
	}

	public Schedule getSchedule() {
		return schedule;
	}

	@Override
	public String toString() {
		// Prints every payload field, and unset ones show as null.
		return "ScheduleEvent [name=" + name + ", scheduleResponse=" + scheduleResponse + ", connectionResponse="
				+ connectionResponse + ", scheduleChanged=" + scheduleChanged + ", schedule=" + schedule + "]";
	}
}
