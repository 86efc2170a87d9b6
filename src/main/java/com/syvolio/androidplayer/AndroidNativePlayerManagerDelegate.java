/*
 * Adapts the player core's native-player calls to ExoPlayer's SimpleExoPlayer, with Uri values as
 * source keys. Play and pause are expressed through ExoPlayer's play-when-ready flag, and state
 * queries map its playback states (idle, ready, ended) to stopped, playing and ended. Timed
 * callbacks all go through the one Handler given at construction, so they run on that handler's
 * thread, and the runnable itself serves as the cancel handle. Each play builds a fresh
 * progressive media source from the shared data source and extractor factories.
 */
package com.syvolio.androidplayer;

import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;

import com.syvolio.client.logging.Development;
import com.syvolio.player.playback.NativePlayerManager;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

/**
 * NativePlayerManager delegate for Android using ExoPlayer.
 */
public class AndroidNativePlayerManagerDelegate implements
        NativePlayerManager.Delegate<Uri, SimpleExoPlayer> {
    private static final String TAG = "AndroidNativePlayerManagerDelegate";
    private final Handler handler;
    private final DataSource.Factory dataSourceFactory;
    private final DefaultExtractorsFactory extractorsFactory;

    /**
     * Initialize Android Player Manager.
     *
     * @param handler           the handler callbacks are posted to
     * @param dataSourceFactory the ExoPlayer data source factory
     * @param extractorsFactory the ExoPlayer extractors factory
     */
    public AndroidNativePlayerManagerDelegate(final Handler handler,
                                              final DataSource.Factory dataSourceFactory,
                                              final DefaultExtractorsFactory extractorsFactory) {
        super();
        this.handler = handler;
        this.dataSourceFactory = dataSourceFactory;
        this.extractorsFactory = extractorsFactory;
    }

    @Override
    public void setNormalSongLength(SimpleExoPlayer player) {
        // Not supported.
    }

    @Override
    public void setSongLength(SimpleExoPlayer player, int seconds) {
        // Not supported.
    }

    @Override
    public Uri key(final String source) {
        // The source string is parsed as is, so the key that play receives is just the Uri form of
        // that string.
        return Uri.parse(source);
    }

    @Override
    public void post(final Runnable runnable) {
        handler.post(runnable);
    }

    @Override
    public Object postDelayed(final Runnable runnable, final long delayMs) {
        // Converting to an absolute uptime keeps the delay measured on the same clock the Handler
        // uses for scheduling.
        final long time = SystemClock.uptimeMillis() + delayMs;
        handler.postAtTime(runnable, time);
        // The runnable itself is the handle that unpost expects.
        return runnable;
    }

    @Override
    public void unpost(final Object handle) {
        // Handles that are not Runnables are ignored; removeCallbacks drops every pending post of
        // that runnable, so posting the same one twice and unposting once cancels both.
        if (handle instanceof Runnable) {
            final Runnable runnable = (Runnable) handle;
            handler.removeCallbacks(runnable);
        }
    }

    @Override
    public void play(final SimpleExoPlayer nativePlayer, final Uri source) {
        // A new media source is built for each call, replacing whatever the player had prepared
        // before.
        final MediaSource mediaSource = createMediaSource(source);
        nativePlayer.prepare(mediaSource);
        // Playback starts as soon as the player reaches the ready state after preparing.
        nativePlayer.setPlayWhenReady(true);
    }

    @Override
    public void unpause(final SimpleExoPlayer nativePlayer,
                        boolean unpausedState) {
        // Paired with unpausedState, so a caller can read the play-when-ready flag and later
        // restore it as it was.
        nativePlayer.setPlayWhenReady(unpausedState);
    }

    @Override
    public boolean unpausedState(final SimpleExoPlayer nativePlayer) {
        return nativePlayer.getPlayWhenReady();
    }

    @Override
    public void pause(final SimpleExoPlayer nativePlayer) {
        nativePlayer.setPlayWhenReady(false);
    }

    @Override
    public float getVolume(final SimpleExoPlayer nativePlayer) {
        return nativePlayer.getVolume();
    }

    @Override
    public void setVolume(final SimpleExoPlayer nativePlayer, float gain) {
        nativePlayer.setVolume(gain);
    }

    @Override
    public void stop(final SimpleExoPlayer nativePlayer) {
        nativePlayer.stop();
    }

    @Override
    public void release(final SimpleExoPlayer nativePlayer) {
        nativePlayer.release();
    }

    @Override
    public boolean isPlaying(SimpleExoPlayer nativePlayer) {
        // A player that is buffering, ended or idle reports false even when play-when-ready is
        // set.
        return Player.STATE_READY == nativePlayer.getPlaybackState()
                && nativePlayer.getPlayWhenReady();
    }

    @Override
    public boolean isEnding(SimpleExoPlayer nativePlayer) {
        if (!isPlaying(nativePlayer)) {
            return false;
        } else {
            try {
                // Example: duration 180000 ms and position 178500 ms leave 1500 ms, which is under
                // 1900, so the song counts as ending.
                return 1900 > (nativePlayer.getDuration() - nativePlayer
                        .getCurrentPosition());
            } catch (final IndexOutOfBoundsException e) {
                // The player can throw here while querying the duration.
                Development.log(TAG, "getDuration threw IndexOutOfBoudsException.");
                return false;
            }
        }
    }

    @Override
    public boolean isEnded(final SimpleExoPlayer nativePlayer) {
        return Player.STATE_ENDED == nativePlayer.getPlaybackState();
    }

    @Override
    public boolean isStopped(final SimpleExoPlayer nativePlayer) {
        return Player.STATE_IDLE == nativePlayer.getPlaybackState();
    }

    @Override
    public void setPlaybackSpeed(final SimpleExoPlayer nativePlayer, final float speed) {
        // Only the tempo changes; pitch stays at 1.0.
        nativePlayer.setPlaybackParameters(new PlaybackParameters(speed, 1.0f));
    }

    @Override
    public void setNormalPlaybackSpeed(final SimpleExoPlayer nativePlayer) {
        nativePlayer.setPlaybackParameters(null);

    }

    @Override
    public long getDuration(final SimpleExoPlayer nativePlayer) {
        return nativePlayer.getDuration();
    }

    @Override
    public long getCurrentPosition(final SimpleExoPlayer nativePlayer) {
        return nativePlayer.getCurrentPosition();
    }

    private MediaSource createMediaSource(final Uri source) {
        // A progressive source plays a single media file from the data source rather than an
        // adaptive stream.
        return new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
                        .createMediaSource(MediaItem.fromUri(source));
    }

    private String toDebugString() {
        // super.toString() here is Object's form, class name plus hash code, since the class
        // extends no other type.
        return "AndroidPlayerManager "
                + "[base=" + super.toString()
                + ", handler=" + handler
                + ", dataSourceFactory=" + dataSourceFactory
                + ", extractorsFactory=" + extractorsFactory
                + ", objectId=" + System.identityHashCode(this)
                + "]";
    }

    @Override
    public String toString() {
        return toDebugString();
    }
}
