/*
 * Keeps the player's volume and log-to-disk settings in a private SharedPreferences file. read()
 * loads both into nullable fields, the setters and unsetters change only those fields, and write()
 * saves them back, so a change is lost unless write() follows it.
 */
package com.syvolio.androidplayer;

import android.content.Context;
import android.content.SharedPreferences;

import com.syvolio.player.IPreferences;

/**
 * IPreferences on the SharedPreferences file AndroidConfig.PREFERENCES. Values are held in memory
 * between read() and write().
 */
public class AndroidPreferences implements IPreferences {
    private static final String VOLUME = "volume";
    private static final String LOG_TO_DISK = "logToDisk";

    private final SharedPreferences sharedPreferences;
    private Float volume;
    private Boolean logToDisk;

    public AndroidPreferences(final Context context) {
        this.sharedPreferences = context.getSharedPreferences(AndroidConfig.PREFERENCES, Context.MODE_PRIVATE);
    }

    @Override
    public void read() {
        // An absent key reads as null rather than as its default, so callers can tell a value that
        // was never set from 1.0 or false.
        volume = sharedPreferences.contains(VOLUME) ? sharedPreferences.getFloat(VOLUME, 1f) : null;
        logToDisk = sharedPreferences.contains(LOG_TO_DISK) ? sharedPreferences.getBoolean(LOG_TO_DISK, false) : null;
    }

    @Override
    public void write() {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        if (volume != null) {
            editor.putFloat(VOLUME, volume);
        } else {
            editor.remove(VOLUME);
        }
        if (logToDisk != null) {
            editor.putBoolean(LOG_TO_DISK, logToDisk);
        } else {
            editor.remove(LOG_TO_DISK);
        }
        // apply() saves in the background and returns at once; the fields already hold the current
        // values.
        editor.apply();
    }

    @Override
    public Float getVolume() {
        return volume;
    }

    @Override
    public void setVolume(final float volume) {
        this.volume = volume;
    }

    @Override
    public void unsetVolume() {
        this.volume = null;
    }

    @Override
    public Boolean getLogToDisk() {
        return logToDisk;
    }

    @Override
    public void setLogToDisk(final boolean logToDisk) {
        this.logToDisk = logToDisk;
    }

    @Override
    public void unsetLogToDisk() {
        this.logToDisk = null;
    }
}
