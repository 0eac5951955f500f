/*
 * Runs as an IntentService. Start intents are queued and handled one by one on a single worker
 * thread, while onStartCommand runs first on the main thread and records cancels in a concurrent
 * map that the worker polls between reads. A download streams into a sibling ".part" file, which
 * is renamed onto the target only when complete. Every outcome goes out as a local broadcast that
 * carries the request's own extras.
 */
package com.ralbedor.songs.beehits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH one request at a time, and broadcasts its progress. The CANCEL
 * action stops a queued or running download of that URL requested before its TIMESTAMP.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.ralbedor.songs.beehits.FileDownloader.action.CANCEL";
    /**
     * Prefix of every extra key, shared by requests and broadcasts so that receivers read the same
     * names.
     */
    private static final String EXTRA = "com.ralbedor.songs.beehits.extra.";

    /**
     * Latest cancel time per URL. It is written on the main thread and read by the worker. Entries
     * are never removed, so a cancel also covers later requests for that URL whose timestamp is
     * not newer.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        // Names the worker thread that the IntentService creates.
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // a cancel is noted at once, so that it reaches the download that is running
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String url = intent.getStringExtra(EXTRA + "FROM_URI");
            // With no TIMESTAMP extra the cancel takes the current time, so it covers every
            // request for that URL stamped up to now.
            if (url != null)
                cancelTimes.put(url, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        // The cancel intent still reaches the queue; onHandleIntent drops it without a broadcast.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent intent) {
        Long cancelTime = cancelTimes.get(intent.getStringExtra(EXTRA + "FROM_URI"));
        // A request counts as cancelled when its TIMESTAMP is at or before its URL's cancel time,
        // and a missing TIMESTAMP reads as 0. Example: with a cancel at 1200, a request stamped
        // 1000 is cancelled and one stamped 1300 runs.
        return cancelTime != null && intent.getLongExtra(EXTRA + "TIMESTAMP", 0) <= cancelTime;
    }

    private void broadcast(String name, Intent request, String errorMessage) {
        // The action is the fixed prefix plus the outcome name, for example
        // "...broadcast.PROGRESS".
        Intent messageIntent = new Intent("com.ralbedor.songs.beehits.FileDownloader.broadcast." + name);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets a receiver tell which URL and path the broadcast is
        // about.
        messageIntent.putExtras(request);
        if (errorMessage != null)
            messageIntent.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        // LocalBroadcastManager delivers only inside this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(messageIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent != null ? intent.getStringExtra(EXTRA + "FROM_URI") : null;
        String path = url != null ? intent.getStringExtra(EXTRA + "TO_PATH") : null;
        // Requests lacking FROM_URI or TO_PATH are ignored silently, with no broadcast.
        if (path == null || ACTION_CANCEL.equals(intent.getAction()))
            return;
        // Checked before connecting, so a request cancelled while still queued makes no network
        // call.
        if (isCancelled(intent)) {
            broadcast("CANCELLED", intent, null);
            return;
        }
        // The target path only ever receives a complete file; partial data stays in this sibling
        // file.
        File part = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any status outside 200–299 fails. For example, 404 gives 404 / 100 = 4, and the
            // error message is the code followed by the server's reason text.
            if (code / 100 != 2) {
                broadcast("ERROR", intent, code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // The Content-Type is cut at the first ';', trimmed and lower-cased before the lookup.
            // So "Text/HTML; charset=UTF-8" matches "text/html", and the refused entries must
            // already be lower-case.
            if (type != null && refused != null && refused.contains(type.replaceAll(";.*", "").trim().toLowerCase(Locale.US))) {
                broadcast("ERROR", intent, type);
                return;
            }
            // Sent once the status and type are accepted and before any body byte is read.
            broadcast("DOWNLOADING", intent, null);
            // getContentLength gives -1 when the server sends no length, and that -1 is passed on
            // as TOTAL_BYTES.
            long total = connection.getContentLength();
            // reportTime starts at 0, so the first chunk always triggers a progress broadcast.
            long read = 0, reportTime = 0;
            byte[] buffer = new byte[16384];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                // Ends at end of stream, where read returns -1.
                for (int count; (count = in.read(buffer)) > 0; ) {
                    // Checked before each chunk is written, so a cancel takes effect within one
                    // read. The part file is removed and neither ERROR nor DOWNLOADED is sent.
                    if (isCancelled(intent)) {
                        part.delete();
                        broadcast("CANCELLED", intent, null);
                        return;
                    }
                    out.write(buffer, 0, count);
                    read += count;
                    // Progress is throttled to at most one broadcast per 500 ms. Example: chunks
                    // arriving 0, 200 and 600 ms after the first report give reports only at 0 and
                    // 600.
                    if (System.currentTimeMillis() - reportTime < 500)
                        continue;
                    reportTime = System.currentTimeMillis();
                    // A copy, so the byte counts added here never reach the DOWNLOADED or ERROR
                    // broadcasts built from the request.
                    Intent progress = new Intent(intent);
                    progress.putExtra(EXTRA + "PROGRESS_BYTES", read);
                    progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                    broadcast("PROGRESS", progress, null);
                }
            }
            // A failed rename is handled like any other I/O error below: the part file is deleted
            // and ERROR is sent.
            if (!part.renameTo(new File(path)))
                throw new IOException("Unable to write " + path);
            broadcast("DOWNLOADED", intent, null);
        } catch (IOException e) {
            // Also reached on a malformed URL and on connect or read timeouts after 15 s, since
            // those are IOExceptions too.
            part.delete();
            broadcast("ERROR", intent, e.getMessage());
        } finally {
            // Runs on every path, including the early returns for error status, refused type and
            // cancel.
            if (connection != null)
                connection.disconnect();
        }
    }
}
