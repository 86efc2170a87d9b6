/*
 * Builds a byte-array media cache capped at nBytesMax, with a MemoryCache delegate that turns each
 * Uri into a key and measures and logs its content.
 */
package com.syvolio.androidplayer.memorycache;

import android.net.Uri;

import com.syvolio.player.content.IMedia;
import com.syvolio.player.content.IMediaCache;
import com.syvolio.player.content.MemoryCache;

import java.util.Arrays;

public class AndroidMemoryCacheFactory {

	public static IMediaCache<Uri, byte[], IMedia> createMemoryCache(final int nBytesMax) {

		IMediaCache<Uri, byte[], IMedia> mediaCache = new MemoryCache<>(nBytesMax, new MemoryCache.Delegate<Uri,byte[]>() {

			@Override
			public String key(Uri k) {
				// Dropping the query makes a.mp4?t=1 and a.mp4?t=2 share one cache entry.
				return k.buildUpon().clearQuery().build().toString();
			}

			@Override
			public int contentSize(byte[] v) {
				// Null content counts as zero bytes toward the cap.
				return null != v ? v.length : 0;
			}

			@Override
			public String contentLogRepresentation(byte[] v) {
				// Logs at most the first 10 bytes.
				return null != v ? Arrays.toString(Arrays.copyOf(v, Math.min(v.length, 10))) : null;
			}});

		return mediaCache;
	}
}
