/*
 * Serializes event handling for a system. Each event is logged, queued under the instance's
 * monitor and processed by whichever call found the queue empty. That call drains the queue: it
 * passes each event first to the optional bus listener and then to handleEventImpl, and removes it
 * only afterwards. Events fired from inside handling on the same thread are therefore queued and
 * processed in order by the same loop. An Exception reports a crash, clears the queue and restarts
 * the system. Other Throwables are reported and rethrown.
 */
package com.syvolio.client;

import com.syvolio.client.logging.Development;

import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class SystemBehavior implements Bus {
	/**
	 * Identity hash serves as the instance label in log lines.
	 */
	private final int objectId = System.identityHashCode(this);
	private final ICrashReporter crashReporter;
	private Listener listener;
	private final ConcurrentLinkedQueue<QueuedEvent> eventQueue;
	/**
	 * Set while restart() runs, so a failure from an event handled during the restart is reported
	 * without a nested restart.
	 */
	private boolean restarting = false;
	
	protected SystemBehavior(ICrashReporter crashReporter) {
		this.crashReporter = crashReporter;
		this.eventQueue = new ConcurrentLinkedQueue<QueuedEvent>();
	}
	
	@Override
	public void handleEvent(Event<?> event, EventSource source) {
		try {
			log(String.format("-> %s@%s received event %d (%s) on thread(%s): %s.",
					getClass().getSimpleName(), objectId, source.id,
					Development.eventDisplayName(event), 
					Thread.currentThread().getName(), event));
			handleEventSynchronized(event, source);
			Development.trace("Extra", String.format("<- %s@%s processed event %d (%s) on thread(%s): %s.",
					getClass().getSimpleName(), objectId, source.id,
					Development.eventDisplayName(event), 
					Thread.currentThread().getName(), event));
		} catch (Exception e) {
			Development.error(tag(), "Unexpected error in system.", e);
			crashReporter.reportCrash();
			try {
				if (!restarting) {
					Development.log(tag(), "Restarting system.");
					restarting = true;
					// Clearing is required because a failure leaves the head event queued. A
					// non-empty queue would make every later call only enqueue and never process.
					clearEventQueue();
					restart();
				}
			} finally {
				// Reset even if restart() throws, so later failures can restart again.
				restarting = false;
			}
		} catch (Throwable t) {
			Development.error(tag(), "Unrecoverable error in system.", t);
			crashReporter.reportCrash();
			throw t;
		}
	}

	public void addBusListener(Listener listener) {
		// Holds a single listener, and a second call replaces the first.
		this.listener = listener;
	}
	
	protected Listener getBusListener() {
		return this.listener;
	}
	
	/** Restart the system with clear state. */
	protected abstract void restart();
	
	protected abstract String tag();
	
	protected abstract String toDebugString();
	
	/** Debug info of this base class, for inclusion in subclass debug strings. */
	public String toDebugStringInfo() {
		return "eventQueue=" + eventQueue + ", ";
	}
	
	protected abstract void handleEventImpl(Event<?> event, EventSource source);
	
	private void clearEventQueue() {
		// Uses the same monitor as handleEventSynchronized, so clearing waits for a drain running
		// on another thread.
		synchronized(this) {
			eventQueue.clear();
		}
	}
	
	protected void log(String message) {
		Development.log("Extra", message);
	}
	
	protected void logLifeCycleConstructed() {
		Development.log("Lifecycle", String.format("Constructed instance %s@%s: %s", getClass().getSimpleName(), objectId, this));
	}

	protected void logStateSnapshot() {
		Development.log("Snapshot", toDebugString());
	}
	
	private synchronized void handleEventSynchronized(Event<?> event, EventSource source) {
		QueuedEvent top = new QueuedEvent(event, source);
		// Only the monitor holder can be here, so a non-empty queue means a drain is running
		// further up this thread's stack; the event waits behind it.
		if (!eventQueue.isEmpty()) {
			eventQueue.add(top);
			Development.logFireEventQueued(event, source);
			Development.logEventQueue(eventQueue);
		} else {
			eventQueue.add(top);
			// The queue was empty, so the head is the event just added.
			top = eventQueue.peek();
			Development.logFireEvent(top.event, top.source);
			// Loops until handleQueuedEvent returns null, meaning the queue is empty.
			do {
				top = handleQueuedEvent(top);
			} while (null != top);
			Development.logEventQueue(eventQueue);
		}
	}
	
	private QueuedEvent handleQueuedEvent(QueuedEvent head) {
		if (1 < eventQueue.size()) {  // Only when events are waiting behind the head.
			Development.logEventQueue(eventQueue);
		}
		Development.trace("Extra", String.format(":> %s processing event %d (%s) on thread(%s): %s.",
				getClass().getSimpleName(), head.source.id,
				Development.eventDisplayName(head.event),
				Thread.currentThread().getName(), head.event));
		// Reads the field once, so a concurrent addBusListener cannot change it between the null
		// check and the call.
		Bus.Listener l = this.listener;
		if (null != l) {
			try {
				l.event(head.event);
			} catch (Exception e) {
				Development.error(tag(), "Bus event listener threw an exception.", e);
			}
		}
		// An exception here skips the removal below and propagates up to handleEvent's recovery.
		handleEventImpl(head.event, head.source);
		// The head stays queued while it is handled, so events fired meanwhile are queued behind it
		// and processed by this loop; it is removed only afterwards.
		eventQueue.remove();
		Development.trace("Extra", String.format(":x %s disposed event %d (%s) on thread(%s): %s.",
				getClass().getSimpleName(), head.source.id,
				Development.eventDisplayName(head.event),
				Thread.currentThread().getName(), head.event));
		head = eventQueue.peek();  // new head of the queue.
		if (null != head) {
			Development.logFireEventFromQueue(head.event, head.source);
			log(String.format(">> %s handling queued event %d (%s) on thread(%s): %s.",
					getClass().getSimpleName(), head.source.id,
					Development.eventDisplayName(head.event),
					Thread.currentThread().getName(), head.event));
		}
		return head;
	}
}
