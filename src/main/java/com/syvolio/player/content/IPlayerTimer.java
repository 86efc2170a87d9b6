/*
 * Extends a timer with setting alarms from a schedule and cancelling them.
 */
package com.syvolio.player.content;

import com.syvolio.client.Bus;
import com.syvolio.client.ITimer;

public interface IPlayerTimer extends ITimer {

	void cancelAlarms();

	void setAlarms(final Bus bus, final Schedule schedule);

}
