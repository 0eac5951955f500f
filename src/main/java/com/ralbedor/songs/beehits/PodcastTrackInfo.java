/*
 * Holds only the callback interface through which the metadata tasks report a track's tags or
 * their cancellation.
 */
package com.ralbedor.songs.beehits;

/**
 * Metadata of a file track, as read by AssetMetadataTask and UrlMetadataTask.
 */
public final class PodcastTrackInfo {

    private PodcastTrackInfo() {
    }

    public interface Listener {
        /** The track is null when its metadata could not be read. */
        void onTrackInfoReceived(String url, String folder, Podcast track);

        void onTrackInfoCancelled(String url, String message);
    }
}
