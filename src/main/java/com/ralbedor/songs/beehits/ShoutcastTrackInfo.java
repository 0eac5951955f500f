/*
 * Groups the callbacks ShoutcastInfoTask makes: stats received, cancelled, or failed with its
 * error text. Each callback carries the requested stream URL.
 */
package com.ralbedor.songs.beehits;

/**
 * Listener stats of a live stream, as read by ShoutcastInfoTask.
 */
public final class ShoutcastTrackInfo {

    private ShoutcastTrackInfo() {
    }

    public interface Listener {
        void onTrackInfoReceived(String url, ListenerStats stats);

        void onTrackInfoCancelled(String url, String message);

        void onTrackInfoFailed(String url, String message);
    }
}
