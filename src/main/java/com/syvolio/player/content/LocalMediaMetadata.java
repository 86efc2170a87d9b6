/*
 * Supplies fixed metadata for media found on the device. Only the source and title vary, the
 * playlist is a constant label and the type is always song. Every other field is null or false, so
 * such media is never cacheable or liked. equals and hashCode are driven by the source and title.
 */
package com.syvolio.player.content;

public class LocalMediaMetadata implements IMediaMetadata {

	private final String playlist;
	private final String source;
	private final String title;

	public LocalMediaMetadata(final String source, final String title) {

		// Set to the same literal that getPlaylist returns, so the field and the getter agree;
		// since it never varies, including it in hashCode still keeps the hashes of equal objects
		// equal.
		this.playlist = "Local Media";
		this.source   = source;
		this.title    = title;

	}

	@Override
	public String getAlbum() {
		return null;
	}

	@Override
	public String getArtist() {
		return null;
	}

	@Override
	public String getBackground() {
		return null;
	}

	@Override
	public String getDaypart() {
		return null;
	}

	@Override
	public Integer getDuration() {
		return null;
	}

	@Override
	public Integer getMediaId() {
		return null;
	}

	@Override
	public String getMix() {
		return null;
	}

	@Override
	public String getPlaylist() {
		return "Local Media";
	}

	@Override
	public Integer getPlaylistId() {
		return null;
	}

	@Override
	public String getSource() {
		return source;
	}

	@Override
	public String getSubtitle() {
		return null;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getType() {
		// Same string as IMediaMetadata.SONG_TYPE.
		return "song";
	}

	@Override
	public boolean isCacheable() {
		return false;
	}

	@Override
	public boolean isLiked() {
		return false;
	}

	@Override
	public String toString() {
		return
				"AndroidLocalMediaMetadata [" +
						"playlist=Local Media" +
						", title=" + title +
						", source=" + source +
						']';
	}

	@Override
	public int hashCode() {

		final int prime = 31;

		int result = 1;

		result = (prime * result) + ((playlist == null) ? 0 : playlist.hashCode());
		result = (prime * result) + ((source == null) ? 0 : source.hashCode());
		result = (prime * result) + ((title == null)  ? 0 : title.hashCode());

		return result;

	}

	@Override
	public boolean equals(final Object obj) {

		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}

		// The getClass check above makes this cast hold and keeps subclasses unequal to this
		// class.
		LocalMediaMetadata other = (LocalMediaMetadata) obj;

		// A null field matches only a null field in the other object.
		if (source == null) {

			if (other.source != null) {
				return false;
			}

		} else if (!source.equals(other.source)) {
			return false;
		}

		if (title == null) {

			if (other.title != null) {
				return false;
			}

		} else if (!title.equals(other.title)) {
			return false;
		}

		return true;

	}

}
