/*
 * Holds media in a bounded list where the most recently put item is returned first, and each
 * public method locks the instance. putNext refuses items once maxQueued are held, and getNext
 * removes from the head. isFilled and willQueueBeFilled measure against minQueued, so the queue
 * counts as filled before it stops accepting items.
 */
package com.syvolio.player.content;

import com.syvolio.client.logging.Development;

import java.util.LinkedList;
import java.util.Queue;

public class MediaQueue<MediaType extends IMedia> implements IMediaQueue<MediaType> {

	private static final String TAG = "MediaQueue";

	private final Queue<MediaType> queue;
	private final int minQueued;
	private final int maxQueued;

	public MediaQueue(final int minQueued, final int maxQueued) {

		// Checks run in this order: (3, 2) fails here, (0, 0) fails the next check, and (-1, 2)
		// fails the last; a minQueued of 0 makes isFilled true even when the queue is empty.
		if (maxQueued < minQueued) {
			throw new IllegalArgumentException("maxQueued must not be less than minQueued.");
		}

		if (maxQueued <= 0) {
			throw new IllegalArgumentException("maxQueued must be greater than zero.");
		}

		if (minQueued < 0) {
			throw new IllegalArgumentException("minQueued must not be less than zero.");
		}

		this.minQueued = minQueued;
		this.maxQueued = maxQueued;

		// Must stay a LinkedList, because currentSongTrackingHack casts to it to call addFirst.
		this.queue = new LinkedList<MediaType>();

	}

	@Override
	public synchronized boolean putNext(final MediaType media) {

		// With maxQueued 5 and 5 items held, the item is dropped and false is returned; media must
		// be non-null because its metadata is read for the trace on either path.
		if (maxQueued <= queue.size()) {

			Development.trace(TAG, String.format("putNext (ignored): %s", media.getMetadata()));

			return false;

		}

		Development.trace(TAG, String.format("putNext (queue size after=%d): %s", queue.size() + 1, media.getMetadata()));

		return currentSongTrackingHack(media);

	}

	// Puts the media at the head of the queue, so the most recently put media is returned next.
	private boolean currentSongTrackingHack(final MediaType media) {

		( (LinkedList<MediaType>)queue ).addFirst(media);

		return true;

	}

	@Override
	public synchronized MediaType getNext() {

		// poll returns null on an empty queue, so callers get null rather than an exception.
		MediaType media = queue.poll();

		if (null != media) {
			Development.trace(TAG, String.format("getNext (queue size after=%d): %s", queue.size(), media.getMetadata()));
		}

		return media;

	}

	@Override
	public synchronized void drain() {

		queue.clear();

	}

	@Override
	public synchronized boolean hasNext() {

		MediaType media = queue.peek();

		Development.trace(TAG, String.format("hasNext (queue size=%d): %s", queue.size(), (null != media) ? media.getMetadata() : "empty"));

		return null != media;

	}

	@Override
	public synchronized int size() {

		return queue.size();

	}

	@Override
	public synchronized boolean isFilled() {

		return minQueued <= queue.size();

	}

	@Override
	public synchronized boolean willQueueBeFilled(final int countToPut) {

		// With min 3, size 1 and countToPut 2 it returns true.
		return minQueued <= (queue.size() + countToPut);

	}

	@Override
	public synchronized String toString() {

		return String.format("MediaQueue [queued=%d, min=%d, max=%d]", queue.size(), minQueued, maxQueued);

	}

}
