package com.syvolio.player.content;

/**
 * Queue of media waiting to play; minimum and maximum sizes decide when it counts as filled or
 * full.
 */
public interface IMediaQueue<MediaType extends IMedia> {

	void drain();

	MediaType getNext();

	boolean hasNext();

	boolean isFilled();

	boolean putNext(final MediaType media);

	int size();

	/**
	 * Estimates whether the queue would be filled after adding the given number of media items.
	 *
	 * @param countToPut The number of media items to hypothesize have been added to the queue.
	 * @return True if the queue will be filled if countToPut more tracks are added, false otherwise.
	 */
	boolean willQueueBeFilled(final int countToPut);

}
