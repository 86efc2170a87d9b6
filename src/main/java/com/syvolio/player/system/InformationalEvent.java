/*
 * Value-style event for a player-level condition. Each static factory builds one with a fixed
 * name, and only play_requested also carries media metadata; the metadata stays null for every
 * other kind. Equality and hashing combine the name and the metadata, so two events from the same
 * no-argument factory are equal, as are two play_requested events whose metadata is equal.
 */
package com.syvolio.player.system;

import com.syvolio.client.Event;
import com.syvolio.player.content.IMediaMetadata;

public class InformationalEvent implements Event<InformationalEventName> {
    
    public static InformationalEvent forbidden() {
        return new InformationalEvent(InformationalEventName.forbidden);
    }
    
    public static InformationalEvent inactive_player() {
        return new InformationalEvent(InformationalEventName.inactive_player);
    }
    
    public static InformationalEvent network_error() {
        return new InformationalEvent(InformationalEventName.network_error);
    }
    
    public static InformationalEvent play_requested(final IMediaMetadata mediaMetadata) {
        final InformationalEvent event = new InformationalEvent(InformationalEventName.play_requested);
        // The metadata is assigned after the private constructor runs, so the field cannot be
        // final. No other code in this class writes it, so it is fixed once the factory returns.
        event.mediaMetadata = mediaMetadata;
        return event;
    }
    
    public static InformationalEvent silence() {
        return new InformationalEvent(InformationalEventName.silence);
    }
    
    public static InformationalEvent expired() {
        return new InformationalEvent(InformationalEventName.expired);
    }

    private InformationalEvent(final InformationalEventName name) {
        this.name = name;
    }
    
    private final InformationalEventName name;
    /**
     * Null for every event except play_requested.
     */
    private IMediaMetadata mediaMetadata;
    
    @Override
    public InformationalEventName getName() {
        return name;
    }
    public IMediaMetadata getMediaMetadata() {
        return mediaMetadata;
    }
    
    @Override
    public String toString() {
        return "InformationalEvent [name=" + name + ", mediaMetadata=" + mediaMetadata + "]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the same two fields as equals, with null metadata hashing as 0, so equal events get
        // equal hashes.
        result = prime * result + ((mediaMetadata == null) ? 0 : mediaMetadata.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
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
        final InformationalEvent other = (InformationalEvent) obj;
        if (mediaMetadata == null) {
            if (other.mediaMetadata != null) {
                return false;
            }
        } else if (!mediaMetadata.equals(other.mediaMetadata)) {
            return false;
        }
        // Names are enum constants, so an identity comparison is enough. For example, forbidden()
        // equals forbidden() because both metadata fields are null and both names are the same
        // constant.
        return name == other.name;
    }
}
