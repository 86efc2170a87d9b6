/*
 * Carries the data the media queue state machine reads: the current state tree, a retry count, two
 * request-failure flags and a request id, plus the network, queue, cache and local media it acts
 * on. Queue queries delegate to the shared queue. Writes go through an Editor bound to a fresh
 * copy, whose scalar fields are copied by value, so edits leave the source state unchanged. Queue
 * changes and request id increments are seen by every copy, and edited() hands back the copy once
 * the Editor's changes are done.
 */
package com.syvolio.player.content;

import com.syvolio.client.State;
import com.syvolio.client.StateTree;
import com.syvolio.player.network.INetwork;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * State of the media queue state machine. Changes are made through an Editor on a copy created by
 * prototypeNew(); copies share the queue, the cache, the local media and the request id counter.
 */
public class MediaQueueState<MediaType extends IMedia> implements State<MediaQueueStateName> {

	/**
	 * Not final so prototypeNew(state) can swap it on the copy; the copy constructor shares the
	 * reference, so the no-argument prototypeNew keeps the very same tree.
	 */
	private StateTree<MediaQueueStateName> stateTree;
	private final INetwork network;
	private final IMediaQueue<MediaType> mediaQueue;
	private final IMediaCache<?, ?, MediaType> mediaCache;
	/**
	 * Copied by value into each copy; a new state starts at 0.
	 */
	private int mediaRetries;
	private final ILocalMedia<MediaType> localMedia;
	private boolean lastMediaRequestFailed;
	private boolean lastNextMediaRequestFailed;
	// Shared between all copies of the state.
	private final AtomicInteger currentRequestId;


	/**
	 * Starts in FRESH with zero retries, both failure flags false and a new counter at 0, so the
	 * first nextRequestId returns 1.
	 */
	public MediaQueueState(final INetwork n, final IMediaQueue<MediaType> q, final IMediaCache<?, ?, MediaType> c, final ILocalMedia<MediaType> l) {

		this.stateTree = new StateTree<MediaQueueStateName>(MediaQueueStateName.FRESH);

		network = n;
		mediaQueue = q;
		mediaCache = c;

		mediaRetries = 0;

		localMedia = l;

		lastMediaRequestFailed = false;

		lastNextMediaRequestFailed = false;

		currentRequestId = new AtomicInteger(0);

	}

	/**
	 * Shallow copy: object fields are shared by reference and primitives are copied.
	 */
	public MediaQueueState(final MediaQueueState<MediaType> oldState) {

		this.stateTree = oldState.stateTree;
		this.network = oldState.network;
		this.mediaQueue = oldState.mediaQueue;
		this.mediaCache = oldState.mediaCache;
		this.mediaRetries = oldState.mediaRetries;
		this.localMedia = oldState.localMedia;
		this.lastMediaRequestFailed = oldState.lastMediaRequestFailed;
		this.lastNextMediaRequestFailed = oldState.lastNextMediaRequestFailed;
		this.currentRequestId = oldState.currentRequestId;

	}

	@Override
	public StateTree<MediaQueueStateName> getStateTree() {

		return stateTree;

	}

	public INetwork getNetwork() {

		return network;

	}

	public ILocalMedia<MediaType> getLocalMedia() {

		return localMedia;

	}

	public IMediaCache<?, ?, MediaType> getMediaCache() {

		return mediaCache;

	}

	public int getMediaRetries() {

		return mediaRetries;

	}

	public boolean isLastMediaRequestFailed() {

		return lastMediaRequestFailed;

	}

	public boolean isLastNextMediaRequestFailed() {

		return lastNextMediaRequestFailed;

	}

	/**
	 * Reads the shared counter, so it reflects nextRequestId calls made through the Editor of any
	 * copy.
	 */
	public int getRequestId() {

		return currentRequestId.get();

	}

	public boolean isQueueFilled() {

		return mediaQueue.isFilled();

	}

	public boolean willQueueBeFilled(final int countToPut) {

		return mediaQueue.willQueueBeFilled(countToPut);

	}

	public boolean queueHasNext() {

		return mediaQueue.hasNext();

	}

	public int queueSize() {

		return mediaQueue.size();

	}

	/**
	 * The tree is set on the copy before the Editor is made, so the returned editor's edited()
	 * yields a state already in the given tree.
	 */
	public Editor prototypeNew(final StateTree<MediaQueueStateName> state) {

		MediaQueueState<MediaType> mediaQueueState = new MediaQueueState<MediaType>(this);
		mediaQueueState.stateTree = state;

		return mediaQueueState.new Editor();

	}

	public Editor prototypeNew() {

		return new MediaQueueState<MediaType>(this).new Editor();

	}

	@Override
	public String toString() {

		return String.format("MediaQueueState [stateTree=%s, mediaRetries=%s, lastMediaRequestFailed=%s, lastNextMediaRequestFailed=%s, currentRequestId=%s, network=%s, mediaQueue=%s, mediaCache=%s, localMedia=%s]",
				stateTree, mediaRetries, lastMediaRequestFailed, lastNextMediaRequestFailed, currentRequestId, network, mediaQueue, mediaCache, localMedia);

	}

	@Override
	public int hashCode() {

		final int prime = 31;

		int result = 1;

		// AtomicInteger does not override hashCode, so this is the counter's identity hash, which
		// stays the same as its value changes.
		result = (prime * result) + ((null == currentRequestId) ? 0 : currentRequestId.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = (prime * result) + (lastMediaRequestFailed     ? 1231 : 1237);
		result = (prime * result) + (lastNextMediaRequestFailed ? 1231 : 1237);
		result = (prime * result) + ((null == localMedia)       ? 0 : localMedia.hashCode());
		result = (prime * result) + ((null == mediaCache)       ? 0 : mediaCache.hashCode());
		result = (prime * result) + ((null == mediaQueue)       ? 0 : mediaQueue.hashCode());
		result = (prime * result) + mediaRetries;
		result = (prime * result) + ((null == network)          ? 0 : network.hashCode());
		result = (prime * result) + ((null == stateTree)        ? 0 : stateTree.hashCode());

		return result;

	}

	@Override
	public boolean equals(final Object obj) {

		if (this == obj) {
			return true;
		}
		if (null == obj) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}

		MediaQueueState<?> other = (MediaQueueState<?>) obj;

		// AtomicInteger does not override equals, so states can be equal only when they share one
		// counter, meaning they derive from the same original; states built separately never
		// compare equal.
		if (null == currentRequestId) {

			if (null != other.currentRequestId) {
				return false;
			}

		} else if (!currentRequestId.equals(other.currentRequestId)) {
			return false;
		}

		if (lastMediaRequestFailed != other.lastMediaRequestFailed) {
			return false;
		}

		if (lastNextMediaRequestFailed != other.lastNextMediaRequestFailed) {
			return false;
		}

		if (null == localMedia) {

			if (null != other.localMedia) {
				return false;
			}

		} else if (!localMedia.equals(other.localMedia)) {
			return false;
		}

		if (null == mediaCache) {

			if (null != other.mediaCache) {
				return false;
			}

		} else if (!mediaCache.equals(other.mediaCache)) {
			return false;
		}

		if (null == mediaQueue) {

			if (null != other.mediaQueue) {
				return false;
			}

		} else if (!mediaQueue.equals(other.mediaQueue)) {
			return false;
		}

		if (mediaRetries != other.mediaRetries) {
			return false;
		}

		if (null == network) {

			if (null != other.network) {
				return false;
			}

		} else if (!network.equals(other.network)) {
			return false;
		}

		if (null == stateTree) {

			if (null != other.stateTree) {
				return false;
			}

		} else if (!stateTree.equals(other.stateTree)) {
			return false;
		}

		return true;

	}

	public class Editor {

		public void drainQueue() {

			// Acts on the queue shared by all copies, so the original state sees the drain too.
			mediaQueue.drain();

		}

		public boolean putNextInQueue(final MediaType media) {

			return mediaQueue.putNext(media);

		}

		public void setMediaRetries(final int mediaRetries) {

			MediaQueueState.this.mediaRetries = mediaRetries;

		}

		public void setLastMediaRequestFailed(final boolean lastMediaRequestFailed) {

			MediaQueueState.this.lastMediaRequestFailed = lastMediaRequestFailed;

		}

		public void setLastNextMediaRequestFailed(final boolean lastNextMediaRequestFailed) {

			MediaQueueState.this.lastNextMediaRequestFailed = lastNextMediaRequestFailed;

		}

		/**
		 * Increments the shared counter atomically and returns the new value; the id is not stored
		 * in this copy's own fields.
		 */
		public int nextRequestId() {

			return currentRequestId.incrementAndGet();

		}

		/**
		 * Returns the copy this Editor writes to, not the state prototypeNew was called on.
		 */
		public MediaQueueState<MediaType> edited() {

			return MediaQueueState.this;

		}

	}

}
