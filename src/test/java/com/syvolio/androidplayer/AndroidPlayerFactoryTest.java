package com.syvolio.androidplayer;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.syvolio.player.IPlayer;
import com.syvolio.player.PlayerListener;
import com.syvolio.player.content.IMediaMetadata;
import com.syvolio.player.network.INetwork;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The cache kinds and API types AndroidPlayerFactory offers beside the plugin's own (MEMORY,
 * COMMON), each playing a track from the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidPlayerFactoryTest {
    /**
     * Synchronized because listener callbacks add to it while the polling loop in plays reads it;
     * JUnit builds a new test object per test, so each test starts with it empty.
     */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

    private boolean plays(final AndroidCacheType cacheType, final INetwork.ApiType apiType, final String token) throws InterruptedException {
        // Waits until the local servers answer on their ports, so the player's first requests do
        // not fail.
        com.syvolio.cordovaplugins.ExampleHost.awaitStandIns();
        final Context context = RuntimeEnvironment.getApplication();
        // Local media comes from the app's assets; a request for its local-tone track makes the
        // result false.
        final IPlayer player = AndroidPlayerFactory.createPlayer(context, "http://127.0.0.1:18080", apiType, cacheType,
                new AndroidLocalMedia(context.getAssets()), 1, 1);
        player.addListener(new PlayerListener() {
            @Override
            public void waitingOnQueue(final boolean isWaiting) {}
            @Override
            public void paused(final boolean isPaused) {}
            @Override
            public void mediaPlaying() {
                heard.add("playing");
            }
            @Override
            public void inactivePlayer() {}
            @Override
            public void expired() {}
            @Override
            public void forbidden() {}
            @Override
            public void mediaPlayRequested(final IMediaMetadata metadata) {
                // Titles are kept so that a fallback to local-tone can be spotted.
                heard.add(metadata.getTitle());
            }
            @Override
            public void silence() {}
            @Override
            public void networkError() {}
            @Override
            public void volumeChanged(final float fullVolume) {}
        });
        player.startSession("customer-1", "user-1", "device-cloudbox", "main", token);
        player.play();
        // At most 300 rounds, each advancing the main looper 100 ms and sleeping 40 ms: up to 30 s
        // of looper time and about 12 s of real waiting.
        for (int i = 0; i < 300 && !heard.contains("playing"); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(40);
        }
        // The player is stopped even when the wait ran out.
        player.stop();
        return heard.contains("playing") && !heard.contains("local-tone");
    }

    @Test
    public void encryptedCachePlays() throws InterruptedException {
        // The device has room for the cache: 4 GB free.
        ShadowStatFs.registerStats(new File(RuntimeEnvironment.getApplication().getFilesDir(), AndroidConfig.ENCRYPTED_FILE_SYSTEM_PATH),
                1_000_000, 1_000_000, 1_000_000);
        assertTrue(plays(AndroidCacheType.ENCRYPTED, INetwork.ApiType.COMMON, "token-cloudbox"));
    }

    @Test
    public void noCachePlays() throws InterruptedException {
        assertTrue(plays(AndroidCacheType.NONE, INetwork.ApiType.COMMON, "token-cloudbox"));
    }

    @Test
    public void cloudboxApiPlays() throws InterruptedException {
        assertTrue(plays(AndroidCacheType.MEMORY, INetwork.ApiType.CLOUDBOX, "token-cloudbox"));
    }
}
