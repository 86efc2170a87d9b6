/*
 * Records one cached entry: the numeric id that names its file, the encrypted length, the key and
 * IV needed to decrypt it, and the metadata the cache reports back.
 */
package com.syvolio.androidplayer.encryptedcache;

import com.syvolio.player.content.IMediaMetadata;

import javax.crypto.SecretKey;

class Chunk {
	
	final int id;
	final long size;
	final transient SecretKey key;
	final transient byte[] iv;
	IMediaMetadata metadata;
	
	Chunk(int id, long size, SecretKey key, byte[] iv, IMediaMetadata metadata) {
		this.id = id;
		this.size = size;
		this.key = key;
		this.iv = iv;
		this.metadata = metadata;
	}
	
	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public String toString() {
		return "Chunk [id=" + id + ", size=" + size + ", metadata=" + metadata + "]";
	}

	@Override
	public boolean equals(Object obj) {
		return this==obj;
	}

}
