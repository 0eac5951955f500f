/*
 * Saves an in-memory audio cache on a worker thread. onHandleIntent looks up the map registered
 * under the FILENAME extra, writes it to the app's private file of that name and broadcasts SAVED
 * or ERROR with the file name. startForeground is shared with AudioCacheUpdater, which runs the
 * same way.
 */
package com.ralbedor.songs.beehits;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache registered for FILENAME (see {@link AudioCacheService#getCache}) to that file.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Runs a service started with startForegroundService in the foreground, in the notification
     * channel that AudioCacheService, which starts it, has made.
     */
    static void startForeground(Service service) {
        // Both services use this one notification id.
        service.startForeground(R.id.audio_cache_file_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    static void write(Context context, String filename, AudioCacheMap cache) throws IOException {
        // MODE_PRIVATE replaces any earlier content of the file, so each save writes the whole
        // cache.
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, MODE_PRIVATE))) {
            cache.write(out);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ralbedor.songs.beehits.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "SAVED";
        try {
            // A file name with no registered cache is reported as ERROR, like a failed write.
            if (cache == null)
                throw new IOException("No cache for " + filename);
            write(this, filename, cache);
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent messageIntent = new Intent("com.ralbedor.songs.beehits.AudioCacheSaver.broadcast." + result);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra("com.ralbedor.songs.beehits.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(messageIntent);
    }
}
