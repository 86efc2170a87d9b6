package com.syvolio.androidplayer;

import android.content.res.AssetManager;
import android.net.Uri;

import com.syvolio.client.logging.Development;
import com.syvolio.player.content.ILocalMedia;
import com.syvolio.player.content.IMedia;
import com.syvolio.player.content.IMediaMetadata;
import com.syvolio.player.content.LocalMediaMetadata;
import com.syvolio.player.content.MetadataOnlyMedia;

import java.io.IOException;
import java.util.Arrays;

/**
 * Provide access to music stored as assets on the device.
 *
 * <p>Create a subdirectory named AndroidConfig.LOCAL_MEDIA_PATH under the assets
 * directory and place song files in it.
 */
public class AndroidLocalMedia implements ILocalMedia<IMedia> {
    /**
     * Asset listing failures are logged with this tag, and so is each media item handed out.
     */
    private static final String TAG = "LocalMedia";

    /**
     * Path where local assets are stored off the asset directory.
     */
    private final String localMediaPath;

    /**
     * List of known local media names.
     */
    private final String[] localMediaNames;

    /**
     * Current local song index being cycled through.
     */
    private int current;

    /**
     * Initializes AndroidLocalMedia.
     *
     * @param assetManager the local assets
     */
    public AndroidLocalMedia(final AssetManager assetManager) {
        current = 0;
        localMediaPath = AndroidConfig.LOCAL_MEDIA_PATH;
        String[] names;

        // A listing failure leaves the name list empty, so hasNext() is false and getNext()
        // returns null rather than throwing.
        try {
            names = assetManager.list(localMediaPath);
        } catch (final IOException e) {
            Development.error(TAG, "Failed to list local media assets.", e);
            names = new String[0];
        }

        localMediaNames = names;
    }

    /**
     * @param localMediaPath     the base path (of asset dir) for local assets
     * @param localMediaFilename the name of the asset
     * @return the metadata of this asset
     */
    private static IMediaMetadata createLocalMediaMetadata(final String localMediaPath, final String localMediaFilename) {
        // The title is derived from the raw filename, before URI encoding, so spaces and
        // punctuation stay readable.
        final String rawTitle = trim(localMediaFilename);
        String encodedPath = "";

        if (localMediaPath != null) {
            encodedPath = Uri.encode(localMediaPath);
        }

        final String encodedFilename = Uri.encode(localMediaFilename);

        final String sourceUrl =
                String.format(
                        "file:///android_asset/%s%s%s",
                        encodedPath,
                        encodedPath.isEmpty() ? "" : "/",
                        encodedFilename);
        return new LocalMediaMetadata(sourceUrl, rawTitle);
    }

    /**
     * Strips the file extension and any leading track number.
     *
     * @param filename the name of the asset file
     * @return the title associated with the asset
     */
    private static String trim(final String filename) {
        // "03 Intro.mp3" becomes "Intro": the last extension goes first, then a leading run of
        // digits followed by one space.
        String title = filename
                .replaceAll("\\.[^.]+$", "")
                .replaceAll("^[0-9]+ ", "");

        // A name made only of an extension, such as ".mp3", would trim to nothing, so the full
        // filename is kept as the title.
        if (title.isEmpty()) {
            title = filename;
        }

        return title;
    }

    @Override
    public boolean hasNext() {
        return 0 < localMediaNames.length;
    }

    @Override
    public IMedia getNext() {
        // The check keeps the modulo below off a zero length.
        if (0 < localMediaNames.length) {
            final String localName = localMediaNames[current];
            // The index wraps to 0 after the last name, so local media cycles endlessly.
            ++current;
            current %= localMediaNames.length;
            final IMediaMetadata metadata =
                    createLocalMediaMetadata(
                            localMediaPath, localName);
            final MetadataOnlyMedia result = new MetadataOnlyMedia(metadata);
            Development.trace(TAG, String.format("Getting local media: %s", result));
            return result;
        }

        return null;
    }

    @Override
    public String toString() {
        return "AndroidLocalMedia " + toCustomString();
    }

    private String toCustomString() {
        // At most the first 15 names are shown, to keep log lines short.
        return "[localMediaPath=" + localMediaPath + ", localMediaNames="
                + (localMediaNames != null ? Arrays.asList(localMediaNames).subList(0,
                Math.min(localMediaNames.length, 15)) : null)
                + ", current=" + current + "]";
    }
}
