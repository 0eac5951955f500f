/*
 * Keeps an in-memory audio cache map for one cache file and coordinates downloading, saving,
 * loading and updating it through helper services. It talks to those services only through local
 * broadcasts. Callers ask for a download or delete by start intents or the binder; the service
 * starts FileDownloader, records the key as pending and holds a foreground notification. Four
 * receiver classes turn the helpers' broadcasts into cache status changes and rebroadcast them
 * under AudioCache actions. Maps are handed to the saver and loader through a static registry
 * keyed by file name, and a save starts when the last active download ends or on destroy if there
 * are unsaved changes.
 */
package com.ralbedor.songs.beehits;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.ralbedor.songs.beehits.AudioCacheMap.EvictionListener;
import com.ralbedor.songs.beehits.CacheItem.CacheStatus;
import com.ralbedor.songs.beehits.FileDeleteTask.FileDeleteCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs as both a started and a bound service; every public cache method checks for a null cache
 * because onDestroy clears the field while bindings may still call in.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Name of the file the current map belongs to. Downloads are tagged with it, and a downloader
     * broadcast carrying the same name is handled even when the current map does not track the
     * key.
     */
    String currentFileName = "";
    LocalBroadcastManager broadcastManager;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * savingFileName and loadingFileName name the file a saver or loader run is in progress for,
     * with "" meaning idle; completion broadcasts for any other name are ignored. The first two
     * start as null and onCreate sets them to "". closingFileName names a file whose registry
     * entry is dropped once its save succeeds.
     */
    private String savingFileName, loadingFileName, pendingLoadFileName = "", closingFileName = "";
    /**
     * Compared by hasChanged: a change at 1000 ms after a save at 900 ms counts as unsaved;
     * markSaved at 1200 ms makes it saved again.
     */
    private long lastChangeTime, lastSaveTime;
    /**
     * Keys whose completion should lower activeDownloads. The set is null whenever it is empty, so
     * every use checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of times showForegroundNotification ran without a matching decrementActive; when it
     * reaches zero the service saves and leaves the foreground.
     */
    private int activeDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Capacity passed to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * {@link BroadcastReceiver} to handle download progress messages from {@link FileDownloader} service
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.ralbedor.songs.beehits.extra.AUDIO_CACHE_FILENAME");
            // A null or different cache file name makes this false, so such broadcasts only count
            // when the current map tracks the key.
            boolean currentCache = cacheFileName != null && cacheFileName.equals(currentFileName);

            if ("com.ralbedor.songs.beehits.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.ralbedor.songs.beehits.extra.FROM_URI");
                if (key == null || key.length() == 0) return;
                if (!currentCache && !cache.isTracked(key))
                    return;
                String filename = intent.getStringExtra("com.ralbedor.songs.beehits.extra.TO_PATH");
                // update the item status
                cache.setStatus(key, CacheStatus.DOWNLOADING);
                // Marks the key as pending even when this service did not start the download, so
                // its later DOWNLOADED, CANCELLED or ERROR broadcast lowers the active count;
                // ArraySet ignores a key already added by download().
                markPending(key);

                // broadcast the "now downloading" message
                Intent messageIntent = new Intent();
                messageIntent.setAction("com.ralbedor.songs.beehits.AudioCache.broadcast.DOWNLOADING");
                messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                messageIntent.putExtra("com.ralbedor.songs.beehits.extra.FROM_URI", key);
                messageIntent.putExtra("com.ralbedor.songs.beehits.extra.TO_PATH", filename);
                broadcastManager.sendBroadcast(messageIntent);
            }
            if ("com.ralbedor.songs.beehits.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // mark the cache item as downloaded
                String key = intent.getStringExtra("com.ralbedor.songs.beehits.extra.FROM_URI");
                if (key == null || key.length() == 0) return;
                // Unlike the other branches this does not return early, so the updater hand-off
                // below still runs for keys of another cache file.
                if (currentCache || cache.isTracked(key)) {
                    String filename = intent.getStringExtra("com.ralbedor.songs.beehits.extra.TO_PATH");
                    cache.setCached(key, true);
                    cache.setStatus(key, CacheStatus.DOWNLOADED);
                    // The autoplay PendingIntent travels with the downloader broadcast; if it was
                    // cancelled meanwhile the send is skipped without error.
                    if (intent.getBooleanExtra("com.ralbedor.songs.beehits.extra.AUTOPLAY", false)) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.ralbedor.songs.beehits.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Read before removePending, because afterwards isPending(key) would be false
                    // and the active count would never be lowered.
                    boolean currentPending = currentCache || isPending(key);
                    removePending(key);

                    Intent messageIntent = new Intent();
                    messageIntent.setAction("com.ralbedor.songs.beehits.AudioCache.broadcast.DOWNLOADED");
                    messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    messageIntent.putExtra("com.ralbedor.songs.beehits.extra.FROM_URI", key);
                    messageIntent.putExtra("com.ralbedor.songs.beehits.extra.TO_PATH", filename);
                    broadcastManager.sendBroadcast(messageIntent);
                    // Only downloads that were counted lower the counter; a finished download that
                    // was neither current nor pending leaves activeDownloads unchanged.
                    if (currentPending)
                        decrementActive();
                }
                // A download tagged with another cache file is recorded in that file by
                // AudioCacheUpdater; startUpdater returns at once when the file name is null or
                // empty. A key tracked by the current map can go through both paths.
                if (!currentCache) {
                    String pathName = intent.getStringExtra("com.ralbedor.songs.beehits.extra.TO_PATH");
                    startUpdater(cacheFileName, key, pathName, intent);
                }
            }
            if ("com.ralbedor.songs.beehits.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // update the progress
                String key = intent.getStringExtra("com.ralbedor.songs.beehits.extra.FROM_URI");
                if (key == null || key.length() == 0) return;
                if (!currentCache && !cache.isTracked(key))
                    return;
                // Both counts default to 0 and are narrowed to int for setProgress, so sizes above
                // Integer.MAX_VALUE do not fit.
                long bytesRead = intent.getLongExtra("com.ralbedor.songs.beehits.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.ralbedor.songs.beehits.extra.TOTAL_BYTES", 0);
                String path = intent.getStringExtra("com.ralbedor.songs.beehits.extra.TO_PATH");
                // Shows only the last path segment, for example "/data/audio/track.mp3" gives
                // "track.mp3".
                String name = path != null ? baseName(path) : "";
                NotificationCompat.Builder builder = getNotificationBuilder();
                Notification download = builder.
                        setContentText(name).
                        setProgress((int) totalBytes, (int) bytesRead, false).
                        build();
                // Uses the same id as startForeground, so each progress update replaces the
                // foreground notification instead of adding another.
                notificationManager.notify(R.id.audio_download_notification, download);
            }
            if ("com.ralbedor.songs.beehits.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // mark as cancelled
                String key = intent.getStringExtra("com.ralbedor.songs.beehits.extra.FROM_URI");
                if (key == null || key.length() == 0) return;
                if (!currentCache && !cache.isTracked(key))
                    return;
                cache.setStatus(key, CacheStatus.CANCELLED);
                // Only a download that was counted as active lowers the counter; a cancel for an
                // uncounted key only changes its status.
                if (currentCache || isPending(key)) {
                    removePending(key);
                    decrementActive();
                }
            }
            if ("com.ralbedor.songs.beehits.FileDownloader.broadcast.ERROR".equals(action)) {
                // mark as an error
                String key = intent.getStringExtra("com.ralbedor.songs.beehits.extra.FROM_URI");
                if (key == null || key.length() == 0) return;
                if (!currentCache && !cache.isTracked(key))
                    return;
                cache.setStatus(key, CacheStatus.ERROR);

                // The downloader's own message is forwarded in the FILE extra; without one a
                // generic ERROR with an empty FILE is sent.
                String errorMessage = intent.getStringExtra("com.ralbedor.songs.beehits.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Intent messageIntent = new Intent();
                    messageIntent.setAction("com.ralbedor.songs.beehits.AudioCache.broadcast.ERROR");
                    messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    messageIntent.putExtra("com.ralbedor.songs.beehits.extra.FILE", errorMessage);
                    broadcastManager.sendBroadcast(messageIntent);
                } else
                    broadcastError();
                if (currentCache || isPending(key)) {
                    removePending(key);
                    decrementActive();
                }
            }
        }
    }

    /**
     * {@link BroadcastReceiver} to handle completion messages from {@link AudioCacheSaver} service
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralbedor.songs.beehits.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.ralbedor.songs.beehits.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Recorded only on success, so after a cancel or error hasChanged stays true
                    // and a later saveIfChanged tries again.
                    markSaved();
                    // startSaver registered the map under this name before launching the saver; a
                    // closeCache request for the same file removes that entry only now, after the
                    // write succeeded.
                    if (filename.equals(closingFileName)) {
                        registerCache(filename, null);
                        closingFileName = "";
                    }
                    Intent messageIntent = new Intent();
                    messageIntent.setAction("com.ralbedor.songs.beehits.AudioCache.broadcast.SAVED");
                    messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    messageIntent.putExtra("com.ralbedor.songs.beehits.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(messageIntent);
                    savingFileName = "";
                    // loadFile also clears pendingLoadFileName when names match; the explicit
                    // reset covers the case where loadFile returned early.
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
                return;
            }
            if ("com.ralbedor.songs.beehits.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ralbedor.songs.beehits.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
                return;
            }
            if ("com.ralbedor.songs.beehits.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ralbedor.songs.beehits.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * {@link BroadcastReceiver} to handle completion messages from {@link AudioCacheLoader} service
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // the load was successful
            if ("com.ralbedor.songs.beehits.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ralbedor.songs.beehits.extra.FILENAME");
                if (filename == null || filename.length() <= 0) return;
                if (intent.getBooleanExtra("com.ralbedor.songs.beehits.extra.MERGE_AND_DELETE", false)) {
                    // Merges the current map into the one loaded for filename and adopts it; a
                    // false result means nothing changed, so no LOADED broadcast is sent.
                    if (mergeAndDelete(filename)) {
                        markChanged();
                        broadcastLoaded(filename);
                    }
                    return;
                }
                if (filename.equals(loadingFileName)) {
                    // With transferStatuses true the current map's entries are merged into the
                    // loaded map. If no map is registered for filename, switchCache calls
                    // loadFile, which returns at once because loadingFileName still equals
                    // filename.
                    switchCache(filename, true);
                    if (filename.equals(pendingLoadFileName))
                        pendingLoadFileName = "";
                    // Marks the switch as a change so the merged map is written by the next
                    // saveIfChanged.
                    markChanged();
                    broadcastLoaded(filename);
                    loadingFileName = "";
                }
                return;
            }

            // the load has been cancelled before it was finished
            if ("com.ralbedor.songs.beehits.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ralbedor.songs.beehits.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
                return;
            }

            if ("com.ralbedor.songs.beehits.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.ralbedor.songs.beehits.extra.FILENAME");
                if (intent.getBooleanExtra("com.ralbedor.songs.beehits.extra.MERGE_AND_DELETE", false)) {
                    // The merge source file is missing, so a notfound flag is stored in
                    // preferences for isMarkedNotFound to report later.
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                // the cache as a whole was not found
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }

            // we couldn't load the cache
            if ("com.ralbedor.songs.beehits.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ralbedor.songs.beehits.extra.FILENAME");
                // Failures of a merge-and-delete load are dropped without touching loadingFileName
                // or broadcasting.
                if (intent.getBooleanExtra("com.ralbedor.songs.beehits.extra.MERGE_AND_DELETE", false))
                    return;
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }
        }
    }

    /**
     * {@link BroadcastReceiver} to handle completion messages from {@link AudioCacheUpdater} service
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralbedor.songs.beehits.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.ralbedor.songs.beehits.extra.KEY");
                if (key != null && key.length() > 0) {
                    String filepath = intent.getStringExtra("com.ralbedor.songs.beehits.extra.PATH");
                    if (intent.getBooleanExtra("com.ralbedor.songs.beehits.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.ralbedor.songs.beehits.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) try {
                            autoPlayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                    if (isPending(key)) {
                        removePending(key);
                        broadcastDownloaded(key, filepath);
                        decrementActive();
                    } else {
                        broadcastDownloaded(key, filepath);
                    }
                }
                return;
            }
            if ("com.ralbedor.songs.beehits.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.ralbedor.songs.beehits.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePending(key);
                        decrementActive();
                    }
                }
                return;
            }
            if ("com.ralbedor.songs.beehits.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.ralbedor.songs.beehits.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePending(key);
                        decrementActive();
                    }
                }
                return;
            }
        }
    }

    /**
     * Reports the outcome of deleting an evicted item's file: DELETED on success, otherwise an
     * ERROR with a localized message naming the file.
     */
    private EvictionListener evictionListener = new EvictionListener() {
        @Override
        public void onEvicted(String key, String filename, boolean deleted) {
            if (deleted)
                broadcastDeleted(key, filename);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filename));
        }
    };
    /**
     * Current map. It is built before onCreate, replaced by switchCache and mergeAndDelete, and
     * set to null in onDestroy.
     */
    AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), evictionListener);
    /**
     * Every status change marks the cache as changed, rebroadcasts STATUS_CHANGE with the status
     * name and file, and forwards the change to listener when one is set.
     */
    private AudioCacheStatusListener statusListener = new AudioCacheStatusListener() {
        @Override
        public void onStatusChanged(String filename, CacheStatus status) {
            markChanged();
            Intent messageIntent = new Intent();
            messageIntent.setAction("com.ralbedor.songs.beehits.AudioCache.broadcast.STATUS_CHANGE");
            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
            messageIntent.putExtra("com.ralbedor.songs.beehits.extra.STATUS", status.name());
            messageIntent.putExtra("com.ralbedor.songs.beehits.extra.FILE", filename);
            broadcastManager.sendBroadcast(messageIntent);
            if (listener != null)
                listener.onStatusChanged(filename, status);
        }
    };

    /**
     * Each call adds one to activeDownloads and must be matched by decrementActive; repeated
     * startForeground calls with the same id replace the notification.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void markChanged() {
        lastChangeTime = System.currentTimeMillis();
    }

    private void markSaved() {
        lastSaveTime = System.currentTimeMillis();
    }

    /**
     * Writes the current map only when something changed after the last successful save.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaver(currentFileName, cache);
        }
    }

    /**
     * Copies every extra of the downloader broadcast, including any autoplay intent, then
     * overrides the cache file, key and path; nothing starts when any of them is null or empty.
     */
    private void startUpdater(String cacheFileName, String key, String pathName, Intent sourceIntent) {
        if (cacheFileName == null || cacheFileName.isEmpty())
            return;
        if (key == null || key.isEmpty() || pathName == null || pathName.isEmpty())
            return;

        Intent updaterIntent = new Intent("com.ralbedor.songs.beehits.AudioCacheUpdater.action.SET_DOWNLOADED", null, this.getApplicationContext(), AudioCacheUpdater.class);
        if (sourceIntent != null) {
            updaterIntent.putExtras(sourceIntent.getExtras());
        }
        updaterIntent.putExtra("com.ralbedor.songs.beehits.extra.AUDIO_CACHE_FILENAME", cacheFileName);
        updaterIntent.putExtra("com.ralbedor.songs.beehits.extra.KEY", key);
        updaterIntent.putExtra("com.ralbedor.songs.beehits.extra.PATH", pathName);
        ContextCompat.startForegroundService(this, updaterIntent);
    }

    /**
     * The registry is static and shared by every instance in the process. A null map removes the
     * entry, and a null or empty name is ignored, so ConcurrentHashMap never gets a null key or
     * value.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            if (cacheMaps == null) return;
            if (cache != null)
                cacheMaps.put(fileName, cache);
            else
                cacheMaps.remove(fileName);
        }
    }

    /**
     * The comparison is strict, so a change stamped in the same millisecond as a save counts as
     * saved.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Reads the "notfound_" + file name flag that markNotFound writes to the private
     * "AudioCacheService" preferences; an empty name gives false.
     */
    static boolean isMarkedNotFound(Context context, String fileName) {
        if (fileName.length() <= 0) return false;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs != null) {
            return prefs.getBoolean("notfound_" + fileName, false);
        }
        return false;
    }

    /**
     * A request for the file already being saved is dropped. A request for another file replaces
     * savingFileName, so the earlier save's completion is then ignored.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0 || cache == null)
            return;
        if (filename.equals(savingFileName))
            return; // already saving this file

        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, cache);
        saverIntent.putExtra("com.ralbedor.songs.beehits.extra.FILENAME", filename);
        savingFileName = filename;
        ContextCompat.startForegroundService(this, saverIntent);
    }

    /**
     * apply() writes the flag asynchronously; later reads in this process already see it.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + fileName, true);
                editor.apply();
            }
        }
    }

    /**
     * Merges the current cache into the cache registered for the given file, makes that cache
     * the current one, deletes the file and marks it as not found.
     *
     * @param filename file to load/merge
     * @return true if files were merged
     */
    private boolean mergeAndDelete(String filename) {
        // Refuses the current file and files without a registered map; in both cases nothing
        // changes and false is returned.
        if (filename == null || filename.length() <= 0 || filename.equals(currentFileName))
            return false;

        // see if we have a cache instance for the filename
        AudioCacheMap tmpCache = getCache(filename);
        if (tmpCache == null)
            return false;

        // merge the current contents into tmpCache and make that the current cache
        if (tmpCache != null) {
            // Moves this service's listeners onto the adopted map so its evictions and status
            // changes are reported here.
            tmpCache.evictionListener = evictionListener;
            tmpCache.statusListener = statusListener;
            if (tmpCache != cache && cache != null)
                tmpCache.mergeFrom(cache);
            cache = tmpCache;
            // currentFileName is not changed, so the adopted map replaces the current file's
            // registry entry and becomes what later saves write.
            registerCache(currentFileName, cache);
        }

        // get rid of the file we read
        File deleteFile = getFileStreamPath(filename);
        String name = deleteFile.getAbsolutePath();
        if (deleteFile.exists()) {
            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteCallback() {
                @Override
                public void onDeleteFinished(boolean deleted) {
                    // nothing to do once the file is gone
                }
            });
            deleteTask.execute(name);
        }
        // The source is flagged as not found and dropped from the registry whether or not the
        // deletion succeeded.
        markNotFound(this, filename);
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null)
                cacheMaps.remove(filename);
        }
        return true;
    }

    /**
     * Safe with a null key or before any key was added; both give false.
     */
    final boolean isPending(String key) {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    private void removePending(String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty())
                pendingDownloads = null;
        }
    }

    final void saveFile(String filename) {
        startSaver(filename, cache);
    }

    /**
     * A second request for the file already loading is dropped. The loader is started as a plain
     * service, unlike the saver and updater, which start as foreground services.
     */
    final void loadFile(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFileName))
            return;

        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.ralbedor.songs.beehits.extra.FILENAME", filename);
        loadingFileName = filename;
        startService(loaderIntent);

        // no longer going to be pending
        if (filename.equals(pendingLoadFileName))
            pendingLoadFileName = "";
    }

    /**
     * Lets go of the cache of the given file once {@link AudioCacheSaver} has written it.
     */
    final void closeCache(String filename) {
        // Only records the name. The registry entry is removed only when a SAVED broadcast for
        // this same file arrives while it is savingFileName; a later call replaces the earlier
        // name.
        closingFileName = filename;
    }

    /**
     * Adopts the map registered for filename, or else registers a fresh empty map and starts
     * loading the file into it. currentFileName changes in both cases, so later downloads are
     * tagged with the new file.
     */
    final void switchCache(String filename, boolean transferStatuses) {
        // see if we have a cache instance for the filename
        AudioCacheMap tmpCache = getCache(filename);
        if (tmpCache == null) {
            cache = new AudioCacheMap(defaultCacheSize(), evictionListener);
            cache.statusListener = statusListener;
            registerCache(filename, cache);
            loadFile(filename);
        } else {
            tmpCache.evictionListener = evictionListener;
            tmpCache.statusListener = statusListener;
            // With transferStatuses the old map's entries are merged into the adopted map; without
            // it they are dropped.
            if (transferStatuses && cache != null && tmpCache != cache)
                tmpCache.mergeFrom(cache);
            cache = tmpCache;
        }
        currentFileName = filename;
    }

    /**
     * Clamps at zero so an extra completion cannot drive the count negative. When the last
     * download ends, any changes are saved and the foreground notification is removed.
     */
    private void decrementActive() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;

            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Tries '/' first and '\\' only when there is none; for example "dir\\song.mp3" gives
     * "song.mp3", and a name without separators comes back unchanged.
     */
    private static String baseName(String pathName) {
        if (pathName == null)
            return "";
        int pos = pathName.lastIndexOf('/');
        if (pos < 0)
            pos = pathName.lastIndexOf('\\');
        if (pos >= 0)
            pathName = pathName.substring(pos + 1);
        return pathName;
    }

    /**
     * Creates the set lazily to pair with removePending, which sets it back to null once it
     * empties.
     */
    private void markPending(String key) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(key);
    }


    /**
     * This and the accessors below delegate to the current map and fall back to a neutral result
     * while cache is null.
     */
    public final void markCached(String key, boolean cached) {
        if (cache != null)
            cache.setCached(key, cached);
    }

    /**
     * Never returns null: without a map it returns CacheItem.empty().
     */
    public final CacheItem getCacheItem(String key) {
        if (cache != null)
            return cache.getItem(key);
        else
            return CacheItem.empty();
    }

    public final boolean isTracked(String key) {
        if (cache != null)
            return cache.isTracked(key);
        return false;
    }

    public final boolean isSaved(String key) {
        if (cache != null)
            return cache.isCached(key);
        return false;
    }

    /**
     * Returns true when the file is already present, already pending or a download was started,
     * and false for a missing key, no cache or no network. The pending check runs first; isPending
     * handles a null key.
     */
    public final boolean download(String key, boolean force, boolean autoplay, PendingIntent autoPlayIntent) {
        if (isPending(key)) return true;
        String filename = null;

        if (cache == null || key == null || key.length() <= 0)
            return false;

        // already in the cache?
        if (!force) {
            if (cache.isCached(key)) {
                filename = cache.getPath(key);
                File file = new File(filename);
                if (file.exists()) {
                    cache.setStatus(key, CacheStatus.READY);
                    broadcastAlreadyInCache(key, filename);
                    return true;
                }
            }
        }

        // fall through to downloading it, because cached item seemingly does not exist locally
        if (!ConnectionChecker.isConnected()) {
            // no active network connection
            return false;
        }
        cache.setStatus(key, CacheStatus.QUEUED);
        NotificationCompat.Builder builder = getNotificationBuilder();
        Notification download = builder.
                setContentText("").
                build();
        // Entering the foreground here counts one active download; the matching decrement comes
        // from the DOWNLOADED, CANCELLED or ERROR broadcast for this pending key.
        showForegroundNotification(download);

        // ensure that the directory exists
        String storageDirectory = cache.getDirectory();
        File dir = new File(storageDirectory);
        // The result of mkdirs is ignored; it is also false when the directory already exists.
        dir.mkdirs();

        // generate a filename and store it with the item
        filename = cache.generateFileName(key);
        // The generated name is stored with the item first so getPath(key) below gives the target
        // path.
        cache.setFileName(key, filename);

        // start the download service
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.ralbedor.songs.beehits.extra.FROM_URI", key);
        downloadIntent.putExtra("com.ralbedor.songs.beehits.extra.TO_PATH", cache.getPath(key));
        downloadIntent.putExtra("com.ralbedor.songs.beehits.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.ralbedor.songs.beehits.extra.AUTOPLAY", autoplay);
        // Tags the download with the current cache file so the receiver can tell later whether the
        // result still belongs to the current map after a switch.
        downloadIntent.putExtra("com.ralbedor.songs.beehits.extra.AUDIO_CACHE_FILENAME", currentFileName);
        downloadIntent.putExtra("com.ralbedor.songs.beehits.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoPlayIntent != null)
            downloadIntent.putExtra("com.ralbedor.songs.beehits.extra.AUTOPLAY_INTENT", autoPlayIntent);
        downloadIntent.putExtra("com.ralbedor.songs.beehits.extra.OVERWRITE", false);

        ArrayList<String> unacceptable = new ArrayList<String>();
        unacceptable.add("text/html");
        downloadIntent.putStringArrayListExtra("com.ralbedor.songs.beehits.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

        startService(downloadIntent);

        // mark it as pending
        markPending(key);

        return true;
    }

    public final boolean enqueueDownload(String key) {
        return download(key, false, false, null);
    }

    /**
     * Needs network connectivity and a cached key, otherwise false. Returns true for a cached key
     * even when no file is deleted, for example when its path is empty.
     */
    public final boolean deleteCachedFile(String key) {
        if (cache == null || key == null || key.length() <= 0 || !ConnectionChecker.isConnected())
            return false;

        if (cache.isCached(key)) {
            String filename = cache.getPath(key);
            if (filename != null && filename.length() > 0) {
                File file = new File(filename);
                if (file.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteCallback() {
                        @Override
                        public void onDeleteFinished(boolean deleted) {
                            if (deleted) {
                                // The callback runs after the background delete and reads the
                                // field at that time, so it updates whichever map is current then.
                                AudioCacheService.this.cache.setCached(key, false);
                                AudioCacheService.this.cache.setStatus(key, CacheStatus.READY);
                                broadcastDeleted(key, filename);
                            } else
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filename));
                        }
                    });
                    deleteTask.execute(filename);
                } else {
                    // A cached key with no file on disk has its flags cleared at once with no
                    // broadcast.
                    cache.setCached(key, false);
                    cache.setStatus(key, CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    public final void setItemStatus(String key, CacheStatus status) {
        if (cache != null)
            cache.setStatus(key, status);
    }

    public final void setItemProgress(String key, int progress) {
        if (cache != null)
            cache.setProgress(key, progress);
    }

    public final void setItemProgressStatus(String key, int progress, CacheStatus status) {
        if (cache != null)
            cache.setProgressStatus(key, progress, status);
    }

    public final String getCacheFileName(String key) {
        if (cache != null)
            return cache.getFileName(key);
        else
            return "";
    }

    public final String getCachePath(String key) {
        if (cache != null)
            return cache.getPath(key);
        else
            return "";
    }

    public final String getCacheDirectory() {
        if (cache != null)
            return cache.getDirectory();
        else
            return "";
    }

    /**
     * These helpers send local broadcasts under AudioCache actions; FROM_URI carries the key and
     * TO_PATH the file.
     */
    final void broadcastDownloaded(String key, String filename) {
        Intent messageIntent = new Intent();
        messageIntent.setAction("com.ralbedor.songs.beehits.AudioCache.broadcast.DOWNLOADED");
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra("com.ralbedor.songs.beehits.extra.FROM_URI", key);
        messageIntent.putExtra("com.ralbedor.songs.beehits.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(messageIntent);
    }

    final void broadcastDeleted(String key, String filename) {
        Intent messageIntent = new Intent();
        messageIntent.setAction("com.ralbedor.songs.beehits.AudioCache.broadcast.DELETED");
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra("com.ralbedor.songs.beehits.extra.FROM_URI", key);
        messageIntent.putExtra("com.ralbedor.songs.beehits.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(messageIntent);
    }

    private void broadcastAlreadyInCache(String key, String filename) {
        Intent messageIntent = new Intent();
        messageIntent.setAction("com.ralbedor.songs.beehits.AudioCache.broadcast.ALREADY_IN_CACHE");
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra("com.ralbedor.songs.beehits.extra.FROM_URI", key);
        messageIntent.putExtra("com.ralbedor.songs.beehits.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(messageIntent);
    }

    /**
     * Carries the file name of the cancelled saver or loader run, not an item key.
     */
    final void broadcastCancelled(String filename) {
        Intent messageIntent = new Intent();
        messageIntent.setAction("com.ralbedor.songs.beehits.AudioCache.broadcast.CANCELLED");
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra("com.ralbedor.songs.beehits.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(messageIntent);
    }

    /**
     * Sends an empty FILE extra, so receivers see an error without a file or message.
     */
    final void broadcastError() {
        Intent messageIntent = new Intent();
        messageIntent.setAction("com.ralbedor.songs.beehits.AudioCache.broadcast.ERROR");
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra("com.ralbedor.songs.beehits.extra.FILE", "");
        broadcastManager.sendBroadcast(messageIntent);
    }

    /**
     * Puts the key in FILE and the text in ERROR_MESSAGE, unlike the forwarded downloader error,
     * which puts the message in FILE.
     */
    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent messageIntent = new Intent();
        messageIntent.setAction("com.ralbedor.songs.beehits.AudioCache.broadcast.ERROR");
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra("com.ralbedor.songs.beehits.extra.ERROR_MESSAGE", errorMessage);
        messageIntent.putExtra("com.ralbedor.songs.beehits.extra.FILE", key);
        broadcastManager.sendBroadcast(messageIntent);
    }

    final void broadcastLoaded(String filename) {
        Intent messageIntent = new Intent();
        messageIntent.setAction("com.ralbedor.songs.beehits.AudioCache.broadcast.LOADED");
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra("com.ralbedor.songs.beehits.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(messageIntent);
    }

    /**
     * Return a notification builder with default parameter settings
     *
     * @return {@link NotificationCompat.Builder}
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so content text and progress set by one caller carry over to the
        // next; download() resets the text to "". The "audio_cache" channel id matches the channel
        // created in onCreate.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first because the receivers and listeners registered below send through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectionChecker.init(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // make a notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel audioChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            audioChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            audioChannel.setShowBadge(false);
            audioChannel.enableLights(false);
            audioChannel.enableVibration(false);
            notificationManager.createNotificationChannel(audioChannel);
        }

        // replace a missing cache or the empty placeholder cache
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(defaultCacheSize(), evictionListener);
        cache.statusListener = statusListener;

        // Each receiver is registered only when its field is null, so a second onCreate on the
        // same object does not register it twice.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.ralbedor.songs.beehits.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.ralbedor.songs.beehits.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.ralbedor.songs.beehits.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.ralbedor.songs.beehits.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.ralbedor.songs.beehits.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.ralbedor.songs.beehits.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.ralbedor.songs.beehits.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.ralbedor.songs.beehits.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.ralbedor.songs.beehits.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.ralbedor.songs.beehits.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.ralbedor.songs.beehits.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.ralbedor.songs.beehits.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.ralbedor.songs.beehits.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.ralbedor.songs.beehits.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.ralbedor.songs.beehits.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.evictionListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Hands bound clients a ServiceBinder around this service, giving them the AudioCacheApi
        // methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again later.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.ralbedor.songs.beehits.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }
        if (action.equals("com.ralbedor.songs.beehits.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.ralbedor.songs.beehits.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;
            boolean onlyIfChanged = intent.getBooleanExtra("com.ralbedor.songs.beehits.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanged()) {
                saveFile(filename);
            }
            return START_NOT_STICKY;
        }
        if (action.equals("com.ralbedor.songs.beehits.AudioCache.action.LOAD_CACHE")) {
            // load the cache from the filename
            String filename = intent.getStringExtra("com.ralbedor.songs.beehits.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;
            loadFile(filename);
            return START_NOT_STICKY;
        }
        if (action.equals("com.ralbedor.songs.beehits.AudioCache.action.SET_ITEM")) {
            // nothing to do for this action
        }
        if (action.equals("com.ralbedor.songs.beehits.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.ralbedor.songs.beehits.extra.FROM_URI");
            boolean force = intent.getBooleanExtra("com.ralbedor.songs.beehits.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.ralbedor.songs.beehits.extra.AUTOPLAY", false);
            PendingIntent playIntent = intent.getParcelableExtra("com.ralbedor.songs.beehits.extra.AUTOPLAY_INTENT");
            download(key, force, autoplay, playIntent);
        }
        if (action.equals("com.ralbedor.songs.beehits.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.ralbedor.songs.beehits.extra.FROM_URI");
            deleteCachedFile(key);
        }
        return START_NOT_STICKY;
    }

    /**
     * Static, so registered maps outlive a destroyed service instance; created lazily by
     * registerCache.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Optional extra receiver of status changes; statusListener calls it only when it is not null.
     */
    private AudioCacheStatusListener listener;

    /**
     * Return the {@link AudioCacheMap} registered under the given filename.
     *
     * @param filename name of the cache file
     * @return the registered cache, or null if there is none
     */
    public static AudioCacheMap getCache(String filename) {
        // Null for a null or empty name, before any registration, or when nothing is registered
        // under the name.
        if (filename == null || filename.length() <= 0)
            return null;
        if (cacheMaps == null)
            return null;
        return cacheMaps.get(filename);
    }
}
