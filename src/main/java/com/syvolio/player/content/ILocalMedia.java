package com.syvolio.player.content;

/**
 * A cursor over media stored on the device; hasNext must stay stable between calls to getNext.
 */
public interface ILocalMedia<MediaType extends IMedia> {

	/**
	 * Get the next media in the list of local media. This method should retrieve the next media then move the
	 * cursor to the next candidate in the list so all calls of hasNext() consistently return the same value
	 * until getNext() is called again.
	 *
	 * @return MediaT Local media item.
	 */
	MediaType getNext();

	/**
	 * @return boolean Whether or not getNext() will return a non-null value.
	 */
	boolean hasNext();

}
