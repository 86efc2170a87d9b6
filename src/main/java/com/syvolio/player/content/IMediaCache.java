/*
 * Declares a cache mapping keys to content, with calls to add and release references, mark entries
 * recent by key or by metadata, and fetch the least recent media.
 */
package com.syvolio.player.content;

public interface IMediaCache<KeyType, ContentType, MediaType extends IMedia> {

	ContentType getContent(final KeyType key);

	MediaType getLeastRecent();

	boolean addReference(final KeyType key);

	boolean hasContent(final KeyType key);

	boolean putContent(final KeyType key, final ContentType content, final IMediaMetadata metadata);

	void release(final KeyType key);

	void use(final KeyType key);

	void markRecent(final IMediaMetadata mediaMetadata);

	void markRecent(final KeyType key);
}
