/*
 * Reads an asset's media tags off the UI thread. doInBackground opens the descriptor in a
 * MediaMetadataRetriever and builds a Podcast from it, and onPostExecute or onCancelled report the
 * outcome to the listener.
 */
package com.ralbedor.songs.beehits;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset and hands them to the listener; null when they can't be read.
 */
public class AssetMetadataTask extends TrackInfoLoader<AssetFileDescriptor, Podcast> {
    private final PodcastTrackInfo.Listener listener;

    public AssetMetadataTask(PodcastTrackInfo.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Podcast doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The Podcast is built here, before the finally block releases the retriever it reads
            // from.
            return new Podcast(retriever);
        } catch (RuntimeException e) {
            // A descriptor that can't be read yields null, which onPostExecute still hands on.
            e.printStackTrace();
            return null;
        } finally {
            // Both the retriever and the descriptor are closed whether reading worked or not.
            try {
                retriever.release();
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(Podcast track) {
        listener.onTrackInfoReceived(null, null, track);
    }

    @Override
    protected void onCancelled() {
        listener.onTrackInfoCancelled(null, "cancelled");
    }
}
