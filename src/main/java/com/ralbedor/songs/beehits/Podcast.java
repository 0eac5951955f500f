/*
 * Copies a track's tags out of a MediaMetadataRetriever once, into final fields. The object
 * therefore stays usable after the retriever is released, which UrlMetadataTask does right after
 * building it.
 */
package com.ralbedor.songs.beehits;

import android.media.MediaMetadataRetriever;

/**
 * The title, artist, album and year tags of a track; a missing tag is null.
 */
public class Podcast {
    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    /** Reads the tags from a retriever whose data source is set. */
    public Podcast(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
