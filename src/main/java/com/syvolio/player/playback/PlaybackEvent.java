/*
 * Playback event made of a PlaybackEventName plus an attribute map that only the static factories
 * fill. PLAYERS holds the player set for the player_* events, STATES the playback state names for
 * in_fading_out, and MEDIA the inserted object for interrupt. Single-player overloads wrap their
 * argument with Collections.singleton and delegate to the set versions. Readers query through get,
 * affectsPlayer and affectsState. Equality and hashing include the map, so two events with the
 * same name but different player sets differ.
 */
package com.syvolio.player.playback;

import com.syvolio.client.Event;
import com.syvolio.player.EventAttribute;
import com.syvolio.player.WhichPlayer;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class PlaybackEvent implements Event<PlaybackEventName> {
    /** An event may have arbitrary attributes attached to it */
    private final Map<EventAttribute, Object> attributes = new HashMap<>();

    private final PlaybackEventName name;

    private PlaybackEvent(final PlaybackEventName name) {
        this.name = name;
    }

    @Override
    public PlaybackEventName getName() {
        return name;
    }

    public static PlaybackEvent init() {
        return new PlaybackEvent(PlaybackEventName.init);
    }

    /*
     * Representation of the client doing things (inbound events to the player)
     */
    public static PlaybackEvent play() {
        return new PlaybackEvent(PlaybackEventName.play);
    }

    public static PlaybackEvent stop() {
        return new PlaybackEvent(PlaybackEventName.stop);
    }

    public static PlaybackEvent skip() {
        return new PlaybackEvent(PlaybackEventName.skip);
    }

    public static PlaybackEvent skip_no_limit() {
        return new PlaybackEvent(PlaybackEventName.skip_no_limit);
    }

    /**
     * @param media Another media {@code Object} that just got inserted into the
     *            playback channel.
     * @see EventAttribute#MEDIA
     */
    public static PlaybackEvent interrupt(final Object media) {
        PlaybackEvent ret = new PlaybackEvent(PlaybackEventName.interrupt);
        // The media object is stored as given and is read back with get(EventAttribute.MEDIA); any
        // other event returns null for it.
        ret.attributes.put(EventAttribute.MEDIA, media);
        return ret;
    }

    /*
     * Representation of the player doing things (outbound events from the
     * player)
     */

    public static PlaybackEvent XXX_reset_has_played() {
        return new PlaybackEvent(PlaybackEventName.XXX_reset_has_played);
    }

    public static PlaybackEvent player_playing(final Set<WhichPlayer> players) {
        PlaybackEvent ret = new PlaybackEvent(PlaybackEventName.player_playing);
        // The caller's set is stored by reference, not copied, so later changes to it show up in
        // affectsPlayer, equals and hashCode.
        ret.attributes.put(EventAttribute.PLAYERS, players);
        return ret;
    }

    public static PlaybackEvent player_playing(final WhichPlayer player) {
        // Collections.singleton yields an immutable one-element set, so player_playing(p) equals
        // player_playing(Set.of(p)) under Set equality.
        return player_playing(Collections.singleton(player));
    }

    public static PlaybackEvent player_ending(final Set<WhichPlayer> players) {
        PlaybackEvent ret = new PlaybackEvent(PlaybackEventName.player_ending);
        ret.attributes.put(EventAttribute.PLAYERS, players);
        return ret;
    }

    public static PlaybackEvent player_ending(final WhichPlayer player) {
        return player_ending(Collections.singleton(player));
    }

    public static PlaybackEvent player_ended(final Set<WhichPlayer> players) {
        PlaybackEvent ret = new PlaybackEvent(PlaybackEventName.player_ended);
        ret.attributes.put(EventAttribute.PLAYERS, players);
        return ret;
    }

    public static PlaybackEvent player_ended(final WhichPlayer player) {
        return player_ended(Collections.singleton(player));
    }

    public static PlaybackEvent player_error(final Set<WhichPlayer> players) {
        PlaybackEvent ret = new PlaybackEvent(PlaybackEventName.player_error);
        ret.attributes.put(EventAttribute.PLAYERS, players);
        return ret;
    }

    public static PlaybackEvent player_error(final WhichPlayer player) {
        return player_error(Collections.singleton(player));
    }

    public static PlaybackEvent player_stopped(final Set<WhichPlayer> players) {
        PlaybackEvent ret = new PlaybackEvent(PlaybackEventName.player_stopped);
        ret.attributes.put(EventAttribute.PLAYERS, players);
        return ret;
    }

    public static PlaybackEvent player_stopped(final WhichPlayer player) {
        return player_stopped(Collections.singleton(player));
    }

    /**
     * @param states The playback states affected by this event.
     * @see PlaybackEventName#in_fading_out
     */
    public static PlaybackEvent in_fading_out(
            final Set<PlaybackStateName> states) {
        PlaybackEvent ret = new PlaybackEvent(PlaybackEventName.in_fading_out);
        ret.attributes.put(EventAttribute.STATES, states);
        return ret;
    }

    public static PlaybackEvent next_song() {
        return new PlaybackEvent(PlaybackEventName.next_song);
    }

    public static PlaybackEvent waiting_on_queue() {
        return new PlaybackEvent(PlaybackEventName.waiting_on_queue);
    }

    public Object get(final EventAttribute attributeName) {
        return attributes.get(attributeName);
    }

    public boolean affectsPlayer(final WhichPlayer player) {
        // The unchecked cast matches what is stored, because only the set-taking factories put
        // PLAYERS, and always a Set<WhichPlayer>. Events without players, or built with a null
        // set, answer false. For example, player_ended(p) affects p and no other player.
        @SuppressWarnings("unchecked")
        Set<WhichPlayer> players = (Set<WhichPlayer>)attributes.get(EventAttribute.PLAYERS);
        if (players != null) {
            return players.contains(player);
        } else {
            return false;
        }
    }

    public boolean affectsState(final PlaybackStateName state) {
        // Uses the same pattern for STATES, which only in_fading_out sets, so every other event
        // answers false for every state.
        @SuppressWarnings("unchecked")
        Set<PlaybackStateName> states = (Set<PlaybackStateName>)attributes.get(EventAttribute.STATES);
        if (states != null) {
            return states.contains(state);
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        // Entries are printed through the capped helper below rather than the map's own toString.
        return "PlaybackEvent [name=" + name + ", attributes="
                + ((attributes != null) ? toString(attributes.entrySet(), 15) : null)
                + "]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Map hashing and equality are by content, so two play() events with empty maps hash and
        // compare equal.
        result = prime * result + ((attributes == null) ? 0 : attributes.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        PlaybackEvent other = (PlaybackEvent) obj;
        if (attributes == null) {
            if (other.attributes != null)
                return false;
        } else if (!attributes.equals(other.attributes))
            return false;
        if (name != other.name)
            return false;
        return true;
    }

    private String toString(Collection<?> collection, int maxLen) {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        int i = 0;
        // Stops when the collection runs out or after maxLen items. With maxLen 15 and 20 entries
        // only the first 15 appear and nothing marks the cut; an empty collection prints [].
        for (Iterator<?> iterator = collection.iterator(); iterator.hasNext()
                && i < maxLen; i++) {
            if (i > 0)
                builder.append(", ");
            builder.append(iterator.next());
        }
        builder.append("]");
        return builder.toString();
    }
}
