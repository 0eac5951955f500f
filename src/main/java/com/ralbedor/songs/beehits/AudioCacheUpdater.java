/*
 * Marks one track as downloaded in a saved cache file, working on a worker thread that runs in the
 * foreground. It takes the map registered for the file if there is one, else reads the file, else
 * starts an empty map. It then updates the item, writes the whole map back and broadcasts SAVED or
 * ERROR with all of the request's extras.
 */
package com.ralbedor.songs.beehits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ralbedor.songs.beehits.CacheItem.CacheStatus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which is
 * not the one the cache service has open.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (!"com.ralbedor.songs.beehits.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra("com.ralbedor.songs.beehits.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.ralbedor.songs.beehits.extra.KEY");
        String path = intent.getStringExtra("com.ralbedor.songs.beehits.extra.PATH");
        String result = "SAVED";
        try {
            // a cache that is still registered for the file is the one saved last
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error: the track becomes the first item of a new
                    // map.
                    cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // Only the file's name is kept; getPath joins it with the cache directory again.
            cache.setFileName(key, new File(path).getName());
            cache.setCached(key, true);
            // A registered map is changed in place, so its status listener hears of DOWNLOADED
            // too.
            cache.setStatus(key, CacheStatus.DOWNLOADED);
            AudioCacheSaver.write(this, filename, cache);
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent messageIntent = new Intent("com.ralbedor.songs.beehits.AudioCacheUpdater.broadcast." + result);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so receivers get KEY, PATH and the cache file name
        // back.
        messageIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(messageIntent);
    }
}
