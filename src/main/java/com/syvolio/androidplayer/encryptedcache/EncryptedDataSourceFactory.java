/*
 * Each call builds a new EncryptedDataSource sharing the one cache and fallback factory, so every
 * source keeps its own open state.
 */
package com.syvolio.androidplayer.encryptedcache;

import com.google.android.exoplayer2.upstream.DataSource;

public class EncryptedDataSourceFactory implements DataSource.Factory {
	
	private final EncryptedFileSystem efs;
	private final DataSource.Factory fallbackDataSourceFactory;

	public EncryptedDataSourceFactory(EncryptedFileSystem efs, DataSource.Factory fallbackDataSourceFactory) {
		this.efs = efs;
		this.fallbackDataSourceFactory = fallbackDataSourceFactory;
	}

	@Override
	public DataSource createDataSource() {
		return new EncryptedDataSource(efs, fallbackDataSourceFactory);
	}

}
