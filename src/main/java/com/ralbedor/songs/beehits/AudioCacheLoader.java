/*
 * Loads a saved audio cache on a worker thread. read fills a fresh map of the default capacity
 * from the app's private file, and onHandleIntent registers that map with the cache service under
 * its file name. It then broadcasts the outcome locally: the action ends in LOADED, FILE_NOT_FOUND
 * or ERROR and carries the file name and the caller's merge flag, so the receiver can act on them.
 */
package com.ralbedor.songs.beehits;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME, registers it with {@link AudioCacheService#registerCache} and
 * broadcasts the result, echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    static AudioCacheMap read(Context context, String filename) throws IOException {
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
            cache.read(in);
        }
        return cache;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ralbedor.songs.beehits.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.registerCache(filename, read(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent messageIntent = new Intent("com.ralbedor.songs.beehits.AudioCacheLoader.broadcast." + result);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra("com.ralbedor.songs.beehits.extra.FILENAME", filename);
        messageIntent.putExtra("com.ralbedor.songs.beehits.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.ralbedor.songs.beehits.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(messageIntent);
    }
}
