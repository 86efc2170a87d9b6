/*
 * Empty media source: hasNext is always false and getNext returns null.
 */
package com.syvolio.player.content;

public class NoopLocalMedia<MediaType extends IMedia> implements ILocalMedia<MediaType> {
	@Override
	public MediaType getNext() {
		return null;
	}

	@Override
	public boolean hasNext() {
		return false;
	}

	@Override
	public String toString() {
		return "NoopLocalMedia []";
	}

}
