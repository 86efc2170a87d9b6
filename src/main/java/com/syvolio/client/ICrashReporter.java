package com.syvolio.client;

/**
 * Implement Crash reporting for platform.
 */
public interface ICrashReporter {
    
    /**
     * Called by the platform to send a crash report.
     */
    void reportCrash();
}
