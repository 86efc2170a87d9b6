/*
 * Wraps a downloaded media item with the id of the request that fetched it. It always reports
 * success and is never forbidden.
 */
package com.syvolio.player.network;

import com.syvolio.player.content.IMedia;

/**
 * A successful media download.
 */
public class UriMediaResponse implements IMediaResponse {

	private final IMedia media;
	private final int requestId;

	public UriMediaResponse(final IMedia media, final int requestId) {
		this.media = media;
		this.requestId = requestId;
	}

	@Override
	public IMedia getMedia() {
		return media;
	}

	@Override
	public int getRequestId() {
		return requestId;
	}

	@Override
	public boolean isSuccess() {
		// Only a successful download is built this way, so success is fixed.
		return true;
	}

	@Override
	public boolean isForbidden() {
		return false;
	}

	@Override
	public String toString() {
		return "UriMediaResponse [media=" + media + ", requestId=" + requestId + "]";
	}
}
