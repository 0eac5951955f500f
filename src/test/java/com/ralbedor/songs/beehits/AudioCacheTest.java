/*
 * Drives the audio cache end to end under Robolectric. It uses a local test server, the
 * Audio523943 screen, and the real AudioCacheService and AudioService. TestHost starts them, picks
 * context-menu entries and waits for background work. Each test starts with a reset
 * LocalBroadcastManager and no registered cache maps, so receivers and maps from one test cannot
 * reach the next. The tests cover downloads, cancels, deletes, playing from cache and restarts
 * through the menu. They also cover saving, loading and merging cache files, LRU eviction, refused
 * MIME types, and dropping cached flags whose files are gone.
 */
package com.ralbedor.songs.beehits;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.ralbedor.songs.beehits.CacheItem.CacheStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The audio cache's jobs through the screen's context menu and the real services. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Row indexes in the six-row list that launch waits for. The remote row's track is REMOTE, and
     * the live row's track is the stream used by the cancel test.
     */
    private static final int REMOTE_ROW = 2;
    private static final int LIVE_ROW = 3;
    /**
     * Served by the test server started in setUp; remote.ogg has the same bytes as
     * stubs/www/remote.ogg.
     */
    private static final String REMOTE = "http://localhost:8000/remote.ogg";
    private static final String REMOTE2 = "http://localhost:8000/remote2.ogg";
    /**
     * The shared cache file. OLD_FILE is the older per-screen file, which is merged into the
     * shared one and then deleted.
     */
    private static final String SHARED_FILE = "audio_cache.dat";
    private static final String OLD_FILE = "Audio523943_cache.dat";

    private final Application app = RuntimeEnvironment.getApplication();
    private Audio523943 screen;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // a test is a new process: its LocalBroadcastManager holds no receiver of an earlier one
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // mInstance is the static singleton, so clearing it makes the next getInstance build a
        // fresh manager.
        instance.set(null, null);
        TestHost.startServer();
        TestHost.addMediaInfo();
        // Reports external storage as mounted, for code that checks its state before writing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the registered caches are static: a new test starts without them
        AudioCacheService.registerCache(SHARED_FILE, null);
        AudioCacheService.registerCache(OLD_FILE, null);
        cache = TestHost.service(AudioCacheService.class);
    }

    private ActivityController<Audio523943> launch() {
        ActivityController<Audio523943> controller = TestHost.launch();
        screen = controller.get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Waits until the adapter is set and holds all six rows, so the row constants point at
        // loaded tracks before any menu choice.
        TestHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 6);
        return controller;
    }

    private void choose(int row, int group) {
        // Tests that must act while a job is still starting call TestHost.choose directly and skip
        // this settle.
        TestHost.choose(screen, row, group);
        TestHost.settle();
    }

    private CacheStatus status(String key) {
        return cache.getCacheItem(key).status;
    }

    @Test
    public void downloadsRemoteTrack() throws IOException {
        launch();
        choose(REMOTE_ROW, 12);
        TestHost.waitFor(() -> cache.isSaved(REMOTE));
        // Compares the cached file with the server's source byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/www/remote.ogg")),
                Files.readAllBytes(Paths.get(cache.getCachePath(REMOTE))));
        assertEquals(CacheStatus.DOWNLOADED, status(REMOTE));
        // The download ran as a foreground service under its own notification id.
        assertEquals(R.id.audio_download_notification, shadowOf(cache).getLastForegroundNotificationId());
    }

    @Test
    public void downloadEndsAfterTheScreenStops() {
        ActivityController<Audio523943> controller = launch();
        TestHost.choose(screen, REMOTE_ROW, 12);
        // The screen stops right after the choice, so the result is read from the saved cache file
        // rather than from the screen.
        controller.stop();
        TestHost.waitFor(() -> savedFile().isCached(REMOTE));
    }

    @Test
    public void refusedDownloadShowsNoNotificationAndTheNextOneTakesItDown() {
        launch();
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // A null active network makes the first request a refusal, which must not show a
        // foreground notification.
        shadowOf(network).setActiveNetworkInfo(null);
        choose(REMOTE_ROW, 12);
        assertNull(shadowOf(cache).getLastForegroundNotification());
        shadowOf(network).setActiveNetworkInfo(online);
        choose(REMOTE_ROW, 12);
        TestHost.waitFor(() -> cache.isSaved(REMOTE));
        // The second download, made once the network is back, leaves the foreground state when it
        // ends.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadsAndPlaysCachedFile() {
        launch();
        choose(REMOTE_ROW, 11);
        AudioService player = TestHost.service(AudioService.class);
        TestHost.waitFor(player::isPlaying);
        assertTrue(cache.isSaved(REMOTE));
        assertEquals(REMOTE, player.getCurrentItem().url);
        // A single menu choice both downloads and plays the track: the player ends on REMOTE and
        // plays the cached copy rather than streaming it.
        assertFalse(player.isStreaming());
    }

    @Test
    public void cancelsRunningDownload() {
        launch();
        String live = "http://localhost:8000/live";
        // Enqueued directly, so the download is already running when the menu cancels it.
        cache.enqueueDownload(live);
        TestHost.waitFor(() -> status(live) == CacheStatus.DOWNLOADING);
        choose(LIVE_ROW, 13);
        TestHost.waitFor(() -> status(live) == CacheStatus.CANCELLED);
        assertFalse(cache.isSaved(live));
        // Cancelling also removes the partial file, which lives at the cache path plus ".part".
        assertFalse(new File(cache.getCachePath(live) + ".part").exists());
    }

    @Test
    public void deletesDownloadedFile() {
        launch();
        choose(REMOTE_ROW, 12);
        TestHost.waitFor(() -> cache.isSaved(REMOTE));
        File file = new File(cache.getCachePath(REMOTE));
        assertTrue(file.exists());
        choose(REMOTE_ROW, 19);
        TestHost.waitFor(() -> !cache.isSaved(REMOTE));
        // Deleting clears the saved flag and removes the file from disk.
        assertFalse(file.exists());
    }

    @Test
    public void restartsTrack() {
        launch();
        choose(0, 14);
        AudioService player = TestHost.service(AudioService.class);
        TestHost.waitFor(player::isPlaying);
        TestHost.run(5000);
        String url = player.getPlaylist().getItemUrl(0);
        // Stores 5000 ms of progress so that the restart below has something to reset.
        cache.setItemProgress(url, 5000);
        assertTrue(player.getPosition() >= 5000);
        choose(0, 18);
        assertTrue(player.getPosition() < 1000);
        // The restart choice rewinds playback to under a second and sets the stored progress back
        // to 0.
        assertEquals(0, cache.getCacheItem(url).progress);
        choose(0, 17);
        assertTrue(player.isStopped());
        // Choosing the restart entry once the player is stopped makes TestHost.choose fail with an
        // AssertionError.
        assertThrows(AssertionError.class, () -> TestHost.choose(screen, 0, 18));
    }

    @Test
    public void savesLoadsAndMergesOldCacheFileOnce() throws IOException {
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setStatus(REMOTE2, CacheStatus.CANCELLED);
        // Writes an old-style file that holds REMOTE2 as CANCELLED. Launching the screen merges it
        // into the running cache and deletes it.
        AudioCacheSaver.write(app, OLD_FILE, old);
        File oldFile = app.getFileStreamPath(OLD_FILE);
        ActivityController<Audio523943> controller = launch();
        TestHost.waitFor(() -> cache.isTracked(REMOTE2) && !oldFile.exists());

        // saved, then loaded back into a cache that had lost it
        cache.saveFile(SHARED_FILE);
        TestHost.waitFor(() -> savedFile().isTracked(REMOTE2));
        // Clearing the registered map and switching to the same file forces a reload from disk.
        // REMOTE2 is untracked right after the switch and comes back with its CANCELLED status
        // once the load ends.
        AudioCacheService.registerCache(SHARED_FILE, null);
        cache.switchCache(SHARED_FILE, false);
        assertFalse(cache.isTracked(REMOTE2));
        TestHost.waitFor(() -> cache.isTracked(REMOTE2));
        assertEquals(CacheStatus.CANCELLED, status(REMOTE2));

        // a merged file is not handed to the loader again
        controller.stop().start();
        // Runs the main looper so that services started on restart are recorded before they are
        // inspected.
        shadowOf(Looper.getMainLooper()).idle();
        // Drains every started service intent; none of them may ask again to merge and delete the
        // old file.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            assertFalse(started.hasExtra("com.ralbedor.songs.beehits.extra.MERGE_AND_DELETE"));
        }
    }

    @Test
    public void loadCacheActionSwitchesToTheLoadedFile() throws IOException {
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.setStatus(REMOTE2, CacheStatus.CANCELLED);
        AudioCacheSaver.write(app, SHARED_FILE, saved);
        // Starts the service with the load action and a file name directly, without going through
        // the screen.
        app.startService(new Intent("com.ralbedor.songs.beehits.AudioCache.action.LOAD_CACHE", null, app,
                AudioCacheService.class).putExtra("com.ralbedor.songs.beehits.extra.FILENAME", SHARED_FILE));
        TestHost.waitFor(() -> cache.isTracked(REMOTE2));
        assertEquals(SHARED_FILE, cache.currentFileName);
    }

    /**
     * A missing or unreadable file counts as an empty map, so waitFor keeps polling instead of
     * failing on the exception.
     */
    private AudioCacheMap savedFile() {
        try {
            return AudioCacheLoader.read(app, SHARED_FILE);
        } catch (IOException e) {
            return new AudioCacheMap(1, null);
        }
    }

    @Test
    public void evictionDeletesLeastRecentlyUsedFile() throws IOException {
        List<String> evicted = new ArrayList<>();
        // Capacity 2, with a listener that records the key followed by the deleted flag; "btrue"
        // means b was evicted and its file deleted.
        AudioCacheMap map = new AudioCacheMap(2, (key, filename, deleted) -> evicted.add(key + deleted));
        File dir = new File(map.getDirectory());
        dir.mkdirs();
        for (String key : new String[]{"a", "b"}) {
            map.setFileName(key, key);
            assertTrue(new File(dir, key).createNewFile());
        }
        // Reading a makes b the least recently used entry, so adding c evicts b.
        map.getItem("a");
        map.setStatus("c", CacheStatus.QUEUED);
        assertEquals(Arrays.asList("btrue"), evicted);
        assertFalse(new File(dir, "b").exists());
        assertTrue(new File(dir, "a").exists());
        assertFalse(map.isTracked("b"));
    }

    @Test
    public void refusedMimeTypeEndsInError() {
        String page = "http://localhost:8000/page.html";
        cache.enqueueDownload(page);
        TestHost.waitFor(() -> status(page) == CacheStatus.ERROR);
        // The HTML page ends in ERROR and leaves no file in the cache.
        assertFalse(new File(cache.getCachePath(page)).exists());
    }

    @Test
    public void syncClearsCachedFlagWhoseFileIsGone() throws IOException {
        AudioCacheMap map = new AudioCacheMap(10, null);
        for (String key : new String[]{REMOTE, REMOTE2}) {
            map.setFileName(key, map.generateFileName(key));
            // Both keys are marked cached, but a file is created below only for REMOTE.
            map.setCached(key, true);
        }
        new File(map.getDirectory()).mkdirs();
        assertTrue(new File(map.getPath(REMOTE)).createNewFile());
        // Registering the map before launch makes the service start from it. Its check then finds
        // REMOTE2's file missing and clears that flag, while REMOTE stays saved.
        AudioCacheService.registerCache(SHARED_FILE, map);
        launch();
        TestHost.waitFor(() -> !cache.isSaved(REMOTE2));
        assertTrue(cache.isSaved(REMOTE));
    }
}
