/*
 * Holds a bounded, in-memory list of content entries keyed by strings that a Delegate derives from
 * caller keys, and counts references by repeating entries in that list. putContent appends an
 * entry; once the list has reached its size, it first drops the oldest entry whose key is not
 * marked in use. addReference appends the same entry again, and release removes one copy plus one
 * in-use mark. use and release share the inUse list with eviction, so a key marked in use is
 * skipped when room is made. Both lists are changed only while holding the instance lock.
 */
package com.syvolio.player.content;

import com.syvolio.client.logging.Development;

import java.text.NumberFormat;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

public class MemoryCache<KeyType, ContentType, MediaType extends IMedia>
        implements IMediaCache<KeyType, ContentType, MediaType> {

    private static final String TAG = "MemoryCache";

    /**
     * Entries in insertion order, oldest at the head; the same Entry object can appear several
     * times, once per reference, and eviction walks from the head.
     */
    private final LinkedList<Entry> cache = new LinkedList<>();
    /**
     * Internal keys marked by use, with duplicates kept so each use needs its own release; removal
     * takes only the first match.
     */
    private final LinkedList<String> inUse = new LinkedList<>();
    /**
     * Entry count at which putContent starts evicting; it counts list slots, so extra references
     * take up room too.
     */
    private final int size;

    /**
     * Maps caller keys to internal strings and supplies size and log text for content; two caller
     * keys that map to the same string share entries.
     */
    private final Delegate<KeyType, ContentType> delegate;

    /**
     * Instantiate a cache.
     *
     * @param size the maximum number of cached entries
     */
    public MemoryCache(final int size, final Delegate<KeyType, ContentType> delegate) {

        this.size = size;
        this.delegate = delegate;

        // Lookups and eviction scan the lists linearly, so a noisy trace warns when the bound is
        // above 50.
        if (50 < size) {
            Development.traceNoisy(TAG, "MemoryCache was not designed to be a large cache. Performance my suffer.");
        }
    }

    @Override
    public boolean putContent(KeyType key, ContentType content, IMediaMetadata unused) {

        // The key is derived before the lock is taken, so the delegate call does not run under it.
        final String internalKey = key(key);
        synchronized (this) {

            // Eviction happens when the list is full or past it, and at most one entry is dropped
            // per put.
            if (size <= cache.size()) {

                boolean removed = false;

                // remove the oldest one that isn't in use
                for (final Iterator<Entry> iterator = cache.iterator(); iterator.hasNext(); ) {
                    final Entry entry = iterator.next();
                    // Example with size 2, cache [A, B] and inUse [A]: A is skipped, B is removed,
                    // and the put of C leaves [A, C].
                    if (!inUse.contains(entry.key)) {
                        iterator.remove();
                        removed = true;
                        break;
                    }
                }
                // When every entry is in use, or the cache is empty and size is zero or less,
                // nothing is removed; the error is logged and the new entry is still appended, so
                // the list grows past size.
                if (!removed) {
                    Development.error(TAG, "Failed to put content due to a full, in-use cache.",
                            new IllegalStateException());
                }
            }

            cache.add(new Entry(internalKey, content));
        }
        Development.trace(
                TAG,
                String.format("putContent [content length=%s, cached items=%s, key=%s]",
                        NumberFormat.getNumberInstance(Locale.US).format(
                                delegate.contentSize(content)),
                        NumberFormat.getNumberInstance(Locale.US).format(cache.size()),
                        internalKey));
        // Returns true on every path, including when nothing could be evicted.
        return true;
    }

    @Override
    public boolean addReference(final KeyType key) {
        synchronized (this) {
            final String internalKey = key(key);
            // Only the first matching entry is looked up, and the extra list slot holds that same
            // Entry object.
            Entry foundEntry = null;
            for (final Entry entry : cache) {
                if (internalKey.equals(entry.key)) {
                    foundEntry = entry;
                    break;
                }
            }
            if (null != foundEntry) {
                // each reference is one more entry; release removes one at a time
                cache.add(foundEntry);
                return true;
            }
        }
        // False means no entry with this key exists, so no reference is added for absent content.
        return false;
    }

    @Override
    public ContentType getContent(final KeyType key) {

        final String internalKey = key(key);
        Entry match = null;
        // Only the scan holds the lock; logging and the return run after it is released. With
        // several entries for a key, the oldest is returned, which differs from later ones only if
        // putContent was called more than once with that key.
        synchronized (this) {
            for (final Entry entry : cache) {
                if (internalKey.equals(entry.key)) {
                    match = entry;
                    break;
                }
            }
        }

        if (null != match) {
            Development.trace(TAG, String.format("Got media data source: %s", internalKey));
            return match.content;
        } else {
            Development.trace(TAG, String.format("Did not get media data source: %s", internalKey));
            return null;
        }
    }

    @Override
    public boolean hasContent(final KeyType key) {
        final String internalKey = key(key);
        boolean hasContent = false;
        synchronized (this) {
            for (final Entry entry : cache) {
                if (internalKey.equals(entry.key)) {
                    hasContent = true;
                    break;
                }
            }
        }
        if (hasContent) {
            Development.trace(TAG, String.format("Cache contains: %s", internalKey));
            return true;
        } else {
            Development.trace(TAG, String.format("Cache does not contain: %s", internalKey));
            return false;
        }
    }

    @Override
    public void use(final KeyType key) {
        final String internalKey = key(key);
        synchronized (this) {
            // Marks the key without checking that content exists; the mark also protects content
            // put later under this key.
            inUse.add(internalKey);
        }
    }

    @Override
    public void release(final KeyType key) {
        final String internalKey = key(key);
        synchronized (this) {
            // release the first in-use record and cached content that match
            if (!inUse.removeFirstOccurrence(internalKey)) {
                Development.log(TAG, String.format("Could not find key (%s) in in-use records.", internalKey));
            }

            boolean removed = false;
            // Removes one copy only, the oldest; a key put once and then given one addReference
            // needs two releases before hasContent turns false.
            for (final Iterator<Entry> iterator = cache.iterator(); iterator.hasNext(); ) {
                final Entry entry = iterator.next();
                if (internalKey.equals((entry.key))) {
                    iterator.remove();
                    removed = true;
                    break;
                }
            }
            if (removed) {
                Development.trace(
                        TAG,
                        String.format("Removed content [cached items=%s, key=%s]",
                                NumberFormat.getNumberInstance(Locale.US).format(cache.size()),
                                internalKey));
            } else {
                Development.trace(
                        TAG,
                        String.format("Content not found (removing) [cached items=%s, key=%s]",
                                NumberFormat.getNumberInstance(Locale.US).format(cache.size()),
                                internalKey));
            }
        }
    }

    /**
     * Each put, lookup, use and release routes keys through here, so both lists hold only
     * delegate-made strings.
     */
    private String key(final KeyType key) {
        return delegate.key(key);
    }

    @Override
    public synchronized String toString() {
        // Shows at most the first 15 entries; each Entry prints through the delegate's size and
        // log text.
        return "MemoryCache [size=" + size + ", cache=" + cache.subList(0, Math.min(cache.size(), 15)) + "]";
    }


    /**
     * Recency is not tracked here: both markRecent overloads do nothing and getLeastRecent returns
     * null.
     */
    @Override
    public void markRecent(KeyType keyType) {
    }

    @Override
    public void markRecent(IMediaMetadata media) {
    }

    @Override
    public MediaType getLeastRecent() {
        return null;
    }

    /**
     * A cache key and the actual content.
     */
    private class Entry {

        /**
         * #key(Object) of the content's URI.
         */
        private final String key;

        /**
         * Shared by every list slot that refers to this entry.
         */
        private final ContentType content;

        /**
         * @param internalKey
         * @param content the content (assumed non-null)
         */
        private Entry(
                       final String internalKey,
                       final ContentType content)
        {
            this.key = internalKey;
            this.content = content;
        }

        @Override
        public String toString() {
            return toLimitedString();
        }

        private String toLimitedString() {
            return "Entry [key=" + key + ", " +
                    "content.length=" + delegate.contentSize(content) + ", " +
                    "content=" + delegate.contentLogRepresentation(content) +
                    "]";
        }
    }

    /**
     * @param <KeyType>
     * @param <ContentType>
     */
    public static interface Delegate<KeyType, ContentType> {
        /**
         * @param key (assumed non-null)
         * @return The key used for internal storage.
         */
        public String key(KeyType key);

        /**
         * @param content (assumed non-null)
         * @return The size of the content.
         */
        public int contentSize(ContentType content);

        /**
         * @param content (assumed non-null)
         * @return A logger-friendly version of the content.
         */
        public String contentLogRepresentation(ContentType content);
    }

}
