package com.syvolio.player.network;

import com.syvolio.client.api.IResponse;
import com.syvolio.player.content.IMedia;

/**
 * Answer to a media download: the media, now in the cache.
 */
public interface IMediaResponse extends IResponse {

	IMedia getMedia();
}
