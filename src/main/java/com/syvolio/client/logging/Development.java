/*
 * Collects log messages from the client framework, hands each one to a pluggable platform writer,
 * and keeps a bounded in-memory history that can be rendered as text. Every public logging call
 * builds a "ccm-" prefixed tag with tag() and then goes through platformWrite or
 * platformWriteError. Those call the writer first and then addLogEntry, which notifies the single
 * registered listener and appends to the shared queue under its lock. setPlatformWriter must run
 * before any logging unless DEVELOPING_OUTSIDE_OF_ANDROID is true; in that mode messages go to
 * standard output and nothing is stored. The log* helpers for events, conditions, state changes
 * and the event queue take their message text from a replaceable IEventStateLogFormatter.
 */
package com.syvolio.client.logging;

import com.syvolio.client.Event;
import com.syvolio.client.EventSource;
import com.syvolio.client.QueuedEvent;
import com.syvolio.client.State;
import com.syvolio.player.EventAttribute;
import com.syvolio.player.PlayerConfig;
import com.syvolio.player.playback.PlaybackEvent;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Provide developer stuff, such as extra logging and debugging tools.
 */
public class Development {
    /**
     * The tag prefix used by {@link #trace(String, String) trace*()} calls.
     */
    @Deprecated
    private static final String TRACE_TAG = null;

    /**
     * Tags passed to log(); tag() turns a value such as "Event" into "ccm-Event" for both the
     * writer and the stored entry.
     */
    public static final String LIFECYCLE_TAG = "Lifecycle";
    public static final String EVENT_TAG = "Event";
    public static final String CONDITION_TAG = "Condi";
    public static final String STATE_TAG = "State";
    public static final String EVENT_QUEUE_TAG = "Queue";
    public static final String SNAPSHOT_TAG = "Snapshot";
    public static final String EXTRA_DETAIL_TAG = "Extra";

    /**
     * Notified by {@link Development#addLogEntry(String, String, Throwable, boolean, boolean)} of each new log entry.
     */
    private static ILogEntryListener logEntryListener;
    /**
     * Date pattern for the start of each formatted entry: month-day, time with milliseconds, then
     * the zone offset.
     */
    private static final DateFormat logEntryDateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSSZ");
    /**
     * History of stored entries, oldest first; every read and write of it and of logEntryCount
     * happens inside synchronized(logEntries).
     */
    private static final Queue<ILogEntry> logEntries = new LinkedList<ILogEntry>();
    /**
     * Number of entries held, kept in step with the queue size and compared against
     * PlayerConfig.MAX_MEMORY_LOG_ENTRIES to decide evictions.
     */
    private static int logEntryCount = 0;
    /**
     * While this is null, platformWrite and platformWriteError throw IllegalStateException, so it
     * must be set before any logging outside standard-output mode.
     */
    private static IPlatformLogWriter platformWriter;
    private static IEventStateLogFormatter eventStateLogFormatter = new DefaultEventStateLogFormatter();

    public static void setPlatformWriter(final IPlatformLogWriter writer) {
        Development.platformWriter = writer;
    }

    /**
     * Provide an alternate formatter for event and state log messages.
     *
     * @param f An object responsible for formatting the log, analogous to the logging formatter in Java.
     */
    public static void setEventStateLogFormatter(final IEventStateLogFormatter f) {
        eventStateLogFormatter = f;
    }

    // Set to true for debugging outside of Android.
    public static boolean DEVELOPING_OUTSIDE_OF_ANDROID = false;

    /**
     * Process id reported in log entries.
     */
    public static int processId;

    public static void trace(final String tag, final Throwable t) {
        writeTrace(tag, "ERROR", t, false);
    }

    public static void trace(final String tag, final String message) {
        writeTrace(tag, message, null, false);
    }

    public static void traceNoisy(final String tag, final String message) {
        writeTrace(tag, message, null, true);
    }

    public static void traceIgnore(final String tag, final State<?> state, final Event<?> event) {
        // The message names the state's simple class name and the event via eventDisplayName, so a
        // PlaybackEvent also shows its players or states.
        writeTrace(tag, String.format("XXX %s ignoring event(%s) while suspended.", state.getClass().getSimpleName(), eventDisplayName(event)), null, false);
    }

    /**
     * TRACE_TAG is null, so tag(TRACE_TAG, subtag) yields "ccm-" followed by the subtag with no
     * dot, e.g. "ccm-XXX".
     */
    private static void writeTrace(final String subtag, final String message, final Throwable t, final boolean noisy) {
        if (DEVELOPING_OUTSIDE_OF_ANDROID) {
            System.out.println(message);
        } else {
            if (null != t) {
                platformWrite(tag(TRACE_TAG, subtag), message, t, noisy);
            } else {
                platformWrite(tag(TRACE_TAG, subtag), message, null, noisy);
            }
        }
    }

    public static void log(final String tag, final String message) {
        if (DEVELOPING_OUTSIDE_OF_ANDROID) {
            System.out.println(message);
        } else {
            platformWrite(tag(tag, null), message, null, false);
        }
    }

    public static void log(final String tag, final String caller, final Throwable error) {
        if (DEVELOPING_OUTSIDE_OF_ANDROID) {
            System.out.println(String.format("%s: %s", caller, error.toString()));
        } else {
            platformWrite(tag(tag, null), caller, error, false);
        }
    }

    public static void error(final String tag, final String message, final Throwable t) {
        if (DEVELOPING_OUTSIDE_OF_ANDROID) {
            System.out.println(message);
            t.printStackTrace(System.out);
        } else {
            platformWriteError(tag(tag, null), message, t);
        }
    }

    /**
     * Joins the parts with a dot only when both are present: ("Event", null) gives "ccm-Event",
     * (null, "XXX") gives "ccm-XXX", and ("a", "b") gives "ccm-a.b".
     */
    private static String tag(final String tag, final String subtag) {
        return String.format("ccm-%s%s%s", (tag != null ? tag : ""), (tag != null && subtag != null ? "." : ""), (subtag != null ? subtag : ""));
    }

    private static void platformWrite(final String tag, final String message, final Throwable error, final boolean noisy) {
        // Reads the field once, so the null check and the call use the same writer even if
        // setPlatformWriter runs on another thread.
        IPlatformLogWriter writer = platformWriter;
        if (null == writer) {
            throw new IllegalStateException("Development.platformWriter is not initialized.");
        }
        writer.platformWrite(tag, message, error);
        // The entry is stored only after the writer returns; if the writer throws, the message is
        // not recorded.
        addLogEntry(tag, message, error, false, noisy);
    }

    private static void platformWriteError(final String tag, final String message, final Throwable error) {
        IPlatformLogWriter writer = platformWriter;
        if (null == writer) {
            throw new IllegalStateException("Development.platformWriter is not initialized.");
        }
        writer.platformWriteError(tag, message, error);
        // Same path as platformWrite, except the entry is flagged as an error so formatLogEntry
        // marks it "E".
        addLogEntry(tag, message, error, true, false);
    }

    private static void addLogEntry(final String tag, final String logMessage, final Throwable error, final boolean isFlaggedAsError, final boolean noisy) {
        // Noisy messages still reach the platform writer, but they are neither passed to the
        // listener nor kept in the history.
        if (noisy) return;

        final long now = System.currentTimeMillis();
        final long threadId = Thread.currentThread().getId();

        // Captures time, thread, tag, message and error when the entry is created. getProcessId
        // instead reads Development.processId on every call, so changing processId later also
        // changes what earlier entries report.
        ILogEntry entry = new ILogEntry() {
            @Override
            public long getTimestamp() {
                return now;
            }

            @Override
            public long getProcessId() {
                return Development.processId;
            }

            @Override
            public long getThreadId() {
                return threadId;
            }

            @Override
            public String getTag() {
                return tag;
            }

            @Override
            public String getMessage() {
                return logMessage;
            }

            @Override
            public Throwable getError() {
                return error;
            }

            @Override
            public boolean isFlaggedAsError() {
                return isFlaggedAsError;
            }
        };

        // The listener runs on the logging thread, before the entry is stored and outside the
        // lock.
        ILogEntryListener listener = logEntryListener;
        if (null != listener) {
            try {
                listener.logEntry(entry);
            } catch (final Exception e) {
                // A failing listener must not break logging.
            }
        }

        // Keep at most 350 entries, dropping the oldest first.
        synchronized (logEntries) {
            // Evicts until the count is below the limit, so after the add the count does not
            // exceed it. The count drops only when poll returns an element, which keeps it equal
            // to the queue size.
            while (!logEntries.isEmpty() && PlayerConfig.MAX_MEMORY_LOG_ENTRIES <= logEntryCount) {
                if (null != logEntries.poll()) {
                    logEntryCount--;
                }
            }
            logEntries.add(entry);
            logEntryCount++;
        }
    }

    /**
     * Only one listener is held; a second call replaces the first, and removeLogEntryListener
     * clears whichever is set.
     */
    public static void addLogEntryListener(final ILogEntryListener listener) {
        logEntryListener = listener;
    }

    public static void removeLogEntryListener() {
        logEntryListener = null;
    }

    public static String getLog() {
        StringBuilder sb = new StringBuilder();

        // Formats under the same lock as addLogEntry, so no entry is added or evicted during the
        // iteration.
        synchronized (logEntries) {
            for (ILogEntry le : logEntries) {
                formatLogEntry(sb, le);
            }
        }

        return sb.toString();
    }

    public static void formatLogEntry(final StringBuilder sb, final ILogEntry logEntry) {
        // The leader is built once and repeated on every line of the entry. For example, process
        // 123, thread 45 and tag "ccm-Event" give the date, then "   123", "     45", then " D
        // ccm-Event: ".
        StringBuilder logLeader = new StringBuilder();
        {
            logLeader.append(logEntryDateFormat.format(new Date(logEntry.getTimestamp())));
            logLeader.append(' ');
            logLeader.append(String.format("%6d", logEntry.getProcessId()));
            logLeader.append(String.format("%7d", logEntry.getThreadId()));
            logLeader.append(' ');
            logLeader.append(logEntry.isFlaggedAsError() ? "E" : "D");
            logLeader.append(' ');
            logLeader.append(logEntry.getTag());
            logLeader.append(':');
            logLeader.append(' ');
        }
        sb.append(logLeader);
        sb.append(logEntry.getMessage());
        sb.append("\n");
        Throwable error = logEntry.getError();
        if (null != error) {
            sb.append(logLeader);
            sb.append(error);
            sb.append("\n");
            int i = 0;
            // Prints at most the first 10 frames, or fewer when the trace is shorter.
            for (StackTraceElement ste : logEntry.getError().getStackTrace()) {
                final int numberOfLineEntriesToPrint = 10;
                if (numberOfLineEntriesToPrint == i) {
                    break;
                }
                sb.append(logLeader);
                sb.append("       at ");
                sb.append(ste.toString());
                sb.append("\n");
                i++;
            }
        }
    }

    /**
     * A PlaybackEvent named N with a PLAYERS value p gives "N[N:p]"; players win over states. Any
     * other event, or one with neither attribute, gives getName().toString().
     */
    public static String eventDisplayName(final Event<?> event) {
        if (event instanceof PlaybackEvent) {
            PlaybackEvent pe = (PlaybackEvent)event;
            Object players = pe.get(EventAttribute.PLAYERS);
            Object states = pe.get(EventAttribute.STATES);
            if (null != players || null != states) {
                return String.format("%s[%s:%s]", pe.getName(), pe.getName(), null != players ? players : (null != states ? states : "?"));
            }
        }
        return event.getName().toString();
    }

    public static void main(final String[] args) {
        // The no-op writer meets platformWrite's precondition, so the calls below only fill the
        // in-memory history.
        setPlatformWriter(new IPlatformLogWriter() {
            @Override
            public void platformWrite(final String tag, final String message, final Throwable error) {
                // No-op
            }

            @Override
            public void platformWriteError(final String tag, final String message, final Throwable error) {
                // No-op
            }
        });

        // Prints the history between bars before anything is logged. The final dump then shows the
        // trace line, the log entry with its exception and up to 10 frames, and the error entry
        // marked "E".
        System.out.println("|" + getLog() + "|");
        trace("XXX", "Food");
        log("XXX", "Barf", new RuntimeException("Hey!"));
        error("XXX", "Barfed", new RuntimeException("Ho!"));
        System.out.println(getLog());
    }

    public static void logFireEvent(final Event<?> event, final EventSource eventSource) {
        // Each helper takes its text from the current formatter and routes it through log(), so it
        // is stored like any other entry unless standard-output mode is on.
        log(EVENT_TAG, eventStateLogFormatter.formatFireEvent(event, eventSource));
    }

    public static void logFireCondition(final Event<?> event, final EventSource eventSource) {
        log(CONDITION_TAG, eventStateLogFormatter.formatFireCondition(event, eventSource));
    }

    public static void logFireEventFromQueue(final Event<?> event, final EventSource eventSource) {
        log(EVENT_TAG, eventStateLogFormatter.formatFireEventFromQueue(event, eventSource));
    }

    public static void logFireEventQueued(final Event<?> event, final EventSource eventSource) {
        log(EVENT_TAG, eventStateLogFormatter.formatFireEventQueued(event, eventSource));
    }

    public static void logFireEventLater(final Event<?> event, final EventSource eventSource, final long delayMs, final String initiator) {
        log(EVENT_TAG, eventStateLogFormatter.formatFireEventLater(event, eventSource, delayMs, initiator));
    }

    public static void logStateChange(final State<?> state, final State<?> outgoingState, final String stage) {
        log(STATE_TAG, eventStateLogFormatter.formatStateChange(state, outgoingState, stage));
    }

    public static void logEventQueue(final ConcurrentLinkedQueue<QueuedEvent> queue) {
        log(EVENT_QUEUE_TAG, eventStateLogFormatter.formatEventQueue(queue));
    }

    /**
     * Read-only view of one recorded log line, built by addLogEntry and read by the listener,
     * getLog and formatLogEntry.
     */
    public interface ILogEntry {
        long getTimestamp();

        long getProcessId();

        long getThreadId();

        String getTag();

        String getMessage();

        Throwable getError();

        boolean isFlaggedAsError();
    }

    /**
     * Called synchronously for each entry that is not noisy; any Exception it throws is swallowed.
     */
    public interface ILogEntryListener {
        void logEntry(ILogEntry logEntry);
    }
}
