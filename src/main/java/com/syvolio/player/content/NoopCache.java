/*
 * Cache that stores nothing: puts and reference additions report false, lookups report absence or
 * null, and use, release and markRecent ignore their arguments, so callers always see a miss.
 */
package com.syvolio.player.content;

public class NoopCache<KeyType> implements IMediaCache<KeyType, byte[], IMedia> {

	@Override
	public boolean putContent(KeyType key, byte[] data, IMediaMetadata media) {
		// False tells the caller the data was not kept.
		return false;
	}

	@Override
	public boolean addReference(KeyType key) {
		return false;
	}

	@Override
	public byte[] getContent(KeyType key) {
		return null;
	}

	@Override
	public boolean hasContent(KeyType schedule) {
		return false;
	}

	@Override
	public void use(final KeyType KeyType) {
	}

	@Override
	public void release(KeyType key) {	
	}

	@Override
	public void markRecent(KeyType keyType) {
	}

	@Override
	public void markRecent(IMediaMetadata media) {
	}

	@Override
	public IMedia getLeastRecent() {
		return null;
	}

	@Override
	public String toString() {
		return "NoopCache []";
	}

}
