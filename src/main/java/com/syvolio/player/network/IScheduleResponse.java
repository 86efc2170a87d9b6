package com.syvolio.player.network;

import com.syvolio.client.api.IResponse;
import com.syvolio.player.content.Schedule;

/**
 * Answer to a schedule request; getSchedule is null when the stream has no schedule.
 */
public interface IScheduleResponse extends IResponse {

	Schedule getSchedule();
}
