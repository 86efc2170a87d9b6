package com.syvolio.player.network;

/**
 * Receives the answer to a media download.
 */
public interface IMediaNetworkListener<ContentType> {

	void response(int httpStatus, ContentType response, int sizeInBytes);

	void error(String errorMessage);
}
