/*
 * Unit tests for Playlist stepping, identity, saving and expansion, and for AudioItem kinds and
 * parceling, run against the Robolectric application context. The playlist helper builds a
 * three-track list of two asset files and one stream under a given path and repeat mode.
 * assertStep checks both the boolean a step returns and the index it leaves behind. The stepping
 * tests chain calls on one instance, so each expectation depends on the index left by the call
 * before.
 */
package com.ralbedor.songs.beehits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Three tracks, so index 2 is both the last track and a stream, giving an end for the repeat
     * cases and a live item for the type checks.
     */
    private Playlist playlist(final String path, final Playlist.RepeatMode repeatMode) {
        final Playlist.Builder builder = new Playlist.Builder(context);
        builder.path = path;
        builder.repeatMode = repeatMode;
        builder.setTracks(new String[]{"a.ogg", "b.ogg", "http://localhost:8000/live"},
                new String[]{"A", "B", "Live"}, new String[]{"", "", ""}, new String[]{"file", "file", "stream"});
        return builder.build();
    }

    private static void assertStep(final boolean moved, final int index, final boolean result, final Playlist playlist) {
        assertEquals(moved, result);
        assertEquals(index, playlist.getCurrentIndex());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        final Playlist off = playlist("p", Playlist.RepeatMode.OFF);
        // The first manual next on a fresh playlist lands on index 0.
        assertStep(true, 0, off.next(Playlist.Trigger.MANUAL), off);
        off.setCurrentIndex(2);
        // At the last index with repeat off an automatic next returns false and stays put, and
        // previous at 0 does the same.
        assertStep(false, 2, off.next(Playlist.Trigger.AUTOMATIC), off);
        off.setCurrentIndex(0);
        assertStep(false, 0, off.previous(), off);

        final Playlist all = playlist("p", Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        // ALL_TRACKS wraps both ways: next from 2 gives 0, previous from 0 gives 2.
        assertStep(true, 0, all.next(Playlist.Trigger.AUTOMATIC), all);
        assertStep(true, 2, all.previous(), all);

        final Playlist one = playlist("p", Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // ONE_TRACK repeats only on AUTOMATIC: the track-end next stays at 1, a MANUAL next moves
        // to 2 and then stops at the end as with repeat off.
        assertStep(true, 1, one.next(Playlist.Trigger.AUTOMATIC), one);
        assertStep(true, 2, one.next(Playlist.Trigger.MANUAL), one);
        assertStep(false, 2, one.next(Playlist.Trigger.MANUAL), one);
    }

    @Test
    public void shuffleModeStepsThroughTheShuffleOrder() {
        final Playlist playlist = playlist("p", Playlist.RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        // The order 2, 0, 1 is walked by position: next goes to 2, 0, then 1, stops at the end of
        // the order, and previous steps back from 1 to 0.
        assertStep(true, 2, playlist.next(Playlist.Trigger.MANUAL), playlist);
        assertStep(true, 0, playlist.next(Playlist.Trigger.MANUAL), playlist);
        assertStep(true, 1, playlist.next(Playlist.Trigger.AUTOMATIC), playlist);
        assertStep(false, 1, playlist.next(Playlist.Trigger.AUTOMATIC), playlist);
        assertStep(true, 0, playlist.previous(), playlist);

        // shuffle must produce a permutation of every index, so sorting it gives 0, 1, 2.
        playlist.shuffle();
        final List<Integer> sorted = new ArrayList<>(playlist.shuffleOrder);
        sorted.sort(null);
        assertEquals(Arrays.asList(0, 1, 2), sorted);
    }

    @Test
    public void isSameComparesIdentityNotInstance() {
        // The same path with different repeat modes still counts as the same playlist, while
        // different paths or null do not.
        assertTrue(playlist("Audio523943/playlist_0", Playlist.RepeatMode.OFF)
                .isSame(playlist("Audio523943/playlist_0", Playlist.RepeatMode.ALL_TRACKS)));
        assertFalse(playlist("p", Playlist.RepeatMode.OFF).isSame(playlist("q", Playlist.RepeatMode.OFF)));
        assertFalse(playlist("p", Playlist.RepeatMode.OFF).isSame(null));
    }

    @Test
    public void savedPlaylistLoadsBackWithItsSaveTime() throws Exception {
        final Playlist playlist = playlist("Audio523943/playlist_0", Playlist.RepeatMode.ALL_TRACKS);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        playlist.setCurrentIndex(1);
        playlist.getItem(0).artist = "Artist";
        // Taken before saving to bound the timestamp the loader reads back.
        final long before = System.currentTimeMillis();
        new Playlist.Loader(playlist).save(context, "round.json");

        final Playlist.Loader loader = new Playlist.Loader();
        loader.load(context, "round.json");
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        final Playlist loaded = new Playlist(loader, context);
        assertTrue(loaded.isSame(playlist));
        // The folder is the path's part before the slash.
        assertEquals("Audio523943", loaded.folder);
        assertEquals(playlist.items, loaded.items);
        assertEquals(playlist.shuffleOrder, loaded.shuffleOrder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(1, loaded.getCurrentIndex());
        assertTrue(loaded.getItem(2).type.isLiveStream());
    }

    @Test
    public void expanderReadsM3uAndPlsEntries() throws Exception {
        final AudioItem entry = new AudioItem("http://localhost:8000/list.m3u", "List", "d", AudioItem.Type.PLAYLIST);
        // In m3u, EXTINF titles the following line, a relative line resolves against the list URL,
        // blank lines are skipped, and a line without EXTINF takes the list item's title; a length
        // of -1 gives STREAM, otherwise FILE.
        final List<AudioItem> m3u = Playlist.Expander.parse(new URL(entry.url),
                "#EXTM3U\n#EXTINF:-1,Radio\nlive\n\nhttp://localhost:8000/b.ogg\n", entry);
        assertEquals(Arrays.asList(new AudioItem("http://localhost:8000/live", "Radio", "d", AudioItem.Type.STREAM),
                new AudioItem("http://localhost:8000/b.ogg", "List", "d", AudioItem.Type.FILE)), m3u);

        // In pls, File, Title and Length entries share a number; a missing title falls back to the
        // list item's, Length -1 gives STREAM, and the description d is carried into every entry.
        final List<AudioItem> pls = Playlist.Expander.parse(new URL(entry.url), "[playlist]\nFile1=a.ogg\nTitle1=A\n"
                + "Length1=12\nFile2=http://localhost:8000/live\nLength2=-1\nNumberOfEntries=2\n", entry);
        assertEquals(Arrays.asList(new AudioItem("http://localhost:8000/a.ogg", "A", "d", AudioItem.Type.FILE),
                new AudioItem("http://localhost:8000/live", "List", "d", AudioItem.Type.STREAM)), pls);
    }

    @Test
    public void audioItemKindsAndParcel() {
        final AudioItem asset = new AudioItem("a.ogg", "A", "", AudioItem.Type.parse("file"));
        // The upper-case scheme and trailing slash still count as the same track as the plain URL,
        // as sameTrack shows.
        final AudioItem remote = new AudioItem("HTTP://localhost:8000/live/", "L", "", AudioItem.Type.parse("stream"));
        assertTrue(asset.isAsset() && !asset.isRemote() && !asset.hasShareableUrl());
        assertTrue(!remote.isAsset() && remote.isRemote() && remote.hasShareableUrl() && remote.type.isLiveStream());
        assertTrue(AudioItem.sameTrack(remote, new AudioItem("http://localhost:8000/live", "", "", null)));
        assertFalse(AudioItem.sameTrack(asset, null));

        // Setting year first makes the parcel round trip cover that field too; the parcel is
        // rewound before reading.
        remote.year = "2024";
        final Parcel parcel = Parcel.obtain();
        remote.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals(remote, AudioItem.CREATOR.createFromParcel(parcel));
        parcel.recycle();
    }
}
