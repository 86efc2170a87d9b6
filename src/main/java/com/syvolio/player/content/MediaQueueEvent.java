/*
 * Builds events for the media queue state machine that outside code cannot change after
 * construction. A private constructor fixes the name, and each static factory sets the name plus
 * at most one payload, either a media item or one of four response kinds, leaving the rest null.
 * Readers use the getter that matches the name, and the other getters return null. equals and
 * hashCode cover the name and every payload, so two events with the same name and no payload are
 * equal.
 */
package com.syvolio.player.content;

import com.syvolio.client.Event;
import com.syvolio.client.api.IResponse;

public class MediaQueueEvent<MediaType extends IMedia> implements Event<MediaQueueEventName>{

    /**
     * Final and set only by the constructor, so every event has a name.
     */
    private final MediaQueueEventName name;
    /**
     * No factory sets more than one of these payload fields, and which one it sets follows from
     * the name.
     */
    private IResponse expiredResponse;
    private MediaType media;
    private IResponse mediaResponse;
    private IResponse silenceResponse;
    private IResponse uriResponse;

    private MediaQueueEvent(final MediaQueueEventName n) { name = n; }

    public static MediaQueueEvent<IMedia> consume(){ return new MediaQueueEvent<IMedia>(MediaQueueEventName.consume); }

    public static MediaQueueEvent<IMedia> init(){ return new MediaQueueEvent<IMedia>(MediaQueueEventName.init); }

    /**
     * Typed as Event<?> rather than MediaQueueEvent<IMedia> like the other factories; it carries
     * no payload either way.
     */
    public static Event<?> local_media(){ return new MediaQueueEvent<IMedia>(MediaQueueEventName.local_media); }

    /**
     * Stores the reference as given; a null m leaves the event equal to any other media event
     * built with null.
     */
    public static MediaQueueEvent<IMedia> media(final IMedia m)
    {
        final MediaQueueEvent<IMedia> event = new MediaQueueEvent<IMedia>(MediaQueueEventName.media);
        event.media = m;

        return event;
    }

    /**
     * The response factories share one pattern: one named event per response kind, with the
     * response stored in its own field.
     */
    public static MediaQueueEvent<IMedia> media_response(final IResponse r)
    {
        final MediaQueueEvent<IMedia> event = new MediaQueueEvent<IMedia>(MediaQueueEventName.media_response);
        event.mediaResponse = r;

        return event;
    }

    public static MediaQueueEvent<IMedia> next(){ return new MediaQueueEvent<IMedia>(MediaQueueEventName.next); }

    public static MediaQueueEvent<IMedia> empty(){ return new MediaQueueEvent<IMedia>(MediaQueueEventName.empty); }

    public static MediaQueueEvent<IMedia> silence(){ return new MediaQueueEvent<IMedia>(MediaQueueEventName.silence); }

    public static MediaQueueEvent<IMedia> silence_response(final IResponse r)
    {
        final MediaQueueEvent<IMedia> event = new MediaQueueEvent<IMedia>(MediaQueueEventName.silence_response);
        event.silenceResponse = r;

        return event;
    }

    public static MediaQueueEvent<IMedia> expired_response(final IResponse r)
    {
        final MediaQueueEvent<IMedia> event = new MediaQueueEvent<IMedia>(MediaQueueEventName.expired_response);
        event.expiredResponse = r;

        return event;
    }

    public static MediaQueueEvent<IMedia> retry(){ return new MediaQueueEvent<IMedia>(MediaQueueEventName.retry); }

    public static MediaQueueEvent<IMedia> start(){ return new MediaQueueEvent<IMedia>(MediaQueueEventName.start); }

    public static MediaQueueEvent<IMedia> stop(){ return new MediaQueueEvent<IMedia>(MediaQueueEventName.stop); }

    public static MediaQueueEvent<IMedia> cancel_media(){ return new MediaQueueEvent<IMedia>(MediaQueueEventName.cancel_media); }

    public static MediaQueueEvent<IMedia> uri_response(final IResponse r)
    {
        final MediaQueueEvent<IMedia> event = new MediaQueueEvent<IMedia>(MediaQueueEventName.uri_response);
        event.uriResponse = r;

        return event;
    }

    public static MediaQueueEvent<IMedia> waiting_on_queue(){ return new MediaQueueEvent<IMedia>(MediaQueueEventName.waiting_on_queue); }

    @Override
    public MediaQueueEventName getName()
    {
        return name;
    }

    /**
     * Non-null only for events built by media(m) with a non-null m.
     */
    public MediaType getMedia()
    {
        return media;
    }

    /**
     * Set only by media_response; null for all other names.
     */
    public IResponse getMediaResponse()
    {
        return mediaResponse;
    }

    /**
     * Set only by expired_response.
     */
    public IResponse getExpiredResponse()
    {
        return expiredResponse;
    }

    /**
     * Set only by silence_response.
     */
    public IResponse getSilenceResponse()
    {
        return silenceResponse;
    }

    /**
     * Set only by uri_response.
     */
    public IResponse getUriResponse()
    {
        return uriResponse;
    }

    @Override
    public String toString() {
        return "MediaQueueEvent [name=" + name + ", media=" + media
            + ", mediaResponse=" + mediaResponse + ", uriResponse="
            + uriResponse + ", silenceResponse=" + silenceResponse
            + ", expiredResponse=" + expiredResponse + "]";
    }

    /**
     * Combines all six fields in alphabetical order; the name's enum hash is identity-based, so
     * values can differ between runs but stay consistent with equals within one run.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result =
            prime
                * result
                + ((expiredResponse == null) ? 0 : expiredResponse
                    .hashCode());
        result = prime * result + ((media == null) ? 0 : media.hashCode());
        result =
            prime
                * result
                + ((mediaResponse == null) ? 0 : mediaResponse.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result =
            prime
                * result
                + ((silenceResponse == null) ? 0 : silenceResponse.hashCode());
        result =
            prime * result + ((uriResponse == null) ? 0 : uriResponse.hashCode());
        return result;
    }

    /**
     * Uses the raw type so events with any type argument can be compared; name is compared with !=
     * because enum constants are singletons, and payloads use their own equals.
     */
    @SuppressWarnings("rawtypes")
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        MediaQueueEvent other = (MediaQueueEvent) obj;
        if (expiredResponse == null)
        {
            if (other.expiredResponse != null) return false;
        }
        else if (!expiredResponse.equals(other.expiredResponse)) return false;
        if (media == null)
        {
            if (other.media != null) return false;
        }
        else if (!media.equals(other.media)) return false;
        if (mediaResponse == null)
        {
            if (other.mediaResponse != null) return false;
        }
        else if (!mediaResponse.equals(other.mediaResponse)) return false;
        if (name != other.name) return false;
        if (silenceResponse == null)
        {
            if (other.silenceResponse != null) return false;
        }
        else if (!silenceResponse.equals(other.silenceResponse)) return false;
        if (uriResponse == null)
        {
            if (other.uriResponse != null) return false;
        }
        else if (!uriResponse.equals(other.uriResponse)) return false;
        return true;
    }

}
