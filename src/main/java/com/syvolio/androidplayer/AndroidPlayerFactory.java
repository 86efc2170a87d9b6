/*
 * Builds a working player from Android parts: it routes log output to logcat, picks a media cache
 * and a matching ExoPlayer data source by cache type, and joins the network, the native player
 * manager and the Player state machine on one bus. Each ExoPlayer gets a PlayerListener that
 * records its state changes on the manager's per-player state and turns them into playback events
 * on that bus. The timer and log saver of the player built last are kept in static fields, so that
 * createRemote reuses them when called then or later. Before any player is built those fields are
 * null.
 */
package com.syvolio.androidplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.syvolio.androidplayer.encryptedcache.EncryptedDataSourceFactory;
import com.syvolio.androidplayer.encryptedcache.EncryptedFileSystem;
import com.syvolio.androidplayer.encryptedcache.FileSystemException;
import com.syvolio.androidplayer.memorycache.AndroidMemoryCacheFactory;
import com.syvolio.androidplayer.memorycache.MemoryDataSourceFactory;
import com.syvolio.client.Bus;
import com.syvolio.client.BusConnector;
import com.syvolio.client.Event;
import com.syvolio.client.EventSource;
import com.syvolio.client.EventUtil;
import com.syvolio.client.logging.Development;
import com.syvolio.client.logging.IPlatformLogWriter;
import com.syvolio.player.BuildConfig;
import com.syvolio.player.IPlayer;
import com.syvolio.player.PlayerConfig;
import com.syvolio.player.PrintableSession;
import com.syvolio.player.WhichPlayer;
import com.syvolio.player.content.IMedia;
import com.syvolio.player.content.IMediaCache;
import com.syvolio.player.content.MediaQueue;
import com.syvolio.player.content.NoopCache;
import com.syvolio.player.network.INetwork;
import com.syvolio.player.network.Network;
import com.syvolio.player.network.NetworkSQS;
import com.syvolio.player.playback.NativePlayerManager;
import com.syvolio.player.playback.PlaybackEvent;
import com.syvolio.remote.IRemote;
import com.syvolio.remote.PrintableRemoteSession;
import com.syvolio.remote.Remote;
import com.syvolio.remote.RemoteAction;
import com.syvolio.remote.RemoteConfig;
import com.syvolio.remote.RemoteNetwork;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Creates the player, and the remote, from their Android parts and joins them. channelKey is the
 * API base address every request starts with.
 */
public class AndroidPlayerFactory {
    private static final String TAG = "AndroidPlayerFactory";
    /**
     * 64 × 1024 × 1024 = 67,108,864 bytes, the size given to the memory cache when cacheType is
     * MEMORY.
     */
    private static final int MEMORY_CACHE_BYTES = 64 * 1024 * 1024;
    /**
     * Written by every player build and read by createRemote; a later build overwrites them, so a
     * remote always joins the most recent player's timer and log saver.
     */
    private static AndroidTimer playerTimer;
    private static AndroidLogSaver playerLogSaver;

    public static IPlayer createPlayer(final Context context, final String channelKey, final INetwork.ApiType apiType,
            final AndroidCacheType cacheType, final AndroidLocalMedia localMedia, final int minQueued, final int maxQueued) {
        // Builds with withRemote false, so the pair's remote is null and only the player is
        // returned.
        return createPlayerAndRemote(context, channelKey, apiType, cacheType, localMedia, minQueued, maxQueued, false).getPlayer();
    }

    public static PlayerAndRemote createPlayerAndRemote(final Context context, final String channelKey, final INetwork.ApiType apiType,
            final AndroidCacheType cacheType, final AndroidLocalMedia localMedia, final int minQueued, final int maxQueued) {
        // Same build, but the remote is created after the player, once the static timer and log
        // saver already hold this player's.
        return createPlayerAndRemote(context, channelKey, apiType, cacheType, localMedia, minQueued, maxQueued, true);
    }

    private static PlayerAndRemote createPlayerAndRemote(final Context context, final String channelKey, final INetwork.ApiType apiType,
            final AndroidCacheType cacheType, final AndroidLocalMedia localMedia, final int minQueued, final int maxQueued,
            final boolean withRemote) {
        // Replaces the process-wide log writer on every build: debug output goes to Log.d and
        // errors go to Log.e.
        Development.setPlatformWriter(new IPlatformLogWriter() {
            @Override
            public void platformWrite(final String tag, final String message, final Throwable error) {
                Log.d(tag, message, error);
            }

            @Override
            public void platformWriteError(final String tag, final String message, final Throwable error) {
                Log.e(tag, message, error);
            }
        });
        // Handler on the main looper; the native player delegate, the timer and the hard restart
        // all post through it, and the ExoPlayers use the same looper.
        final Handler handler = new Handler(context.getMainLooper());
        final BusConnector bus = new BusConnector();
        final PrintableSession session = new PrintableSession(BuildConfig.VERSION_NAME);

        // Plain network source whose user agent is formatted with the Android release. The
        // encrypted and memory sources fall back to it, and with no cache it is used directly.
        final DataSource.Factory fallbackDataSourceFactory =
                new DefaultDataSourceFactory(context, String.format(AndroidConfig.USER_AGENT, Build.VERSION.RELEASE));
        final IMediaCache<Uri, byte[], IMedia> cache;
        final DataSource.Factory dataSourceFactory;
        // The cache and the data source must agree. ENCRYPTED and MEMORY sources read from the
        // very cache they are built on, while any other type gets a NoopCache and the plain
        // source.
        switch (cacheType) {
            case ENCRYPTED:
                final EncryptedFileSystem efs;
                try {
                    efs = EncryptedFileSystem.createInstance(new File(context.getFilesDir(), AndroidConfig.ENCRYPTED_FILE_SYSTEM_PATH));
                } catch (final FileSystemException e) {
                    // A file system that cannot be opened stops the whole build; it does not fall
                    // back to another cache type.
                    throw new IllegalStateException("Encrypted cache unavailable.", e);
                }
                cache = efs;
                dataSourceFactory = new EncryptedDataSourceFactory(efs, fallbackDataSourceFactory);
                break;
            case MEMORY:
                cache = AndroidMemoryCacheFactory.createMemoryCache(MEMORY_CACHE_BYTES);
                dataSourceFactory = new MemoryDataSourceFactory(cache, fallbackDataSourceFactory);
                break;
            default:
                cache = new NoopCache<>();
                dataSourceFactory = fallbackDataSourceFactory;
                break;
        }

        // The next-media path is picked by API type, and the fourth argument is true only when
        // cacheType is NONE. The cache and the queue delegate are the same ones the player uses.
        final Network<Uri, byte[]> network = new Network<>(session, channelKey,
                INetwork.ApiType.CLOUDBOX.equals(apiType) ? PlayerConfig.CLOUDBOX_MEDIA_NEXT_PATH : PlayerConfig.MEDIA_NEXT_PATH,
                AndroidCacheType.NONE.equals(cacheType), cache, new NetworkSQS(new AndroidNetworkSQSDelegate(context)),
                new AndroidNetworkDelegate());

        final AndroidNativePlayerManagerDelegate delegate =
                new AndroidNativePlayerManagerDelegate(handler, dataSourceFactory, new DefaultExtractorsFactory());
        // Players are created inside the manager's constructor, so their listeners find the
        // manager here once it exists.
        final AtomicReference<NativePlayerManager<IMedia, Uri, byte[], SimpleExoPlayer>> manager = new AtomicReference<>();
        final NativePlayerManager<IMedia, Uri, byte[], SimpleExoPlayer> playerManager = new NativePlayerManager<>(cache,
                new NativePlayerManager.NativePlayerFactory<SimpleExoPlayer>() {
                    @Override
                    public SimpleExoPlayer createPlayer(final Bus bus, final WhichPlayer which) {
                        // Built on the main looper, so player callbacks arrive on the thread the
                        // handler posts to.
                        final SimpleExoPlayer player = new SimpleExoPlayer.Builder(context).setLooper(context.getMainLooper()).build();
                        player.addListener(new PlayerListener(bus, which, manager));
                        return player;
                    }
                }, delegate, bus);
        // Must be set before any player event is delivered, because a listener that ran earlier
        // would read null from the reference.
        manager.set(playerManager);

        final AndroidTimer timer = new AndroidTimer(context, handler);
        final AndroidLogSaver logSaver = new AndroidLogSaver(context, network);
        // One AndroidLogSaver fills two parameters here, and it is also what createRemote passes
        // to the remote as its crash reporter.
        final com.syvolio.player.Player<Uri, byte[], IMedia> player = new com.syvolio.player.Player<>(bus, session,
                playerManager, new MediaQueue<IMedia>(minQueued, maxQueued), cache, localMedia, network, timer, logSaver,
                logSaver, new AndroidPreferences(context), apiType, new com.syvolio.player.Player.Delegate<Uri, byte[], IMedia>() {
                    @Override
                    public void hardRestart(final com.syvolio.player.Player<Uri, byte[], IMedia> player) {
                        // A hard restart asked for by the player is carried out by AndroidRestart,
                        // using the main handler.
                        AndroidRestart.restart(context, handler);
                    }
                });
        // The player's system behavior is initialized before the statics are published and before
        // a remote is built.
        player.getSystemBehavior().init();
        playerTimer = timer;
        playerLogSaver = logSaver;
        return new PlayerAndRemote(player, withRemote ? createRemote(context, channelKey) : null);
    }

    /**
     * Builds a remote on the timer and crash reporter of the player built last, so that a remote
     * asked for after a player made without one joins that player's parts.
     */
    public static IRemote createRemote(final Context context, final String channelKey) {
        final PrintableRemoteSession remoteSession = new PrintableRemoteSession(BuildConfig.VERSION_NAME);
        final BusConnector remoteBus = new BusConnector();
        final RemoteNetwork remoteNetwork = new RemoteNetwork(remoteSession, new AndroidRemoteApiDelegate(),
                new AndroidRemoteSqsDelegate(context), channelKey);
        // playerTimer and playerLogSaver are read at call time, so they belong to the player built
        // last, or are null if none has been built.
        final Remote remote = new Remote(remoteSession, new RemoteAction(remoteBus), remoteNetwork, playerTimer, playerLogSaver,
                new RemoteConfig());
        // The behavior is put on the remote bus before init runs.
        remoteBus.connect(remote.getSystemBehavior());
        remote.getSystemBehavior().init();
        return remote;
    }

    /**
     * Tells the playback state machine what one native player does, and keeps its last state on
     * its PerPlayerState. The end watch fires player_ending through it, so that a track that ends
     * without one, as one too short for a crossfade does, gets it before player_ended.
     */
    private static final class PlayerListener implements Player.Listener, Bus {
        private final Bus bus;
        private final WhichPlayer which;
        private final AtomicReference<NativePlayerManager<IMedia, Uri, byte[], SimpleExoPlayer>> manager;
        /**
         * True once the end watch has sent an event through this listener. It is cleared on ENDED
         * and while buffering, so the next track can fire player_ending again.
         */
        private boolean endingFired;

        PlayerListener(final Bus bus, final WhichPlayer which,
                final AtomicReference<NativePlayerManager<IMedia, Uri, byte[], SimpleExoPlayer>> manager) {
            this.bus = bus;
            this.which = which;
            this.manager = manager;
        }

        @Override
        public void onPlayerStateChanged(final boolean playWhenReady, final int playbackState) {
            // Each change first stores playWhenReady and the state on the PerPlayerState, then
            // maps the state to an event.
            final NativePlayerManager<IMedia, Uri, byte[], SimpleExoPlayer> manager = this.manager.get();
            final NativePlayerManager.PerPlayerState<SimpleExoPlayer> state = manager.getPerPlayerState(which);
            state.lastPlayWhenReady = playWhenReady;
            state.lastPlayerState = playbackState;
            // For example, a short track reaches READY with play on, so the end watch is
            // scheduled. If it ends before the watch fires, ENDED finds endingFired false and
            // fires player_ending, then player_ended, in that order.
            switch (playbackState) {
                case Player.STATE_READY:
                    state.lastPlayerStateDisplayName = "READY";
                    if (playWhenReady) {
                        // A watch that is already scheduled is cancelled first, so repeated READY
                        // states leave only one scheduled.
                        if (null != state.watchForEnding) {
                            manager.getDelegate().unpost(state.watchForEnding);
                        }
                        // Passes this listener as the bus, so the watch's event goes through
                        // handleEvent, which sets endingFired before forwarding it.
                        NativePlayerManager.watchForEnding(this, manager.getDelegate(), state);
                        EventUtil.fireEvent(PlaybackEvent.player_playing(which), bus, TAG, "onPlayerStateChanged");
                    }
                    break;
                case Player.STATE_ENDED:
                    state.lastPlayerStateDisplayName = "ENDED";
                    if (!endingFired) {
                        EventUtil.fireEvent(PlaybackEvent.player_ending(which), bus, TAG, "onPlayerStateChanged");
                    }
                    // Cleared before player_ended, so the flag starts false for whatever this
                    // player plays next.
                    endingFired = false;
                    EventUtil.fireEvent(PlaybackEvent.player_ended(which), bus, TAG, "onPlayerStateChanged");
                    break;
                case Player.STATE_IDLE:
                    state.lastPlayerStateDisplayName = "IDLE";
                    EventUtil.fireEvent(PlaybackEvent.player_stopped(which), bus, TAG, "onPlayerStateChanged");
                    break;
                // The only other ExoPlayer state is buffering, which is shown as BUFFERING and
                // clears the flag without firing an event.
                default:
                    state.lastPlayerStateDisplayName = "BUFFERING";
                    endingFired = false;
                    break;
            }
        }

        @Override
        public void handleEvent(final Event<?> event, final EventSource source) {
            // Any event sent through this bus sets the flag, not only player_ending; the event
            // then goes on to the real bus unchanged.
            endingFired = true;
            bus.handleEvent(event, source);
        }

        @Override
        public void onPlayerError(final ExoPlaybackException error) {
            // The log names the player that failed. player_error then follows, and nothing is
            // recorded on the PerPlayerState.
            Development.error(TAG, String.format("Player error (%s)", which), error);
            EventUtil.fireEvent(PlaybackEvent.player_error(which), bus, TAG, "onPlayerError");
        }
    }
}
