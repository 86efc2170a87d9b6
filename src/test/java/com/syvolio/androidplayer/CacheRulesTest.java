/*
 * Checks three cache rules. The memory and encrypted data sources serve a cached URI from the
 * cache and any other URI from a fallback, even when the same source is reopened. A memory cache
 * past its limit evicts on the next put but spares referenced entries. NativePlayerManager drops a
 * track from the memory cache once a later play on the same player replaces it.
 */
package com.syvolio.androidplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.ByteArrayDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.syvolio.androidplayer.encryptedcache.EncryptedDataSourceFactory;
import com.syvolio.androidplayer.encryptedcache.EncryptedFileSystem;
import com.syvolio.androidplayer.memorycache.AndroidMemoryCacheFactory;
import com.syvolio.androidplayer.memorycache.MemoryDataSourceFactory;
import com.syvolio.client.Bus;
import com.syvolio.client.logging.Development;
import com.syvolio.client.logging.QuietLogWriter;
import com.syvolio.player.WhichPlayer;
import com.syvolio.player.content.IMedia;
import com.syvolio.player.content.IMediaCache;
import com.syvolio.player.content.IMediaMetadata;
import com.syvolio.player.content.LocalMediaMetadata;
import com.syvolio.player.content.MetadataOnlyMedia;
import com.syvolio.player.playback.NativePlayerManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * How the caches keep and hand out media: the data sources ExoPlayer reads through, the memory
 * cache's limit and the player manager's use of it.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheRulesTest {
    private final Uri cached = Uri.parse("http://127.0.0.1:18080/files/101.wav");
    private final Uri uncached = Uri.parse("http://127.0.0.1:18080/files/102.wav");
    /**
     * A limit of 2, which the eviction test fills with the references to one entry; JUnit's new
     * object per test gives each test a fresh cache.
     */
    private final IMediaCache<Uri, byte[], IMedia> memory = AndroidMemoryCacheFactory.createMemoryCache(2);

    @Before
    public void quietLog() {
        // Logging goes nowhere, as the caches and manager are built directly here with no other
        // platform writer set.
        Development.setPlatformWriter(new QuietLogWriter());
    }

    @Test
    public void aDataSourceReopenedForAnUncachedUriReadsTheFallback() throws Exception {
        final File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), AndroidConfig.ENCRYPTED_FILE_SYSTEM_PATH);
        // Free space is registered for the cache directory before EncryptedFileSystem is created
        // on it.
        ShadowStatFs.registerStats(dir, 1_000_000, 1_000_000, 1_000_000);
        final EncryptedFileSystem efs = EncryptedFileSystem.createInstance(dir);
        // Metadata whose isCacheable answers true and every other method null, so the encrypted
        // file system stores the content.
        final IMediaMetadata cacheable = (IMediaMetadata) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { IMediaMetadata.class }, (proxy, method, args) -> "isCacheable".equals(method.getName()) ? true : null);
        assertTrue(efs.putContent(cached, new byte[] { 1 }, cacheable));
        memory.putContent(cached, new byte[] { 1 }, null);
        // The fallback always yields the single byte 9, while both caches hold the byte 1 under
        // the cached URI, so the first byte tells which one answered.
        final DataSource.Factory fallback = () -> new ByteArrayDataSource(new byte[] { 9 });

        // Each source is opened for the cached URI and then reopened for the other, checking that
        // the second open switches to the fallback.
        for (final DataSource source : new DataSource[] { new MemoryDataSourceFactory(memory, fallback).createDataSource(),
                new EncryptedDataSourceFactory(efs, fallback).createDataSource() }) {
            assertEquals(1, firstByte(source, cached));
            assertEquals(9, firstByte(source, uncached));
        }
    }

    /**
     * Opens the URI, reads one byte and closes; the byte is returned as a signed int, which holds
     * the values 1 and 9 used here.
     */
    private static int firstByte(final DataSource source, final Uri uri) throws IOException {
        source.open(new DataSpec(uri));
        final byte[] buffer = new byte[1];
        source.read(buffer, 0, 1);
        source.close();
        return buffer[0];
    }

    @Test
    public void aMemoryCachePastItsSizeEvictsOnTheNextPut() {
        final Uri third = Uri.parse("http://127.0.0.1:18080/files/103.wav");
        memory.putContent(cached, new byte[] { 1 }, null);
        memory.use(cached);
        memory.addReference(cached);
        // Its two references in use fill the cache, so this put evicts nothing and goes past the size.
        memory.putContent(uncached, new byte[] { 2 }, null);
        // Now past its limit, the cache frees room on this put by dropping uncached; cached keeps
        // its references and stays, and third is added.
        memory.putContent(third, new byte[] { 3 }, null);
        assertFalse("the oldest entry not in use makes room", memory.hasContent(uncached));
        assertTrue(memory.hasContent(cached));
        assertTrue(memory.hasContent(third));
    }

    @Test
    public void eachPlayReleasesTheTrackPlayedBeforeIt() {
        // Work the manager posts to the player's thread is collected here and run only after all
        // three plays.
        final List<Runnable> posted = new ArrayList<>();
        // key turns the string into a Uri, post queues the runnable, toString gives a name, and
        // every other call returns null.
        @SuppressWarnings("unchecked")
        final NativePlayerManager.Delegate<Uri, Object> delegate = (NativePlayerManager.Delegate<Uri, Object>) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] { NativePlayerManager.Delegate.class }, (proxy, method, args) -> {
                    if ("key".equals(method.getName())) {
                        return Uri.parse((String) args[0]);
                    } else if ("post".equals(method.getName())) {
                        posted.add((Runnable) args[0]);
                    }
                    return "toString".equals(method.getName()) ? "delegate" : null;
                });
        // A separate cache with a limit of 10, so nothing is evicted for size and only the
        // manager's releases remove entries.
        final IMediaCache<Uri, byte[], IMedia> memory = AndroidMemoryCacheFactory.createMemoryCache(10);
        final NativePlayerManager<IMedia, Uri, byte[], Object> manager = new NativePlayerManager<>(memory,
                new NativePlayerManager.NativePlayerFactory<Object>() {
                    @Override
                    public Object createPlayer(final Bus bus, final WhichPlayer which) {
                        return which;
                    }
                }, delegate, null);
        final Uri first = Uri.parse("http://127.0.0.1:18080/files/103.wav");
        for (final Uri uri : new Uri[] { first, cached, uncached }) {
            memory.putContent(uri, new byte[] { 1 }, null);
        }
        manager.play(WhichPlayer.ROTATION_A, new MetadataOnlyMedia(new LocalMediaMetadata(first.toString(), "first")));
        // The second play comes before the first has run on the player's thread.
        manager.play(WhichPlayer.ROTATION_A, new MetadataOnlyMedia(new LocalMediaMetadata(cached.toString(), "second")));
        manager.play(WhichPlayer.ROTATION_A, new MetadataOnlyMedia(new LocalMediaMetadata(uncached.toString(), "third")));
        for (final Runnable runnable : posted) {
            runnable.run();
        }
        // Both earlier tracks are gone, the second one too, although it was replaced before any
        // posted work ran.
        assertFalse(memory.hasContent(first));
        assertFalse(memory.hasContent(cached));
        assertTrue("the track that plays stays", memory.hasContent(uncached));
    }
}
