package com.syvolio.player.network;

import com.syvolio.client.api.IResponse;
import com.syvolio.player.content.IMediaMetadata;

/**
 * Answer to a next-media request: the metadata of the media to download.
 */
public interface IUriResponse extends IResponse {

	IMediaMetadata getMetadata();
}
