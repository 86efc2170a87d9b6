/*
 * Parses a schedule answer into a Schedule once, in the constructor, and always reports success. A
 * null schedule stands for a stream that has none.
 */
package com.syvolio.player.network;

import com.syvolio.player.content.Schedule;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answer of /streams/messageScheduleEvents:
 * {"schedule": {"scheduleid": 7, "paged": false, "events": [{"itemid": 1, "name": "Opening",
 * "playat": 1766052000000, "uri": "http://host/media/opening.wav"}]}}, where playat is in
 * milliseconds since the epoch. A missing or null schedule means the stream has none.
 */
public class ScheduleResponse implements IScheduleResponse {

	private final Schedule schedule;
	private final int requestId;

	public ScheduleResponse(final JSONObject payload, final int requestId) {
		// optJSONObject gives null both for a missing key and for a JSON null, and either leads to
		// a null schedule.
		final JSONObject scheduleJson = payload.optJSONObject("schedule");
		if (scheduleJson != null) {
			// A missing scheduleid becomes 0, and every event built below is stamped with this
			// same id.
			final int scheduleId = scheduleJson.optInt("scheduleid");
			final List<Schedule.Event> events = new ArrayList<>();
			final JSONArray eventsJson = scheduleJson.optJSONArray("events");
			// A missing events array gives an empty list, because the null check is part of the
			// loop condition.
			for (int i = 0; eventsJson != null && i < eventsJson.length(); i++) {
				final JSONObject e = eventsJson.optJSONObject(i);
				// Missing fields take the org.json defaults: playat and itemid become 0, and uri
				// and name become empty text.
				events.add(new Schedule.Event(e.optLong("playat"), e.optString("uri"), e.optString("name"), scheduleId, e.optInt("itemid")));
			}
			// paged is false when absent.
			this.schedule = new Schedule(scheduleId, events, scheduleJson.optBoolean("paged"));
		} else {
			this.schedule = null;
		}
		this.requestId = requestId;
	}

	@Override
	public Schedule getSchedule() {
		return schedule;
	}

	@Override
	public int getRequestId() {
		return requestId;
	}

	@Override
	public boolean isSuccess() {
		return true;
	}

	@Override
	public boolean isForbidden() {
		return false;
	}

	@Override
	public String toString() {
		return "ScheduleResponse [schedule=" + schedule + ", requestId=" + requestId + "]";
	}
}
