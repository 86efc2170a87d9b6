/*
 * Holds what a playback controller works with: a StateTree of PlaybackStateName that starts at
 * FRESH, the player manager and media queue it was built with, a played flag, an opaque unpaused
 * state, the rotation media and a sliding-window skip limiter. Changes go through prototypeNew,
 * which copies the instance and returns an Editor bound to that copy, and edited() hands the copy
 * back while the source keeps its scalar fields. The copy shares the skipTimes list with its
 * source, so skips recorded or reset through any copy are seen by every instance descended from
 * one constructed state. Before each check, entries older than skipLimitInterval milliseconds are
 * pruned.
 */
package com.syvolio.player.playback;

import com.syvolio.client.State;
import com.syvolio.client.StateTree;
import com.syvolio.player.content.IMedia;
import com.syvolio.player.content.IMediaMetadata;
import com.syvolio.player.content.IMediaQueue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PlaybackState<MediaType extends IMedia> implements State<PlaybackStateName> {
    /**
     * A constructed instance starts at FRESH; copies share this same tree object unless
     * prototypeNew(StateTree) swaps in another.
     */
    private StateTree<PlaybackStateName> stateTree = new StateTree<>(PlaybackStateName.FRESH);

    private final INativePlayerManager<MediaType> playerManager;
    private final IMediaQueue<MediaType> mediaQueue;
    /**
     * Skips allowed within one window; with 0 or less maySkip is always false, because the list
     * size is never negative.
     */
    private final int maxSkips;
    /**
     * Window length in milliseconds, since it is added to times taken from
     * System.currentTimeMillis().
     */
    private final long skipLimitInterval;
    /**
     * Times of allowed skips in milliseconds, in insertion order; the list is also the lock for
     * every change made here and is shared by reference with all copies.
     */
    private final List<Long> skipTimes;
    private boolean hasPlayed;
    /**
     * Opaque to this class: only stored, compared and printed.
     */
    private Object unpausedState;
    private IMediaMetadata rotationMedia;

    public PlaybackState(
            final INativePlayerManager<MediaType> playerManager, 
            final IMediaQueue<MediaType> mediaQueue, 
            final int maxSkips, 
            final long skipLimitInterval) {
        this.playerManager = playerManager;
        this.mediaQueue = mediaQueue;
        this.maxSkips = maxSkips;
        this.skipLimitInterval = skipLimitInterval;
        skipTimes = new ArrayList<>();
        hasPlayed = false;
        unpausedState = null;
        rotationMedia = null;
    }

    /**
     * Copies field by field, so later assignments through an Editor change only the copy, but the
     * stateTree and skipTimes objects are the same ones, and mutating either affects both
     * instances.
     */
    private PlaybackState(final PlaybackState<MediaType> state) {
        stateTree = state.stateTree;
        playerManager = state.playerManager;
        mediaQueue = state.mediaQueue;
        maxSkips = state.maxSkips;
        skipLimitInterval = state.skipLimitInterval;
        skipTimes = state.skipTimes;
        hasPlayed = state.hasPlayed;
        unpausedState = state.unpausedState;
        rotationMedia = state.rotationMedia;
    }

    /**
     * Copies this state, swaps in the given tree and returns an Editor over the copy; this
     * instance keeps its own tree.
     */
    public Editor prototypeNew(final StateTree<PlaybackStateName> stateTree) {
        final PlaybackState<MediaType> state = new PlaybackState<>(this);
        state.stateTree = stateTree;
        return state.new Editor();
    }

    /**
     * Like the method above, but the copy keeps this instance's tree object.
     */
    public Editor prototypeNew() {
        final PlaybackState<MediaType> state = new PlaybackState<>(this);
        return state.new Editor();
    }

    /**
     * Each Editor writes straight into the PlaybackState that prototypeNew created it on; callers
     * get that state back with edited() once done.
     */
    public class Editor {
        public void hasPlayed(final boolean hasPlayed) {
            PlaybackState.this.hasPlayed = hasPlayed;
        }

        /**
         * Clears the shared list, so the skip allowance resets for this copy and for every
         * instance sharing the list.
         */
        public void resetSkipCount() {
            synchronized(skipTimes) {
                skipTimes.clear();
            }
        }

        /**
         * Takes the time before the check, so the recorded time is never later than the moment the
         * limit was tested. Returns false and records nothing once maxSkips skips fall inside the
         * window. The check and the add hold the lock that reconcileSkips takes.
         */
        public boolean recordSkipIfAllowed() {
            final long currentTime = System.currentTimeMillis();
            synchronized(skipTimes) {
                if(maySkip()) {
                    skipTimes.add(currentTime);
                    return true;
                } else {
                    return false;
                }
            }
        }

        public void setUnpausedState(final Object unpausedState) {
            PlaybackState.this.unpausedState = unpausedState;
        }

        public void setRotationMedia(final IMediaMetadata mediaMetadata) {
            rotationMedia = mediaMetadata;
        }

        public PlaybackState<MediaType> edited() {
            return PlaybackState.this;
        }
    }

    @Override
    public StateTree<PlaybackStateName> getStateTree() {
        return stateTree;
    }

    public INativePlayerManager<MediaType> getPlayerManager() {
        return playerManager;
    }

    public IMediaQueue<MediaType> getMediaQueue() {
        return mediaQueue;
    }

    public boolean hasPlayed() {
        return hasPlayed;
    }

    public Object getUnpausedState() {
        return unpausedState;
    }

    public IMediaMetadata getRotationMedia() {
        return rotationMedia;
    }

    /**
     * Prunes expired entries first, so the count covers only skips inside the current window; for
     * example, maxSkips 3 with three recent skips gives 3 > 3, which is false.
     */
    public boolean maySkip() {
        reconcileSkips();
        
        return maxSkips > skipTimes.size();
    }

    /**
     * An entry is kept while now is at most its time plus skipLimitInterval: with an interval of
     * 60000, a skip at 1000 still counts at 61000 and is dropped at 61001. Removal goes through
     * the iterator so the list can shrink while it is walked.
     */
    private void reconcileSkips() {
        final long time = System.currentTimeMillis();

        // Holding the list's lock keeps recordSkipIfAllowed and resetSkipCount from changing it
        // mid-walk; Java monitors are reentrant, so the call nested in recordSkipIfAllowed does
        // not block on its own lock.
        synchronized(skipTimes) {
            final Iterator<Long> iterator = skipTimes.iterator();
            while (iterator.hasNext()) {
                final Long next = iterator.next();
                if (time > next + skipLimitInterval) {
                    iterator.remove();
                }
            }
        }
    }

    @Override
    public String toString() {
        // Prints at most the first 15 skip times to keep the string short.
        return "PlaybackState [stateTree=" + stateTree + 
                ", playerManager=" + playerManager + 
                ", mediaQueue=" + mediaQueue + 
                ", skipTimes=" + (skipTimes != null ? skipTimes.subList(0, Math.min(skipTimes.size(), 15)) : null) + 
                ", maxSkips=" + maxSkips + 
                ", skipLimitInterval=" + skipLimitInterval + 
                ", hasPlayed=" + hasPlayed + 
                ", unpausedState=" + unpausedState + 
                ", rotationMedia=" + rotationMedia + "]";
    }

    /**
     * Combines every field, including the ones an Editor sets and the skip list, so the hash
     * changes as state is edited or skips are recorded; 1231/1237 and the shifted XOR match what
     * Boolean.hashCode and Long.hashCode produce.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (hasPlayed ? 1231 : 1237);
        result = prime * result + maxSkips;
        result = prime * result + ((mediaQueue == null) ? 0 : mediaQueue.hashCode());
        result = prime * result + ((playerManager == null) ? 0 : playerManager.hashCode());
        result = prime * result + ((rotationMedia == null) ? 0 : rotationMedia.hashCode());
        result = prime * result + (int) (skipLimitInterval ^ (skipLimitInterval >>> 32));
        result = prime * result + ((skipTimes == null) ? 0 : skipTimes.hashCode());
        result = prime * result + ((stateTree == null) ? 0 : stateTree.hashCode());
        result = prime * result + ((unpausedState == null) ? 0 : unpausedState.hashCode());
        return result;
    }

    /**
     * Compares the same fields as hashCode; the cast is unchecked because MediaType is erased at
     * runtime, so states are compared whatever their media type argument.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        @SuppressWarnings("unchecked")
        PlaybackState<MediaType> other = (PlaybackState<MediaType>) obj;
        if (hasPlayed != other.hasPlayed)
            return false;
        if (maxSkips != other.maxSkips)
            return false;
        if (mediaQueue == null) {
            if (other.mediaQueue != null)
                return false;
        } else if (!mediaQueue.equals(other.mediaQueue))
            return false;
        if (playerManager == null) {
            if (other.playerManager != null)
                return false;
        } else if (!playerManager.equals(other.playerManager))
            return false;
        if (rotationMedia == null) {
            if (other.rotationMedia != null)
                return false;
        } else if (!rotationMedia.equals(other.rotationMedia))
            return false;
        if (skipLimitInterval != other.skipLimitInterval)
            return false;
        if (skipTimes == null) {
            if (other.skipTimes != null)
                return false;
        } else if (!skipTimes.equals(other.skipTimes))
            return false;
        if (stateTree == null) {
            if (other.stateTree != null)
                return false;
        } else if (!stateTree.equals(other.stateTree))
            return false;
        if (unpausedState == null) {
            if (other.unpausedState != null)
                return false;
        } else if (!unpausedState.equals(other.unpausedState))
            return false;
        return true;
    }
}
