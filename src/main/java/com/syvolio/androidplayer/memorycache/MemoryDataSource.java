package com.syvolio.androidplayer.memorycache;

import android.net.Uri;

import com.syvolio.client.logging.Development;
import com.syvolio.player.content.IMedia;
import com.syvolio.player.content.IMediaCache;
import com.google.android.exoplayer2.upstream.ByteArrayDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;

public class MemoryDataSource implements DataSource {

	private static final String TAG = "MemoryCache";

	private final IMediaCache<Uri, byte[], IMedia> cache;
	private final Factory fallbackDataSourceFactory;

	private DataSpec dataSpec;
	private ByteArrayDataSource byteArrayDataSource;
	private DataSource fallbackDataSource;

	public MemoryDataSource(final IMediaCache<Uri, byte[], IMedia> cache, final Factory fallbackDataSourceFactory) {
		this.cache = cache;
		this.fallbackDataSourceFactory = fallbackDataSourceFactory;
	}

	@Override
	public long open(DataSpec dataSpec) throws IOException {

		//Only requests whose position matches the absolute stream position are supported.
		if (dataSpec.absoluteStreamPosition != dataSpec.position) {
			throw new IllegalArgumentException("Data subsets are not supported.");
		}

		this.dataSpec = dataSpec;

		// A cache miss returns null and sends the request to a fresh fallback source instead.
		byte[] contentBytes = this.cache.getContent(dataSpec.uri);

		if (null != contentBytes) {

			// A new array source is built per open, so the cached bytes are read from the start
			// each time.
			this.byteArrayDataSource = new ByteArrayDataSource(contentBytes);

			return this.byteArrayDataSource.open(dataSpec);

		} else {

			Development.trace(TAG, String.format("Memory data source not found, falling back to default data source: %s", dataSpec.uri));

			this.fallbackDataSource = this.fallbackDataSourceFactory.createDataSource();

			return this.fallbackDataSource.open(dataSpec);
		}
	}

	@Override
	public int read(byte[] buffer, int offset, int readLength) throws IOException {

		// Exactly one of the two sources is set by a successful open; neither set means the source
		// is not open.
		if (null == this.byteArrayDataSource && null == this.fallbackDataSource) {
			throw new IllegalStateException("DataSource not yet opened.");
		}

		if (null != this.byteArrayDataSource) {
			return this.byteArrayDataSource.read(buffer, offset, readLength);
		} else {
			return this.fallbackDataSource.read(buffer, offset, readLength);
		}
	}

	/**
	 * Transfers from this source are not reported to listeners.
	 */
	@Override
	public void addTransferListener(TransferListener transferListener) {
	}

	@Override
	public Uri getUri() {
		return null != this.dataSpec ? this.dataSpec.uri : null;
	}

	@Override
	public void close() throws IOException {

		// Closes whichever source open created; neither is set when open threw before making one.
		if (null != this.byteArrayDataSource) {
			this.byteArrayDataSource.close();
		} else if (null != this.fallbackDataSource) {
			this.fallbackDataSource.close();
		}

		// Both sources are dropped with the spec, so the next open reads from the source it picks.
		this.byteArrayDataSource = null;
		this.fallbackDataSource = null;
		this.dataSpec = null;
	}

	@Override
	public String toString() {
		return "MemoryDataSource [dataSpec=" + dataSpec + ", byteArrayDataSource=" + byteArrayDataSource + ", fallbackDataSource=" +
				fallbackDataSource + ", cache=" + cache + ", fallbackDataSourceFactory=" + fallbackDataSourceFactory + "]";
	}
}
