/*
 * Reads four tags from a MediaMetadataRetriever once, when constructed, into plain fields. A field
 * holds null when the retriever has no value for that tag.
 */
package com.prilato.OneDirection.popularsong;

import android.media.MediaMetadataRetriever;

/**
 * A track's tags.
 */
final class TrackInfo {

    String artist;
    String album;
    String year;
    String genre;

    TrackInfo(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
    }
}
