package com.syvolio.player.network;

import com.syvolio.player.content.IMediaMetadata;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model class for JSON responses from the `uri` endpoint for a message.
 */
public class UriMessageResponse implements IUriResponse, IMediaMetadata {

    private final int requestId;
    private final boolean success;
    /**
     * The type and the empty metadata fields are constant for every message response. They take
     * part in equals and hashCode, so two message responses differ only in source, mediaid, title,
     * success and requestId.
     */
    private final String type = "message";
    private String source;
    private Integer mediaid;
    private String title;
    private final String subtitle = "";
    private final String artist = "";
    private final String album = "";
    private final String dayparting = "";
    private final String mix = "";
    private final String playlist = "";
    /**
     * Duration is always null for messages. Consumers of getDuration must accept null here.
     */
    private final Integer duration = null;
    private final String background = "";
    private final boolean cacheable = true;


    /**
     * Object constructor that parses a JSON response for a `uri` call into this model class.
     *
     * @param root    parsed response
     * @param request source request
     */
    public UriMessageResponse(final JSONObject root, final int request) {
        // A response with no "message" object leaves source, mediaid and title null. It does not
        // throw, so callers must check isSuccess before using the getters.
        final JSONObject message = root.optJSONObject("message");
        if (message != null) {
            final JSONObject uri = message.optJSONObject("uri");
            if (uri != null) {
                // This is set only when "uri" is an object. A missing "mp3" key gives "" rather
                // than null, which still counts as success.
                source = uri.optString("mp3");
            }
            // A missing or non-numeric "messageid" becomes 0, not null, so a mediaid of 0 can mean
            // the key was absent.
            mediaid = message.optInt("messageid");
            title = message.optString("message_name");
        }

        // Success is false only when the "message" object or its "uri" object is missing. Inside a
        // present message, optInt yields 0 for a missing "messageid" and optString yields "" for a
        // missing "message_name", so mediaid and title are never null there.
        success = !(source == null || mediaid == null || title == null);
        requestId = request;
    }


    /**
     * Object constructor that parses a JSON response for a `uri` call into this model class.
     *
     * @param response raw JSON response
     * @param request  source request
     */
    public UriMessageResponse(final String response, final int request) throws JSONException {
        // A malformed JSON string throws JSONException here rather than producing an unsuccessful
        // response.
        this(new JSONObject(response), request);
    }


    /**
     * Was the request successful?
     */
    @Override
    public boolean isSuccess() {
        return success;
    }


    /**
     * Original requestId passed to the constructor, used to differentiate between multiple
     * concurrent requests and their responses.
     */
    @Override
    public int getRequestId() {
        return requestId;
    }


    /**
     * Source URL of the message audio
     */
    @Override
    public String getSource() {
        return source;
    }


    /**
     * Unique id of the message file
     */
    @Override
    public Integer getMediaId() {
        return mediaid;
    }


    /**
     * Messages have no playlist id
     */
    @Override
    public Integer getPlaylistId() {
        // Messages carry no playlist id, so this is always null. getPlaylist instead returns the
        // empty string.
        return null;
    }


    /**
     * Type of response
     */
    @Override
    public String getType() {
        return type;
    }


    /**
     * Recommend caching this response?
     */
    @Override
    public boolean isCacheable() {
        return cacheable;
    }


    /**
     * Was a forbidden response received?
     */
    @Override
    public boolean isForbidden() {
        return false;
    }


    /**
     * Is this track liked by the user?
     */
    @Override
    public boolean isLiked() {
        return false;
    }


    /**
     * Metadata for this media (this object itself)
     */
    @Override
    public IMediaMetadata getMetadata() {
        // The response is its own metadata, so metadata equality follows equals below.
        return this;
    }


    /**
     * Get media title
     */
    @Override
    public String getTitle() {
        return title;
    }


    /**
     * Get media subtitle
     */
    @Override
    public String getSubtitle() {
        return subtitle;
    }


    /**
     * Get artist string
     */
    @Override
    public String getArtist() {
        return artist;
    }


    /**
     * Get album string
     */
    @Override
    public String getAlbum() {
        return album;
    }


    /**
     * Get daypart string
     */
    @Override
    public String getDaypart() {
        return dayparting;
    }


    /**
     * Get mix string
     */
    @Override
    public String getMix() {
        return mix;
    }


    /**
     * Get playlist string
     */
    @Override
    public String getPlaylist() {
        return playlist;
    }


    /**
     * Get duration
     */
    @Override
    public Integer getDuration() {
        return duration;
    }


    /**
     * Get background image URL
     */
    @Override
    public String getBackground() {
        return background;
    }


    /**
     * Nicely formatted string representation of this media
     */
    @Override
    public String toString() {
        return "UriMessageResponse [type=" + type + ", source=" + source + ", mediaid=" +
                mediaid + ", title=" + title + ", subtitle=" + subtitle + ", artist=" +
                artist + ", album=" + album + ", dayparting=" + dayparting + ", mix=" +
                mix + ", playlist=" + playlist + ", duration=" + duration + ", background=" +
                background + ", cacheable=" + cacheable + ", success=" + success +
                ", requestId=" + requestId + "]";
    }


    /**
     * Hash code over all response fields.
     */
    @Override
    public int hashCode() {
        // The hash uses the same fields as equals, keeping the two consistent. A field added to
        // one must be added to the other.
        final int prime = 31;
        int result = 1;
        result = prime * result + (album == null ? 0 : album.hashCode());
        result = prime * result + (artist == null ? 0 : artist.hashCode());
        result = prime * result + (background == null ? 0 : background.hashCode());
        // The constants 1231 and 1237 match Boolean.hashCode for true and false.
        result = prime * result + (cacheable ? 1231 : 1237);
        result = prime * result + (dayparting == null ? 0 : dayparting.hashCode());
        result = prime * result + (duration == null ? 0 : duration.hashCode());
        result = prime * result + (mediaid == null ? 0 : mediaid.hashCode());
        result = prime * result + (mix == null ? 0 : mix.hashCode());
        result = prime * result + (playlist == null ? 0 : playlist.hashCode());
        // requestId is part of the hash and of equality. Identical content from two different
        // requests gives unequal objects, so sets or maps keyed on responses keep both.
        result = prime * result + requestId;
        result = prime * result + (source == null ? 0 : source.hashCode());
        result = prime * result + (subtitle == null ? 0 : subtitle.hashCode());
        result = prime * result + (success ? 1231 : 1237);
        result = prime * result + (title == null ? 0 : title.hashCode());
        result = prime * result + (type == null ? 0 : type.hashCode());
        return result;
    }


    /**
     * Overridden logic test for object equality.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (getClass() != obj.getClass()) {
            return false;
        }
        // The getClass check above makes the cast safe and rejects subclasses, keeping equals
        // symmetric.
        final UriMessageResponse other = (UriMessageResponse) obj;

        if (background == null) {
            if (other.background != null) {
                return false;
            }
        } else if (!background.equals(other.background)) {
            return false;
        }
        if (artist == null) {
            if (other.artist != null) {
                return false;
            }
        } else if (!artist.equals(other.artist)) {
            return false;
        }
        if (cacheable != other.cacheable) {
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
        // Responses with the same content are unequal when their request ids differ.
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
        if (album == null) {
            if (other.album != null) {
                return false;
            }
        } else if (!album.equals(other.album)) {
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
        if (dayparting == null) {
            if (other.dayparting != null) {
                return false;
            }
        } else if (!dayparting.equals(other.dayparting)) {
            return false;
        }
        if (subtitle == null) {
            if (other.subtitle != null) {
                return false;
            }
        } else if (!subtitle.equals(other.subtitle)) {
            return false;
        }
        if (playlist == null) {
            if (other.playlist != null) {
                return false;
            }
        } else if (!playlist.equals(other.playlist)) {
            return false;
        }
        return true;
    }
}
