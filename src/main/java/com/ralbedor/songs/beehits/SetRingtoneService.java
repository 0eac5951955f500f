/*
 * Runs on the IntentService worker thread. onHandleIntent reads the track, its asset folder and
 * the sound type from the extras. setSound then picks the public folder and MediaStore flag for
 * that type and copies the audio there through open and copy. It then inserts a MediaStore row and
 * makes that row the default sound. Exactly one local broadcast goes out per intent: the success
 * action only when setSound returns true, otherwise the error action.
 */
package com.ralbedor.songs.beehits;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, adds it to the
 * MediaStore and makes it the default sound of its type. Sends RINGTONE_SET, or ERROR when a
 * step fails.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.ralbedor.songs.beehits.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts as ERROR and changes only after setSound succeeds. Every path, including a thrown
        // exception, therefore still broadcasts once.
        String action = PREFIX + "ERROR";
        try {
            AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
            // Without a type extra the track becomes the phone ringtone.
            int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            if (item != null && setSound(item, folder, type)) {
                action = PREFIX + "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String flag;
        // Any type other than the three RingtoneManager types returns false before storage is
        // touched.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.Media.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.Media.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.Media.IS_ALARM;
                break;
            default:
                return false;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // Creates the public folder when it is missing; if mkdirs fails, the method returns false.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }
        File file = new File(dir, new File(Uri.parse(item.url).getPath()).getName());
        // copy takes ownership of the stream from open and closes it in its try-with-resources,
        // even when writing fails.
        copy(open(item, folder), file);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(flag, true);
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // A null Uri means no MediaStore row was added, so the default sound is left unchanged.
        if (uri == null) {
            return false;
        }
        // The same type value selects which default is set, matching the folder and flag chosen
        // above.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    /**
     * Assets are read at folder + "/" + url (url alone without a folder), cached files from the
     * shared audio cache, anything else from its remote URL.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url);
        }
        // The cached copy is used only when a shared cache is registered, it lists the URL, and
        // the file still exists. Otherwise the track is fetched again from its URL.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (cache != null && cache.isCached(item.url)) {
            File cached = new File(cache.getPath(item.url));
            if (cached.exists()) {
                return new FileInputStream(cached);
            }
        }
        return new URL(item.url).openStream();
    }

    private static void copy(InputStream in, File file) throws IOException {
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            // Copies in 8 KB chunks, so a large track is never held whole in memory.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }
}
