/*
 * Gives access to a media item's descriptive metadata.
 */
package com.syvolio.player.content;

public interface IMedia {

	IMediaMetadata getMetadata();

}
