/*
 * Checks the track-info dialog that the row context menu opens for an asset (row 0), a remote file
 * (row 2) and a live stream (row 3). Tests register tags with the shadow metadata retriever,
 * launch the screen through TestHost, pick the track-info item and wait until showingTrackInfo is
 * set and the latest dialog is no longer a ProgressDialog. Row titles and URLs are changed in
 * place through the private playlist. This lets tests cover a missing title, a server that refuses
 * or never answers, cancelling the lookup, and recreation during or after it.
 */
package com.ralbedor.songs.beehits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Adapter positions of the rows the tests open.
     */
    private static final int ASSET = 0;
    private static final int REMOTE = 2;
    private static final int LIVE = 3;
    /**
     * The same URL the screen includes when sharing the remote row.
     */
    private static final String REMOTE_URL = "http://localhost:8000/remote.ogg";

    /** The host's part: the tags that the retriever finds in that source. */
    private static void tags(String source, String title, String artist, String album, String year) {
        // The shadow keys tags by the exact source string the retriever is given, so this must
        // match what the app sets.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    /** The screen with the track list expanded from the stand-in server's playlist. */
    private static ActivityController<Audio523943> launch() throws Exception {
        TestHost.startServer();
        TestHost.addMediaInfo();
        ActivityController<Audio523943> controller = TestHost.launch();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        // Waits only for the six rows, not for a saved status.
        TestHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 6);
        return controller;
    }

    /** Picks the row's "track info" item of its context menu. */
    private static void trackInfo(Audio523943 activity, int position) {
        TestHost.choose(activity, position, 6);
    }

    private static Dialog shownInfo(Audio523943 activity) {
        // Both are needed: during a lookup the latest dialog is the progress dialog, not the info
        // dialog.
        TestHost.waitFor(() -> activity.showingTrackInfo && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Returns null for a hidden field, so assertNull means the screen hid it.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static AudioItem item(Audio523943 activity, int position) throws Exception {
        // The playlist is private, and its items are changed in place, so changes show in the next
        // lookup.
        Field field = Audio523943.class.getDeclaredField("playlist");
        field.setAccessible(true);
        return ((Playlist) field.get(activity)).getItem(position);
    }

    @Test
    public void assetShowsTheTagsItHas() throws Exception {
        // Turns the asset's file descriptor into a string keyed by its start offset, so tags can
        // be registered for that asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio523943/tone1.ogg")) {
            // Only artist and year are given. The title then comes from the track list, and the
            // album heading is hidden.
            tags("asset@" + afd.getStartOffset(), null, "Tone Maker", null, "2021");
        }
        Audio523943 activity = launch().get();

        trackInfo(activity, ASSET);
        Dialog dialog = shownInfo(activity);
        assertEquals("First Tone", text(dialog, R.id.title_text));
        assertEquals("Tone Maker", text(dialog, R.id.artist_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.album_heading).getVisibility());
        assertEquals("2021", text(dialog, R.id.year_text));

        // neither the tags nor the track list give a title; Robolectric prepares a managed
        // dialog only when it creates it, where Android prepares it on every show
        dialog.cancel();
        activity.removeDialog(2);
        // With an empty list title and no tag title, the dialog falls back to the
        // track_has_no_title string.
        item(activity, ASSET).title = "";
        trackInfo(activity, ASSET);
        assertEquals(activity.getString(R.string.track_has_no_title), text(shownInfo(activity), R.id.title_text));
    }

    @Test
    public void remoteFileShowsItsTags() throws Exception {
        tags(REMOTE_URL, "Remote Tone", "Stand-in Band", "Test Tones", "2020");
        Audio523943 activity = launch().get();

        trackInfo(activity, REMOTE);
        Dialog dialog = shownInfo(activity);
        assertEquals("Stand-in Band", text(dialog, R.id.artist_text));
        assertEquals("Test Tones", text(dialog, R.id.album_text));
        assertEquals("2020", text(dialog, R.id.year_text));
        assertNull(text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void liveStreamShowsTheServersListenerStats() throws Exception {
        Audio523943 activity = launch().get();
        // An open connection is counted as a listener. The read ensures the server has accepted it
        // before the stats are fetched.
        InputStream listening = new URL("http://localhost:8000/live").openStream();
        try {
            listening.read();
            trackInfo(activity, LIVE);
            Dialog dialog = shownInfo(activity);
            assertEquals("Live Stream\n\nLoop Radio - Stand-in Tune", text(dialog, R.id.title_text));
            String stats = text(dialog, R.id.shoutcast_text);
            assertTrue(stats, stats.contains(activity.getString(R.string.metadata_status_online)));
            // The format arguments 1 and 1 must match what the server reports for the one
            // connection open here.
            assertTrue(stats, stats.contains(activity.getString(R.string.metadata_current_listeners, 1, 1)));
        } finally {
            listening.close();
        }
    }

    @Test
    public void serverDownShowsEmptyStatsAndIsNotAskedAgain() throws Exception {
        Audio523943 activity = launch().get();
        int port;
        // The port is bound and then closed, so nothing listens there and connecting to it fails.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        String url = "http://localhost:" + port + "/live";
        item(activity, LIVE).url = url;

        trackInfo(activity, LIVE);
        // The first request starts a lookup task.
        assertNotNull(activity.trackInfoTask);
        Dialog dialog = shownInfo(activity);
        assertEquals("Live Stream", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        // The failed URL is remembered on the screen.
        assertEquals(url, activity.lastFailedUrl);

        dialog.cancel();
        trackInfo(activity, LIVE);
        // For the remembered failed URL no task is started, and the dialog shows the title
        // straight away.
        assertNull(activity.trackInfoTask);
        assertEquals("Live Stream", text(shownInfo(activity), R.id.title_text));
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLookup() throws Exception {
        Audio523943 activity = launch().get();
        TrackInfoLoader task;
        // a server that takes the connection and never answers
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            item(activity, LIVE).url = "http://localhost:" + silent.getLocalPort() + "/live";
            trackInfo(activity, LIVE);
            task = activity.trackInfoTask;
            // The latest dialog here is the progress dialog, and cancelling it cancels the task.
            ShadowDialog.getLatestDialog().cancel();
            TestHost.settle();
            assertTrue(task.isCancelled());
            assertNull(activity.trackInfoTask);
            assertNull(activity.pendingTrackItem);
        }
        // Waits, after the socket is closed, for the cancelled task to end, so it does nothing
        // during a later test.
        TestHost.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertFalse(activity.showingTrackInfo);
        // A cancelled lookup is not recorded as a failure.
        assertNull(activity.lastFailedUrl);
    }

    @Test
    public void screenRecreatedDuringAnAssetLookupShowsTheTrackBeforeItsPlaylistLoads() throws Exception {
        ActivityController<Audio523943> controller = launch();
        trackInfo(controller.get(), ASSET);
        // Recreates while the asset lookup is still in progress.
        Audio523943 screen = controller.recreate().get();
        // what Android calls to restore the open progress dialog; Robolectric's showDialog saves none
        screen.onPrepareDialog(3, screen.onCreateDialog(3));
        assertEquals("First Tone", text(shownInfo(screen), R.id.title_text));
    }

    @Test
    public void recreatedScreenShowsTheSameInfo() throws Exception {
        tags(REMOTE_URL, "Remote Tone", "Stand-in Band", "Test Tones", "2020");
        ActivityController<Audio523943> controller = launch();
        trackInfo(controller.get(), REMOTE);
        shownInfo(controller.get());

        // Recreates after the dialog is shown. The new screen must show the same fields without a
        // new tag lookup being set up.
        controller.recreate();
        Dialog dialog = shownInfo(controller.get());
        assertEquals("Remote Tone", text(dialog, R.id.title_text));
        assertEquals("Stand-in Band", text(dialog, R.id.artist_text));
        assertEquals("Test Tones", text(dialog, R.id.album_text));
        assertEquals("2020", text(dialog, R.id.year_text));
    }
}
