package com.syvolio.client;

/**
 * The owner string groups scheduled work so that cancel can remove all of it by owner.
 */
public interface ITimer {

	/**
	 * Run the runnable after the indicated number of milliseconds.
	 */
	void runLater(Runnable runnable, long delay, String timerOwner);

	/**
	 * Handle the event after the indicated number of milliseconds.
	 */
	void handleEventLater(Bus b, Event<?> event, long delay, String timerOwner);

	/**
	 * Cancel an already-scheduled runnable.
	 */
	void cancel(String timerOwner);

}
