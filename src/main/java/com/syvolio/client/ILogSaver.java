package com.syvolio.client;

import com.syvolio.client.logging.Development;

/**
 * Interface to supply logging utilities for platform.
 */
public interface ILogSaver extends Development.ILogEntryListener {

    /**
     * Saves logs to disk.
     */
    void saveLog();

    /**
     * Allows users of this interface to turn logging on/off.
     */
    void setLogToDisk(final boolean logToDisk);

    /**
     * Should delete local log files on disk.
     */
    void deleteDevLogsOnDisk();

    /**
     * Helper method to fetch any existing log from disk
     * @return null if no file exists.
     */
    String readDevLog();

    /**
     * Method to read both prior and current logs.
     * @return logs from multiple sources, typically prior and current logs.
     */
    String readLogs();

}
