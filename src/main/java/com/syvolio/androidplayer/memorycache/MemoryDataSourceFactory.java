/*
 * Hands the player a new MemoryDataSource on each call, all sharing the same cache and fallback
 * factory, so each source serves cached bytes when present and otherwise opens a fallback source
 * from that factory.
 */
package com.syvolio.androidplayer.memorycache;

import android.net.Uri;

import com.syvolio.player.content.IMedia;
import com.syvolio.player.content.IMediaCache;
import com.google.android.exoplayer2.upstream.DataSource;

public class MemoryDataSourceFactory implements DataSource.Factory {

	private final IMediaCache<Uri, byte[], IMedia> cache;
	private final DataSource.Factory fallbackDataSourceFactory;

	public MemoryDataSourceFactory(final IMediaCache<Uri, byte[], IMedia> cache, final DataSource.Factory fallbackDataSourceFactory) {
		this.cache = cache;
		this.fallbackDataSourceFactory = fallbackDataSourceFactory;
	}

	@Override
	public DataSource createDataSource() {
		return new MemoryDataSource(this.cache, this.fallbackDataSourceFactory);
	}
}
