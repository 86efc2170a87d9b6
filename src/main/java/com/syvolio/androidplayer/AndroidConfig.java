package com.syvolio.androidplayer;

/**
 * Basic configuration smorgasbord.
 */
public class AndroidConfig {
    /**
     * Locally stored media.
     */
    public static final String LOCAL_MEDIA_PATH = "media";

    /**
     * User agent string format.
     */
    public static final String USER_AGENT =
            "Cloud Cover Music Player (Android %s)";

    /**
     * Name of shared SharedPreferences file.
     */
    public static final String PREFERENCES = "com.syvolio.app.preferences";

    // Android Encrypted File System

    /**
     * Path to encrypted file system.
     */
    public static final String ENCRYPTED_FILE_SYSTEM_PATH = "encrypted";

    /**
     * Maximum encrypted file system cache size.
     */
    public static final long EFS_MAX_CACHE_SPACE = 2L * 1024 * 1024 * 1024;

    /**
     * Maximum number of files stored in cache.
     */
    public static final int EFS_MAX_FILES = 1000;

    /**
     * Minimum free space on local device.
     */
    public static final long EFS_MIN_FREE_SPACE = 100L * 1024 * 1024;
}
