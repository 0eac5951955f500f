/*
 * Runs a MediaMetadataRetriever on the worker thread against the URL passed to execute and wraps
 * its tags in a Podcast. The retriever is always released. onPostExecute passes the result, null
 * on failure, to the listener with a null folder. A cancellation is reported through
 * onTrackInfoCancelled instead.
 */
package com.ralbedor.songs.beehits;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file and hands them to the listener; null when they can't be read.
 */
public class UrlMetadataTask extends TrackInfoLoader<String, Podcast> {
    private final PodcastTrackInfo.Listener listener;
    private String url;

    public UrlMetadataTask(PodcastTrackInfo.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Podcast doInBackground(String... params) {
        url = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A remote source needs the headers form; the plain path form takes local files only.
            retriever.setDataSource(url, new HashMap<String, String>());
            return new Podcast(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            // A RuntimeException from setDataSource or from reading the tags gives null, which the
            // listener receives as the track.
            return null;
        } finally {
            try {
                // release runs in finally, so the retriever is freed on success and failure alike.
                // Its IOException is only logged.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(Podcast track) {
        listener.onTrackInfoReceived(url, null, track);
    }

    @Override
    protected void onCancelled() {
        listener.onTrackInfoCancelled(url, "cancelled");
    }
}
