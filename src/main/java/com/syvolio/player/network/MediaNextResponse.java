/*
 * Turns the JSON payload of a "next media" reply into an object that is both the reply
 * (IUriResponse) and the track's metadata (IMediaMetadata). The constructor reads the optional
 * "song", "artist" and "album" objects once and fills every field, and the getters only return
 * those stored values. Success depends only on whether the song carried a "uri" object. The equals
 * and hashCode methods compare all fields except liked.
 */
package com.syvolio.player.network;

import com.syvolio.player.content.IMediaMetadata;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaNextResponse implements IUriResponse, IMediaMetadata {
	private boolean cacheable;
	private final String type = "song";
	/**
	 * When the payload has no "song" object, these and the Integer fields below stay null, but
	 * album and the flags still get values.
	 */
	private String source, title, subtitle, background, album, daypart, mix, playlist;
	private String artist;
	private Integer mediaid, duration, playlistid;
	private boolean liked;
	
	private final boolean success;
	private final int requestId;
	
	/**
	 * Missing sub-objects are skipped rather than rejected, so an empty payload still builds an
	 * object, which then reports isSuccess false.
	 */
	public MediaNextResponse(final JSONObject payload, final int requestId) {
		final JSONObject song = payload.optJSONObject("song");
		if(song != null) {
			JSONObject uri = song.optJSONObject("uri");
			if(uri != null) {
				// optString returns "" when "mp4" is absent, so source becomes non-null and counts
				// as success as soon as the "uri" object exists.
				this.source = uri.optString("mp4");
			}
			// optInt yields 0 for a missing or non-numeric key, so a song without these keys gives
			// 0, not null.
			this.mediaid = song.optInt("mediaid");
			this.title = song.optString("name");
			this.duration = song.optInt("duration");
			
			// Reading with opt and testing instanceof turns anything that is not a string, such as
			// a number or JSON null, into "" instead of its text form.
			final Object daypartObj = song.opt("daypart");
			this.daypart = daypartObj instanceof String ? (String) daypartObj : "";
			final Object mixObj = song.opt("mix");
			this.mix = mixObj instanceof String ? (String) mixObj : "";
			final Object playlistObj = song.opt("playlist");
			this.playlist = playlistObj instanceof String ? (String) playlistObj : "";
			this.playlistid = song.optInt("playlistid");
			// The key defaults to true when absent, but without a "song" object the field keeps
			// its Java default of false.
			this.cacheable = song.optBoolean("cacheable", true);
			// The flag is sent as a number, and any non-zero value counts as liked; a missing key
			// reads as 0.
			this.liked = song.optInt("liked", 0) != 0;
		}
		
		final JSONObject artist = payload.optJSONObject("artist");
		if(artist != null) {
			// The artist name fills both fields, and subtitle may be extended with the album name
			// below.
			this.subtitle = artist.optString("name");
			this.artist = artist.optString("name");
		}
		
		JSONObject album = payload.optJSONObject("album");
		if(album != null) {
			this.album = album.optString("name", "");
			if(!this.album.isEmpty()) {
				// For artist "A" and album "B" the subtitle becomes "A - B"; with no artist object
				// it becomes " - B". An empty album name leaves the subtitle unchanged.
				this.subtitle = String.format("%s - %s", this.subtitle != null ? this.subtitle : "", this.album);
			}
			this.background = album.optString("thumb_url");
		} else {
			// This branch and the "" default above mean album is never null once the constructor
			// ends.
			this.album = "";
		}
		this.success = source != null;
		this.requestId = requestId;
	}
	/**
	 * Throws JSONException when the text is not a JSON object; the int constructor then does all
	 * the field reading.
	 */
	public MediaNextResponse(final String jsonStr, final int requestId) throws JSONException {
		this(new JSONObject(jsonStr), requestId);
	}
	@Override
	public boolean isSuccess() {
		return success;
	}
	@Override
	public int getRequestId() {
		return requestId;
	}
	@Override
	public String getSource() {
		return source;
	}
	@Override
	public Integer getMediaId() {
		return mediaid;
	}
	@Override
	public String getTitle() {
		return title;
	}
	@Override
	public String getSubtitle() {
		return subtitle;
	}
	@Override
	public String getBackground() {
		return background;
	}
	@Override
	public String getArtist() {
		return artist;
	}
	@Override
	public String getAlbum() {
		return album;
	}
	@Override
	public String getDaypart() {
		return daypart;
	}
	@Override
	public String getMix() {
		return mix;
	}
	@Override
	public String getPlaylist() {
		return playlist;
	}
	@Override
	public Integer getPlaylistId() {
		return playlistid;
	}
	@Override
	public Integer getDuration() {
		return duration;
	}
	@Override
	public boolean isCacheable() {
		return cacheable;
	}
	@Override
	public boolean isLiked() {
		return liked;
	}
	
	/**
	 * The object is its own metadata, so callers get this same instance back.
	 */
	@Override
	public IMediaMetadata getMetadata() {
		return this;
	}
	
	/**
	 * This reply type never reports a forbidden result.
	 */
	@Override
	public boolean isForbidden() {
		return false;
	}
	
	
	@Override
	public String getType() {
		return type;
	}
	
	@Override
	public String toString() {
		return "MediaNextResponse [type=" + type + ", source=" + source + ", mediaid=" + mediaid + ", title=" + title
				+ ", subtitle=" + subtitle + ", artist=" + artist + ", album=" + album 
				+ ", daypart=" + daypart + ", mix=" + mix+ ", playlist=" + playlist+ ", playlistid=" + playlistid
				+ ", duration=" + duration + ", background=" + background + ", cacheable=" + cacheable +
				  ", success=" + success + ", requestId=" + requestId + "]";
	}
	@Override
	public int hashCode() {
		// Booleans use 1231 and 1237, the same values Boolean.hashCode uses, and any null field
		// adds 0.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((album == null) ? 0 : album.hashCode());
		result = prime * result + ((artist == null) ? 0 : artist.hashCode());
		result = prime * result + ((background == null) ? 0 : background.hashCode());
		result = prime * result + (cacheable ? 1231 : 1237);
		result = prime * result + ((daypart == null) ? 0 : daypart.hashCode());
		result = prime * result + ((duration == null) ? 0 : duration.hashCode());
		result = prime * result + ((mediaid == null) ? 0 : mediaid.hashCode());
		result = prime * result + ((mix == null) ? 0 : mix.hashCode());
		result = prime * result + ((playlist == null) ? 0 : playlist.hashCode());
		result = prime * result + ((playlistid == null) ? 0 : playlistid.hashCode());
		result = prime * result + requestId;
		result = prime * result + ((source == null) ? 0 : source.hashCode());
		result = prime * result + ((subtitle == null) ? 0 : subtitle.hashCode());
		result = prime * result + (success ? 1231 : 1237);
		result = prime * result + ((title == null) ? 0 : title.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		// Fields are compared in the same order as in hashCode, null-safely. Two replies with
		// equal content but different request ids are not equal.
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		MediaNextResponse other = (MediaNextResponse) obj;
		if (album == null) {
			if (other.album != null) {
				return false;
			}
		} else if (!album.equals(other.album)) {
			return false;
		}
		if (artist == null) {
			if (other.artist != null) {
				return false;
			}
		} else if (!artist.equals(other.artist)) {
			return false;
		}
		if (background == null) {
			if (other.background != null) {
				return false;
			}
		} else if (!background.equals(other.background)) {
			return false;
		}
		if (cacheable != other.cacheable) {
			return false;
		}
		if (daypart == null) {
			if (other.daypart != null) {
				return false;
			}
		} else if (!daypart.equals(other.daypart)) {
			return false;
		}
		if (duration == null) {
			if (other.duration != null) {
				return false;
			}
		} else if (!duration.equals(other.duration)) {
			return false;
		}
		if (mediaid == null) {
			if (other.mediaid != null) {
				return false;
			}
		} else if (!mediaid.equals(other.mediaid)) {
			return false;
		}
		if (mix == null) {
			if (other.mix != null) {
				return false;
			}
		} else if (!mix.equals(other.mix)) {
			return false;
		}
		if (playlist == null) {
			if (other.playlist != null) {
				return false;
			}
		} else if (!playlist.equals(other.playlist)) {
			return false;
		}
		if (playlistid == null) {
			if (other.playlistid != null) {
				return false;
			}
		} else if (!playlistid.equals(other.playlistid)) {
			return false;
		}
		if (requestId != other.requestId) {
			return false;
		}
		if (source == null) {
			if (other.source != null) {
				return false;
			}
		} else if (!source.equals(other.source)) {
			return false;
		}
		if (subtitle == null) {
			if (other.subtitle != null) {
				return false;
			}
		} else if (!subtitle.equals(other.subtitle)) {
			return false;
		}
		if (success != other.success) {
			return false;
		}
		if (title == null) {
			if (other.title != null) {
				return false;
			}
		} else if (!title.equals(other.title)) {
			return false;
		}
		if (type == null) {
			if (other.type != null) {
				return false;
			}
		} else if (!type.equals(other.type)) {
			return false;
		}
		return true;
	}
	
	

	

}
