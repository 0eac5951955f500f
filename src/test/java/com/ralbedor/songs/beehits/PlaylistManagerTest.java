/*
 * Exercises the playlist manager's load, save, expand and cancel jobs by calling onHandleIntent
 * directly and capturing every local broadcast it sends. setUp clears the static loaded playlist
 * and registers one receiver for the five broadcast actions built from the manager's name prefix.
 * The run helper idles the main looper so queued broadcasts arrive, then checks the last action,
 * its STATUS extra and the status readStatus reports. saveTwoTracks writes a known playlist to the
 * shared file, so the load tests must save before they load.
 */
package com.ralbedor.songs.beehits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The playlist manager's jobs, run through the real service. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Actions and broadcast names are built from this prefix, so the test uses the same names the
     * manager reports.
     */
    private static final String PREFIX = Audio523943_PlaylistManager.getNamePrefix();
    private static final String EXTRA = "com.ralbedor.songs.beehits.PlaylistManager.extra.";
    private static final String FILE = "Audio523943_playlist.json";

    private Audio523943_PlaylistManager manager;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        manager = TestHost.service(Audio523943_PlaylistManager.class);
        // The loaded playlist is static, so it is reset here to keep one test's result from
        // leaking into the next.
        Audio523943_PlaylistManager.setLoadedPlaylist(null);
        final IntentFilter filter = new IntentFilter();
        for (final String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // Adds CATEGORY_DEFAULT so broadcasts sent with that category still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(manager).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Runs the job and checks its last broadcast, its STATUS extra and the status readStatus reports. */
    private void run(final Intent intent, final String broadcast, final PlaylistStatus extraStatus, final PlaylistStatus status) {
        // Cleared first so the last entry belongs to this job.
        broadcasts.clear();
        manager.onHandleIntent(intent);
        // LocalBroadcastManager delivers asynchronous sends on the main looper, which must be
        // idled before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        final Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(PREFIX + "broadcast." + broadcast, last.getAction());
        // A null expected status means the broadcast carries no STATUS extra, which getStringExtra
        // reports as null.
        assertEquals(extraStatus == null ? null : extraStatus.name(), last.getStringExtra(EXTRA + "STATUS"));
        assertEquals(status, Audio523943_PlaylistManager.readStatus(manager));
    }

    private Intent load(final String file, final long maxAge) {
        // A saved file older than this limit is reported STALE, as the 10 ms limit after a 20 ms
        // sleep shows.
        return Audio523943_PlaylistManager.createLoadIntent(manager, file).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private Playlist saveTwoTracks() {
        final Playlist.Builder builder = new Playlist.Builder(manager);
        // The path becomes the playlist id, which isSame compares later.
        builder.path = "Audio523943/playlist_0";
        builder.setTracks(new String[]{"tone1.ogg", "tone2.ogg"}, new String[]{"1", "2"}, new String[]{"", ""},
                new String[]{"file", "file"});
        final Playlist playlist = builder.build();
        // SAVE writes the statically loaded playlist, so it is set before the job and cleared
        // after, leaving the load tests to fill it from the file.
        Audio523943_PlaylistManager.setLoadedPlaylist(playlist);
        run(new Intent(PREFIX + "action.SAVE").putExtra(EXTRA + "FILENAME", FILE), "PLAYLIST_SAVED", null, PlaylistStatus.SAVED);
        Audio523943_PlaylistManager.setLoadedPlaylist(null);
        return playlist;
    }

    @Test
    public void savedFileLoadsWhileFresh() {
        final Playlist saved = saveTwoTracks();
        run(load(FILE, 60000), "PLAYLIST_LOADED", null, PlaylistStatus.FRESH);
        assertTrue(Audio523943_PlaylistManager.getLoadedPlaylist().isSame(saved));
        // Items are compared as lists by value, not by instance.
        assertEquals(saved.items, Audio523943_PlaylistManager.getLoadedPlaylist().items);
    }

    @Test
    public void staleFileIsNotLoaded() throws Exception {
        saveTwoTracks();
        // The 20 ms sleep makes the file older than the 10 ms limit.
        Thread.sleep(20);
        run(load(FILE, 10), "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE, PlaylistStatus.STALE);
        assertNull(Audio523943_PlaylistManager.getLoadedPlaylist());
    }

    @Test
    public void missingFileIsNotFound() {
        run(load("missing.json", 0), "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND, PlaylistStatus.NOT_FOUND);
    }

    @Test
    public void badFilesFailToLoad() throws Exception {
        // Text that is not JSON and JSON holding only a timestamp both give ERROR_LOADING.
        for (final String text : new String[]{"not a playlist", "{\"timestamp\": 1}"}) {
            try (FileOutputStream out = new FileOutputStream(new File(manager.getFilesDir(), FILE))) {
                out.write(text.getBytes("UTF-8"));
            }
            run(load(FILE, 0), "PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING, PlaylistStatus.ERROR_LOADING);
        }
    }

    @Test
    public void expandFetchesThePlaylistFileAndSaves() throws Exception {
        TestHost.startServer();
        final Playlist.Builder builder = new Playlist.Builder(manager);
        builder.path = "Audio523943/playlist_0";
        // The manager and the player each get a separate empty playlist under the same path.
        Audio523943_PlaylistManager.setLoadedPlaylist(builder.build());
        final AudioService player = TestHost.service(AudioService.class);
        player.setPlaylist(builder.build());
        final Intent expand = new Intent(PREFIX + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio523943_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio523943_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio523943_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio523943_track_types)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // With SAVE_AFTER_EXPANDING the last broadcast is PLAYLIST_SAVED, while the first is
        // PLAYLIST_EXPANDED.
        run(expand, "PLAYLIST_SAVED", null, PlaylistStatus.SAVED);
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());

        final Playlist expanded = Audio523943_PlaylistManager.getLoadedPlaylist();
        assertEquals("Audio523943/playlist_0", expanded.id);
        final List<String> urls = new ArrayList<>();
        for (final AudioItem item : expanded.items) {
            urls.add(item.url);
        }
        // Asset files keep their bare names while remote entries carry full URLs; the six items
        // match the screen's list.
        assertEquals(Arrays.asList("tone1.ogg", "tone2.ogg", "http://localhost:8000/remote.ogg",
                "http://localhost:8000/live", "http://localhost:8000/remote2.ogg", "http://localhost:8000/remote3.ogg"), urls);
        assertTrue(expanded.getItem(3).type.isLiveStream());
        // with no screen to hand it over, the player takes the expanded playlist itself
        assertSame(expanded, player.getPlaylist());
        // Reloading the saved file yields equal items, showing the save wrote the expanded list.
        run(load(FILE, 0), "PLAYLIST_LOADED", null, PlaylistStatus.FRESH);
        assertEquals(expanded.items, Audio523943_PlaylistManager.getLoadedPlaylist().items);
    }

    @Test
    public void cancelStopsLaterLoadsAndExpands() {
        final Playlist saved = saveTwoTracks();
        // Sent through onStartCommand; later jobs then end with an ERROR broadcast carrying a
        // cancelled status, and load nothing.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        run(load(FILE, 0), "ERROR", PlaylistStatus.CANCELLED_LOADING, PlaylistStatus.CANCELLED_LOADING);
        assertNull(Audio523943_PlaylistManager.getLoadedPlaylist());
        // The saved playlist is restored first so EXPAND has a playlist loaded; it too reports a
        // cancelled status.
        Audio523943_PlaylistManager.setLoadedPlaylist(saved);
        run(new Intent(PREFIX + "action.EXPAND"), "ERROR", PlaylistStatus.CANCELLED_EXPANDING, PlaylistStatus.CANCELLED_EXPANDING);
    }

    @Test
    public void screenListsTheExpandedPlaylist() throws Exception {
        TestHost.startServer();
        TestHost.addMediaInfo();
        final Audio523943 screen = TestHost.launch().get();
        final RecyclerView list = screen.findViewById(R.id.recycler);
        // Launching the screen alone runs expansion and saving; the wait ends once the stored
        // status is SAVED and the list shows all six tracks.
        TestHost.waitFor(() -> Audio523943_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED
                && list.getAdapter() != null && list.getAdapter().getItemCount() == 6);
        assertTrue(new File(screen.getFilesDir(), FILE).exists());
    }
}
