package com.syvolio.client.logging;

/**
 * Drops every log line, for the unit tests that run the code without the factory that sets a
 * platform writer.
 */
public class QuietLogWriter implements IPlatformLogWriter {
    @Override
    public void platformWrite(final String tag, final String message, final Throwable error) {}

    @Override
    public void platformWriteError(final String tag, final String message, final Throwable error) {}
}
