package com.syvolio.androidplayer;

/**
 * Types of cache the Android player can use.
 */
public enum AndroidCacheType {
    /**
     * Use an encrypted file system for a cache.
     */
    ENCRYPTED,

    /**
     * Use an in-memory cache (media will not persist).
     */
    MEMORY,

    /**
     * Do not do any caching.
     */
    NONE,
}
