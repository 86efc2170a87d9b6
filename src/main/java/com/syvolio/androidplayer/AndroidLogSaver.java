/*
 * Keeps the app's logs as files in the app's private files directory and reports crashes over the
 * network. Saved-state and crash logs are gzip snapshots of Development.getLog(), rotated by
 * numeric suffix so that ".1" is always the newest and the highest index the oldest; readLogs()
 * joins both categories, each oldest first. The dev log is a separate plain-text file that
 * logEntry appends to while setLogToDisk(true) holds an open writer. readDevLog() closes that
 * writer for the length of the read and then reopens it. The private readLogs and writeLog are
 * synchronized on this instance, so a rotation cannot interleave with a read of the rotated files.
 */
package com.syvolio.androidplayer;

import android.content.Context;

import com.syvolio.client.ICrashReporter;
import com.syvolio.client.ILogSaver;
import com.syvolio.client.logging.Development;
import com.syvolio.player.PlayerConfig;
import com.syvolio.player.network.INetwork;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * AndroidLogSaver implementation.
 */
public class AndroidLogSaver implements ICrashReporter, ILogSaver {
    private static final String TAG = "AndroidPlayer";

    /**
     * Name of file to store saved logs in.
     */
    private static final String SAVED_STATE_BASENAME = "saved.log";

    /**
     * Name of the development log.
     */
    private static final String DEV_LOG_NAME = "dev.log";

    /**
     * Name of file to store crash logs in.
     */
    private static final String CRASH_BASENAME = "crash.log";

    /**
     * INetwork implementation.
     */
    private final INetwork network;

    /**
     * Where to write log files.
     */
    private final File logDir;

    /**
     * Where to write development logs.
     */
    private FileWriter devLogWriter;

    /**
     * Initialize AndroidLogSaver.
     *
     * @param context the application execution context
     * @param network the INetwork instance
     */
    public AndroidLogSaver(final Context context, final INetwork network) {
        // Taking the files directory from the application context gives the app's internal private
        // storage and keeps no reference to the caller's possibly short-lived context.
        final Context application = context.getApplicationContext();
        this.logDir = application.getFilesDir();
        this.network = network;
    }

    @Override
    public void reportCrash() {
        try {
            // If sendReport throws, the catch below skips writeLog, so no crash file is written
            // for that report.
            network.sendReport(Development.getLog());
            writeLog(AndroidLogSaver.CRASH_BASENAME);
        } catch (final Exception e) {
            Development.error(TAG, "Exception while reporting crash.", e);
        }
    }

    @Override
    public String readLogs() {
        final StringBuilder log = new StringBuilder();
        // Saved logs come before crash logs in the result, and each category is ordered oldest
        // first.
        readLogs(log, AndroidLogSaver.SAVED_STATE_BASENAME);
        readLogs(log, AndroidLogSaver.CRASH_BASENAME);
        final String result = log.toString();

        // Returns null rather than an empty string when neither category has a readable file or
        // every file is empty.
        if (result.isEmpty()) {
            return null;
        }

        return result;
    }

    @Override
    public String readDevLog() {
        // A non-null writer is the only marker that disk logging is on, and that state is restored
        // after the read.
        final boolean wasLogging = null != devLogWriter;

        if (wasLogging) {
            // Closing the writer before reading pushes out anything still buffered; entries logged
            // before setLogToDisk(true) below runs are not written to disk, because logEntry sees
            // a null writer.
            setLogToDisk(false);
        }

        final StringBuilder log = new StringBuilder();
        final File inputFile = new File(logDir, DEV_LOG_NAME);
        BufferedReader reader = null;

        // A missing or unreadable file leaves the builder empty, so the method returns null.
        if (!(inputFile.exists() && inputFile.canRead())) {
            // FIXME: Indicate failure.
        } else {
            try {
                reader =
                        new BufferedReader(
                                new InputStreamReader(
                                        new FileInputStream(inputFile)));
                // One 256K-char buffer is reused for every read, and each chunk is appended until
                // read returns -1.
                final char[] buffer = new char[256 * 1024];

                while (true) {
                    final int chars = reader.read(buffer);

                    if (-1 == chars) {
                        break;
                    }

                    log.append(buffer, 0, chars);
                }
            } catch (final IOException e) {
                // FIXME: Indicate failure.
                Development.error(TAG, "Error reading dev log file.", e);
            } finally {
                // Clean up after those reads.
                if (null != reader) {
                    try {
                        reader.close();
                    } catch (final IOException e) {
                        Development.error(TAG, "Error closing dev log file reader.", e);
                    }
                }
            }
        }

        if (wasLogging) {
            setLogToDisk(true);
        }

        final String result = log.toString();

        if (result.isEmpty()) {
            return null;
        }

        return result;
    }

    /**
     * @param log          the buffer to append the log line to
     * @param baseFileName the base file name of the log file before rotation
     */
    private synchronized void readLogs(final StringBuilder log, final String baseFileName) {
        // Read last N log files, oldest first.
        final int logsToKeep = PlayerConfig.MAX_SAVED_LOGS_PER_CATEGORY;

        // Counting down reads the highest index first, which writeLog leaves as the oldest file,
        // so the text comes out in chronological order.
        for (int logIndex = logsToKeep; logIndex > 0; --logIndex) {
            final File inputFile = new File(logDir, baseFileName + "." + logIndex);
            BufferedReader reader = null;

            if (!(inputFile.exists() && inputFile.canRead())) {
                continue;
            } else {
                try {
                    // Files must be gzip, as writeLog writes them; an IOException is logged and
                    // the loop moves on to the next index, keeping any text already appended.
                    reader =
                            new BufferedReader(
                                    new InputStreamReader(
                                            new GZIPInputStream(
                                                    new FileInputStream(inputFile))));
                    final char[] buffer = new char[256 * 1024];

                    while (true) {
                        final int chars = reader.read(buffer);

                        if (-1 == chars) {
                            break;
                        }

                        log.append(buffer, 0, chars);
                    }
                } catch (final IOException e) {
                    Development.error(TAG, "Error reading log file.", e);
                } finally {
                    // Clean up after those reads.
                    if (null != reader) {
                        try {
                            reader.close();
                        } catch (final IOException e) {
                            Development.error(TAG, "Error closing log file reader.", e);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void saveLog() {
        writeLog(AndroidLogSaver.SAVED_STATE_BASENAME);
    }

    /**
     * Write the log to an incrementally rotated file and log failures.
     *
     * @param baseFileName the base name of the rotated logs
     */
    private synchronized void writeLog(final String baseFileName) {
        // Cycle the last N log files, always keeping last N-1 files (oldest newest),
        // dropping oldest file.
        final int logsToKeep = PlayerConfig.MAX_SAVED_LOGS_PER_CATEGORY;
        File newerFile = null;

        // Example with a limit of 3: index 3 deletes ".3"; index 2 renames ".2" to ".3"; index 1
        // renames ".1" to ".2" and then writes the current log to ".1".
        for (int logIndex = logsToKeep; logIndex > 0; --logIndex) {
            final File olderFile = new File(logDir, baseFileName + "." + logIndex);

            // Drop older files as appropriate.
            if (logsToKeep == logIndex) {
                // The top slot is cleared first so the rename from the next lower index has a free
                // target.
                if (olderFile.exists()) {
                    if (olderFile.delete()) {
                        Development.trace(TAG, String.format("Dropped old log: %s", olderFile));
                    } else {
                        Development.error(TAG, String.format("Failed to drop old log: %s", olderFile), new IOException("Could not delete file."));
                    }
                }

                newerFile = olderFile;
                continue;
            }

            // Rotate other files.
            if (olderFile.exists()) {
                // A failed rename is only traced, and the file keeps its name; at index 1 this
                // means the old ".1" is then truncated and overwritten by the new snapshot.
                if (olderFile.renameTo(newerFile)) {
                    Development.trace(TAG, String.format("Rotated log: %s to %s", olderFile, newerFile));
                } else {
                    Development.trace(TAG, String.format("Failed to rotate log: %s to %s", olderFile, newerFile));
                }
            }

            // Only index 1 gets past this point and writes; higher indexes only rotate and carry
            // newerFile down.
            if (1 == logIndex) {
                Development.trace(TAG, String.format("Writing log: %s", olderFile));

            } else {
                newerFile = olderFile;
                continue;
            }

            // Save the current log.
            if (olderFile.exists() && !olderFile.canWrite()) {
                // FIXME: Add failure indication, alert user?
                continue;
            }

            Writer writer = null;

            try {
                // FileOutputStream truncates any existing file, and the text is encoded with the
                // platform default charset before being compressed.
                writer =
                        new OutputStreamWriter(
                                new GZIPOutputStream(
                                        new FileOutputStream(olderFile)));
                // Writes the whole in-memory log as it is at this moment, not just what changed
                // since the last save.
                writer.write(Development.getLog());
            } catch (final IOException e) {
                // FIXME: Add failure indication, alert user?
                Development.error(TAG, "Error writing log file.", e);
            } finally {
                // Clean up after those writes.
                if (null != writer) {
                    try {
                        // Closing the writer also finishes the gzip stream; without it the file
                        // would lack its trailer and readLogs could not decompress it fully.
                        writer.close();
                    } catch (final IOException e) {
                        Development.error(TAG, "Error closing log file.", e);
                    }
                }
            }
        }
    }

    @Override
    public void setLogToDisk(final boolean enabled) {
        try {
            if (enabled) {
                final File logFile = new File(logDir, AndroidLogSaver.DEV_LOG_NAME);
                Development.trace(TAG, String.format("Logging to disk: %s", logFile));
                // Appends, so enabling again continues the existing dev log instead of replacing
                // it; the writer it had is closed first.
                if (null != devLogWriter) {
                    devLogWriter.close();
                }
                devLogWriter = new FileWriter(logFile, true);
            } else {
                Development.trace(TAG, "Stopping logging to disk.");

                if (null != devLogWriter) {
                    devLogWriter.close();
                }

                // Setting the field to null is what turns off logEntry's disk writes.
                devLogWriter = null;
            }
        } catch (final IOException e) {
            // FIXME: Better failure indication?
            Development.error(TAG, "Failed to set up dev logging to disk.", e);
        }
    }

    @Override
    public void deleteDevLogsOnDisk() {
        final File logFile = new File(logDir, AndroidLogSaver.DEV_LOG_NAME);
        Development.trace(TAG, String.format("Deleting dev log: %s", logFile));
        // delete also returns false when the file does not exist, and this case is logged at
        // normal level, not as an error.
        if (!logFile.delete()) {
            Development.log(TAG, String.format("Unable to delete dev log: %s", logFile));
        }
    }

    @Override
    public void logEntry(Development.ILogEntry logEntry) {
        // Reading the field once means the null check and the write use the same writer even if
        // setLogToDisk replaces or clears it meanwhile; writing to a writer closed in between
        // gives an IOException that is logged.
        final FileWriter writer = devLogWriter;

        if (null != writer) {
            final StringBuilder buffer = new StringBuilder();
            Development.formatLogEntry(buffer, logEntry);

            try {
                writer.write(buffer.toString());
                // Flushing after each entry makes every entry reach the file at once, rather than
                // waiting in the FileWriter buffer.
                writer.flush();
            } catch (final IOException e) {
                Development.error(TAG, "Failed to write to dev log on disk.", e);
            }
        }
    }

    @Override
    public String toString() {
        return "AndroidLogSaver " + toCustomString();
    }

    private String toCustomString() {
        // Only the directory is shown; the open state of the dev log writer is not included.
        return "[logDir=" + logDir + "]";
    }
}
