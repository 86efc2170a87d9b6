/*
 * Serves playback reads for one URI at a time. On open, it looks the URI up in the encrypted
 * cache. On a hit, it decrypts the whole entry into memory and reads it through a byte-array
 * source; on a miss, it opens a fresh source from the fallback factory. Each open picks one
 * delegate, read and close forward to it, and close clears all per-open state so the instance can
 * be opened again.
 */
package com.syvolio.androidplayer.encryptedcache;

import android.net.Uri;

import com.syvolio.client.logging.Development;
import com.google.android.exoplayer2.upstream.ByteArrayDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;

public class EncryptedDataSource implements DataSource {

	private static final String TAG = "EFS";
	
	private final EncryptedFileSystem efs;
	private final DataSource.Factory fallbackDataSourceFactory;
	private DataSpec dataSpec;
	private DataSource encryptedMediaDataSource;
	private DataSource fallbackDataSource;

	EncryptedDataSource(EncryptedFileSystem efs, DataSource.Factory fallbackDataSourceFactory) {
		this.efs = efs;
		this.fallbackDataSourceFactory = fallbackDataSourceFactory;
	}

	@Override
	public long open(DataSpec dataSpec) throws IOException {
		// Rejects a spec whose position differs from its absolute stream position, that is, one
		// describing a subset of a larger stream.
		if (dataSpec.absoluteStreamPosition != dataSpec.position) {
			throw new IllegalArgumentException("Data subsets are not supported.");
		}
		this.dataSpec = dataSpec;
		// getContent returns the whole decrypted entry or null; null covers both a cache miss and
		// an entry that failed to read or decrypt, which the cache then evicts.
		byte[] content = efs.getContent(dataSpec.uri);
		if (content==null) {
			Development.trace(TAG, String.format("Encrypted data source not found, falling back to default data source: %s", dataSpec.uri));
			this.fallbackDataSource = fallbackDataSourceFactory.createDataSource();
			return fallbackDataSource.open(dataSpec);
		} else {
			// A hit moves the entry to the most recent end of the cache order, so eviction picks
			// it last.
			efs.markRecent(dataSpec.uri);
			this.encryptedMediaDataSource = new ByteArrayDataSource(content);
			return encryptedMediaDataSource.open(dataSpec);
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
		return this.dataSpec != null ? this.dataSpec.uri : null;
	}

	@Override
	public int read(byte[] buffer, int offset, int readLength) throws IOException {
		// At most one of the two delegates is set per open; neither set means the source is not
		// open.
		if (encryptedMediaDataSource == null && fallbackDataSource == null) {
			throw new IllegalStateException("DataSource not yet opened.");
		}
		if (encryptedMediaDataSource != null) {
			return encryptedMediaDataSource.read(buffer, offset, readLength);
		} else {
			return fallbackDataSource.read(buffer, offset, readLength);
		}
	}

	@Override
	public void close() throws IOException {
		if (encryptedMediaDataSource != null) {
			encryptedMediaDataSource.close();
		} else if (fallbackDataSource != null) {
			fallbackDataSource.close();
		}
		// Both delegates are dropped, so the next open reads from the source it picks.
		this.encryptedMediaDataSource = null;
		this.fallbackDataSource = null;
		this.dataSpec = null;
	}

	@Override
	public String toString() {
		return "EncryptedDataSource [dataSpec=" + dataSpec + ", encryptedMediaDataSource=" + encryptedMediaDataSource + ", fallbackDataSource="
				+ fallbackDataSource + ", efs=" + efs + ", fallbackDataSourceFactory=" + fallbackDataSourceFactory + "]";
	}

}
