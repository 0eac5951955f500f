/*
 * Fetches and parses a stream server's stats page off the main thread. doInBackground resolves
 * /7.html against the stream URL, reads the whole body and hands it to parse. Any failure is
 * recorded in the error field instead of being thrown. onPostExecute then gives the listener
 * either the stats or that error on the main thread. After a cancel, AsyncTask calls onCancelled
 * instead of onPostExecute.
 */
package com.ralbedor.songs.beehits;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads the listener stats of a live stream from its server's /7.html page, which a
 * Shoutcast-style server writes as
 * {@code <html><body>currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle</body></html>}.
 */
public class ShoutcastInfoTask extends TrackInfoLoader<String, ListenerStats> {
    private final ShoutcastTrackInfo.Listener listener;
    private String url;
    private String error;

    public ShoutcastInfoTask(ShoutcastTrackInfo.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ListenerStats doInBackground(String... params) {
        // url and error are written on the worker thread and read later by the main-thread
        // callbacks.
        url = params[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = "HTTP " + connection.getResponseCode();
                    return null;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                InputStream in = connection.getInputStream();
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                in.close();
                return parse(out.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            // Covers network failures and the NumberFormatException that parse throws for a
            // non-numeric field; both are reported through onTrackInfoFailed with this text.
            error = e.toString();
            return null;
        }
    }

    private ListenerStats parse(String page) {
        // Tags are searched in a lower-cased copy so that BODY and body both match. The US locale
        // keeps the case mapping independent of the device language.
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        // end < start also rejects a page whose closing tag comes before its opening one.
        if (start < 0 || end < start) {
            error = "no stats in " + page;
            return null;
        }
        // The song title is last and may itself hold commas.
        String[] f = page.substring(start + 6, end).split(",", 7);
        // The limit of 7 keeps the title whole. For example, "3,1,10,100,5,128,A, B" gives the
        // title "A, B". Fewer than seven fields means the body is not in the stats format.
        if (f.length < 7) {
            error = "no stats in " + page;
            return null;
        }
        // Six integer fields in page order, each trimmed of surrounding spaces; the title is
        // passed untrimmed.
        return new ListenerStats(Integer.parseInt(f[0].trim()), Integer.parseInt(f[1].trim()),
                Integer.parseInt(f[2].trim()), Integer.parseInt(f[3].trim()),
                Integer.parseInt(f[4].trim()), Integer.parseInt(f[5].trim()), f[6]);
    }

    @Override
    protected void onPostExecute(ListenerStats stats) {
        if (stats != null) {
            listener.onTrackInfoReceived(url, stats);
        } else {
            listener.onTrackInfoFailed(url, error);
        }
    }

    @Override
    protected void onCancelled() {
        listener.onTrackInfoCancelled(url, "cancelled");
    }
}
