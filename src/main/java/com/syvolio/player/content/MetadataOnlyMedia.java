/*
 * Wraps a single metadata object as media with no content of its own; the wrapped value may be
 * null, and equality and hashing depend only on it.
 */
package com.syvolio.player.content;

public class MetadataOnlyMedia implements IMedia {

    private final IMediaMetadata metadata;

    public MetadataOnlyMedia(final IMediaMetadata metadata) {
        this.metadata = metadata;
    }

    @Override
    public IMediaMetadata getMetadata() {
        return this.metadata;
    }

    @Override
    public String toString() {
        return "Media [metadata=" + metadata + "]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null metadata hashes to 31, matching equals, which treats two null-metadata instances
        // as equal.
        result = prime * result + ((metadata == null) ? 0 : metadata.hashCode());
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
        // Exact class check, so subclasses never equal this class.
        if (getClass() != obj.getClass()) {
            return false;
        }
        MetadataOnlyMedia other = (MetadataOnlyMedia) obj;
        if (metadata == null) {
            if (other.metadata != null) {
                return false;
            }
        } else if (!metadata.equals(other.metadata)) {
            return false;
        }
        return true;
    }

}
