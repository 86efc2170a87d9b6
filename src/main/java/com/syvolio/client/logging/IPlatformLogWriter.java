package com.syvolio.client.logging;

/**
 * Provide generic mechanism for writing logs in this framework.  This will be different on Android versus Java SE.
 */
public interface IPlatformLogWriter {
    /**
     * Writes one entry to the platform log; error may be null.
     */
    void platformWrite(final String tag, final String message, final Throwable error);

    /**
     * Same as platformWrite, but marks the entry as an error.
     */
    void platformWriteError(final String tag, final String message, final Throwable error);
}
