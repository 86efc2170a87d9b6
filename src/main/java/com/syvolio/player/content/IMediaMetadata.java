package com.syvolio.player.content;

public interface IMediaMetadata {

	// The value of these type strings should not be changed as they represent possible values
	// for the media metadata type field.

	public static final String EXPIRED_TYPE = "expired";
	/**
	 * These strings are compared against the metadata type field, so changing them breaks
	 * matching.
	 */
	public static final String MESSAGE_TYPE = "message";
	public static final String SILENCE_TYPE = "silence";
	public static final String SONG_TYPE = "song";


	public String getAlbum();

	public String getArtist();

	public String getBackground();

	public String getDaypart();

	/**
	 * Boxed so a missing duration or id can be null.
	 */
	public Integer getDuration();

	public Integer getMediaId();

	public String getMix();

	public String getPlaylist();

	public Integer getPlaylistId();

	public String getSource();

	public String getSubtitle();

	public String getTitle();

	public String getType();

	/**
	 * A flag that indicates whether or not the media is a valid candidate for download and caching
	 * by the application.
	 *
	 * @return boolean Whether or not the media should be cached locally as a download.
	 */
	public boolean isCacheable();

	/**
	 * A flag that indicates whether or not the song is 'liked' by the user.
	 *
	 * @return boolean Whether or not the media is liked.
	 */
	public boolean isLiked();

}
