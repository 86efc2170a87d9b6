/*
 * Represents one schedule as an id, a paging flag and its events, held as a read-only list sorted
 * by play time at construction. Each Event is a timed item that also serves as IMediaMetadata. It
 * reports its uri as source and its name as title, and fills the remaining metadata with fixed
 * empty, null or false values. Equality and hashing cover every field of both classes, so
 * schedules compare by their sorted event lists.
 */
package com.syvolio.player.content;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Schedule {

    private final int scheduleId;
    private final List<Event> events;
    private final boolean isPaged;

    /**
     * @param scheduleId
     * @param events
     * @param paged      Whether the schedule holds page results, not the entire schedule.
     */
    public Schedule(final int scheduleId, final List<Event> events, final boolean paged) {
        this.scheduleId = scheduleId;

        // events should be sorted
        final List<Event> e = new ArrayList<>(events);
        // Collections.sort is stable, so events with equal playAt keep their input order; a null
        // events list fails at the copy above.
        Collections.sort(e);
        // The copy detaches the caller's list, and the wrapper makes the list returned by
        // getEvents read-only.
        this.events = Collections.unmodifiableList(e);

        this.isPaged = paged;
    }

    public int getScheduleId() {
        return scheduleId;
    }

    public List<Event> getEvents() {
        return this.events;
    }

    public boolean isPaged() {
        return this.isPaged;
    }

    @Override
    public String toString() {
        // Prints at most the first 15 events.
        return "Schedule [scheduleId=" + this.scheduleId + ", isPaged="
                + this.isPaged + ", events="
                + this.events.subList(0, Math.min(this.events.size(), 15)) + "]";
    }

    /**
     * A single timed media item whose fields are public and final, so it cannot change after
     * construction.
     */
    public static class Event implements Comparable<Event>, IMediaMetadata {

        /**
         * this event's record id
         */
        public final int itemid;

        /**
         * the name of this event (audio)
         */
        public final String name;

        /**
         * the backing schedule's record id
         */
        public final int scheduleid;

        /**
         * the time for which this event should occur
         */
        public final long playAt;

        /**
         * the uri to the media
         */
        public final String uri;

        /**
         * @param playAt
         * @param uri
         * @param name
         * @param scheduleid
         * @param itemid
         */
        public Event(
                      final long playAt, final String uri,
                      final String name,
                      final int scheduleid,
                      final int itemid)
        {
            this.playAt = playAt;
            this.uri = uri;
            this.name = name;
            this.scheduleid = scheduleid;
            this.itemid = itemid;
        }

        public int getScheduleId() {
            return this.scheduleid;
        }

        public long getPlayAt() {
            return this.playAt;
        }


        // IMediaMetadata


        @Override // IMediaMetadata
        public String getType() {
            // Every event reports the same fixed type string.
            return "message";
        }

        @Override // IMediaMetadata
        public String getSource() {
            return this.uri;
        }

        @Override // IMediaMetadata
        public String getTitle() {
            return this.name;
        }

        @Override
        public String getSubtitle() {
            // Fields an event has no data for come back as empty strings, while background, the
            // ids and duration come back as null.
            return "";
        }

        @Override // IMediaMetadata
        public String getArtist() {
            return "";
        }

        @Override // IMediaMetadata
        public String getAlbum() {
            return "";
        }

        @Override // IMediaMetadata
        public String getMix() {
            return "";
        }

        @Override // IMediaMetadata
        public String getPlaylist() {
            return "";
        }

        @Override // IMediaMetadata
        public String getDaypart() {
            return "";
        }

        @Override // IMediaMetadata
        public String getBackground() {
            return null;
        }

        /**
         * Compare events (asc) by their play-at times.
         */
        @Override
        public int compareTo(final Event rhs) {
            // Orders by playAt alone, so two events with the same time but a different uri or name
            // compare as 0 while equals returns false; for example, playAt 100 against 200 gives
            // -1.
            return this.playAt < rhs.playAt ? -1 : ((this.playAt == rhs.playAt) ? 0 : 1);
        }

        @Override
        public String toString() {
            return "Event [playAt=" + this.playAt + ", uri=" + this.uri
                    + ", name=" + this.name + ", "
                    + "scheduleid=" + this.scheduleid + ", "
                    + "itemid=" + this.itemid + "]";
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + this.itemid;
            result = prime * result + ((this.name == null) ? 0 : this.name.hashCode());
            // Folds the 64-bit playAt into 32 bits by XOR of its two halves, the same way
            // Long.hashCode does.
            result = prime * result + (int) (this.playAt ^ (this.playAt >>> 32));
            result = prime * result + this.scheduleid;
            result = prime * result + ((this.uri == null) ? 0 : this.uri.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            // Exact class match, so an instance of a subclass never equals a plain Event.
            if (this.getClass() != obj.getClass()) {
                return false;
            }
            Event other = (Event) obj;
            if (this.itemid != other.itemid) {
                return false;
            }
            if (this.name == null) {
                if (other.name != null) {
                    return false;
                }
            } else if (!this.name.equals(other.name)) {
                return false;
            }
            if (this.playAt != other.playAt) {
                return false;
            }
            if (this.scheduleid != other.scheduleid) {
                return false;
            }
            if (this.uri == null) {
                if (other.uri != null) {
                    return false;
                }
            } else if (!this.uri.equals(other.uri)) {
                return false;
            }
            return true;
        }

        @Override
        public Integer getMediaId() {
            return null;
        }

        @Override
        public boolean isCacheable() {
            // Events are never offered as cacheable content.
            return false;
        }

        @Override
        public Integer getDuration() {
            return null;
        }

        @Override
        public boolean isLiked() {
            return false;
        }

        @Override
        public Integer getPlaylistId() {
            return null;
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes the sorted event list, so schedules built from the same events in any input
        // order, without ties, hash alike.
        result = prime * result + ((this.events == null) ? 0 : this.events.hashCode());
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + (this.isPaged ? 1231 : 1237);
        result = prime * result + this.scheduleId;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        Schedule other = (Schedule) obj;
        // Example: lists [B at 20, A at 10] and [A at 10, B at 20] both sort to [A, B] and compare
        // equal, while tied events given in different orders keep those orders and make the
        // schedules unequal.
        if (this.events == null) {
            if (other.events != null) {
                return false;
            }
        } else if (!this.events.equals(other.events)) {
            return false;
        }
        if (this.isPaged != other.isPaged) {
            return false;
        }
        if (this.scheduleId != other.scheduleId) {
            return false;
        }
        return true;
    }

}
