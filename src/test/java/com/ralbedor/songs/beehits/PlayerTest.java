/*
 * Drives the audio player end to end through the launched screen: each test taps rows, buttons or
 * menu items, then checks both the AudioService state and the visible controls. Setup starts the
 * test server, registers media info, launches the screen and waits for a six-row list before
 * fetching the running service, so every test begins from the same loaded playlist. The small
 * helpers turn each test into a sequence of user actions and assertions, and assertPlaying bundles
 * the checks that mean a track plays and is shown as playing. Time is advanced with TestHost.run,
 * so positions and retry counts are compared against simulated milliseconds.
 */
package com.ralbedor.songs.beehits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** The player's jobs through the screen, with the real AudioService behind it. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Prefix for the service's intent extras; the last test appends TRACK_INDEX, PLAYLIST_ID and
     * PLAYLIST_LOAD_INTENT to it.
     */
    private static final String EXTRA = "com.ralbedor.songs.beehits.extra.";
    private Audio523943 screen;
    private AudioService player;

    @Before
    public void launch() throws Exception {
        TestHost.startServer();
        TestHost.addMediaInfo();
        screen = TestHost.launch().get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Waiting for exactly six items matters because the tests address rows 0 to 5 by adapter
        // position, and a row that is not laid out has no view holder to click.
        TestHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 6);
        // Fetched only once the list is filled; every state check in the tests reads this
        // instance.
        player = TestHost.service(AudioService.class);
    }

    /**
     * Clicks the row's whole item view, the path a user's tap takes, and settles so the caller
     * asserts on the started track.
     */
    private void tap(int row) {
        TestHost.list(screen).findViewHolderForAdapterPosition(row).itemView.performClick();
        TestHost.settle();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        TestHost.settle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Read fresh on each call because a refresh can replace the player's playlist with a new
     * instance.
     */
    private int current() {
        return player.getPlaylist().getCurrentIndex();
    }

    /** The track at that URL fails with a network error 100 ms after it starts playing. */
    private static void failsAfterStarting(String url) {
        // Same duration as the ordinary media info, so only the scheduled error differs; the error
        // fires 100 ms into playback.
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(TestHost.DURATION, 0);
        failing.scheduleErrorAtOffset(100, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), failing);
    }

    /**
     * Playing means the service state, the title line and the button swap all agree: pause
     * visible, play hidden.
     */
    private void assertPlaying(String title) {
        assertTrue(player.isPlaying());
        assertEquals(title, text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
    }

    @Test
    public void tappedRowPlaysFromAssetStreamOrDownloadedFile() throws Exception {
        tap(0);
        assertPlaying("First Tone");
        assertEquals("0:30", text(R.id.time_total));
        // Row 0 is a local asset, so the player does not stream it.
        assertFalse(player.isStreaming());

        tap(2);
        assertPlaying("Remote Tone");
        assertTrue(player.isStreaming());

        // Marks the remote URL as cached: name the cache file, create an empty file at the path
        // the cache computes, then flag it, so the next tap on row 2 plays from disk.
        String url = player.getCurrentItem().url;
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        cache.setFileName(url, "remote.ogg");
        File file = new File(cache.getPath(url));
        // The cache folder may not exist yet, and createNewFile throws when the parent directory
        // is missing.
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        cache.setCached(url, true);
        // Tapping the same row again restarts it, and this time the player finds the cached copy
        // instead of streaming.
        tap(2);
        assertPlaying("Remote Tone");
        assertFalse(player.isStreaming());
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() {
        tap(0);
        // Five simulated seconds of play, so the paused position should be about 5000 ms; the 100
        // ms tolerance absorbs scheduling steps.
        TestHost.run(5000);
        click(R.id.pause);
        assertTrue(player.isPaused());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        assertTrue(Math.abs(player.getPosition() - 5000) < 100);
        // While paused the elapsed time blinks: hidden after 500 ms, visible again after another
        // 500 ms.
        TestHost.run(500);
        assertFalse(shown(R.id.time_current));
        TestHost.run(500);
        assertTrue(shown(R.id.time_current));

        click(R.id.play);
        assertPlaying("First Tone");
        // Play resumes from the paused position rather than restarting the track.
        assertTrue(Math.abs(player.getPosition() - 5000) < 100);
        // Once playing, the blink has stopped, so the time stays shown after the same 500 ms.
        TestHost.run(500);
        assertTrue(shown(R.id.time_current));
    }

    @Test
    public void stopFromTheMenu() {
        tap(1);
        shadowOf(screen).clickMenuItem(R.id.stop);
        TestHost.settle();
        assertTrue(player.isStopped());
        assertTrue(shown(R.id.play));
        // Stop clears the title, resets the time label to 0:00 and reports position -1.
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(-1, player.getPosition());
    }

    @Test
    public void nextAndPreviousPlayWhilePlayingAndOnlyMoveWhileStopped() {
        tap(0);
        click(R.id.next);
        assertPlaying("Second Tone");
        click(R.id.prev);
        assertPlaying("First Tone");
        click(R.id.prev);
        // At the first track, previous leaves the index at 0.
        assertEquals(0, current());

        shadowOf(screen).clickMenuItem(R.id.stop);
        // While stopped, next only moves the index: the player stays stopped, and play then starts
        // the track it moved to.
        click(R.id.next);
        assertTrue(player.isStopped());
        assertTrue(shown(R.id.play));
        assertEquals(1, current());
        click(R.id.play);
        assertPlaying("Second Tone");
    }

    @Test
    public void refreshWhilePlayingKeepsTheTrackSoNextPlaysTheOneAfterIt() {
        tap(2);
        // Kept so the wait can tell when refresh has swapped in a different playlist instance.
        Playlist before = player.getPlaylist();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        TestHost.waitFor(() -> player.getPlaylist() != before);
        // The playing track keeps index 2 in the new playlist, so next moves to index 3, the live
        // stream.
        assertEquals(2, current());
        click(R.id.next);
        assertPlaying("Live Stream");
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        tap(0);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(TestHost.DURATION, seekBar.getMax());
        // Calls the listener directly with fromUser true, the path a drag takes; 12000 ms shows as
        // 0:12.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        TestHost.settle();
        assertTrue(Math.abs(player.getPosition() - 12000) < 100);
        assertEquals(12000, seekBar.getProgress());
        assertEquals("0:12", text(R.id.time_current));
    }

    @Test
    public void endOfTrackRepeatsOneWrapsAllOrStops() {
        // The repeat indicator cycles: the first click gives ONE_TRACK, the second wraps from the
        // last row to the first, the third gives OFF.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        tap(1);
        // DURATION plus 100 ms runs just past the end of the track so completion handling fires.
        TestHost.run(TestHost.DURATION + 100);
        assertEquals(1, current());
        assertPlaying("Second Tone");
        // The same track restarted from its beginning, so the position is back under one second.
        assertTrue(player.getPosition() < 1000);

        click(R.id.indicator_repeat);
        tap(5);
        // Row 5 is the last of six, so its end wraps to index 0.
        TestHost.run(TestHost.DURATION + 100);
        assertEquals(0, current());
        assertPlaying("First Tone");

        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());
        // With repeat off, the end of row 0 still advances to row 1.
        TestHost.run(TestHost.DURATION + 100);
        assertPlaying("Second Tone");
        tap(5);
        // The end of the last row with repeat off stops playback and keeps the index at 5.
        TestHost.run(TestHost.DURATION + 100);
        assertTrue(player.isStopped());
        assertTrue(shown(R.id.play));
        assertEquals(5, current());
    }

    @Test
    public void aShortLossOfAudioFocusPausesUntilItReturns() {
        tap(0);
        AudioManager audio = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
        // The listener the player gave with its last focus request; calling it directly delivers
        // focus changes as the system would.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(player.isPaused());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(player.isPlaying());

        // After a permanent loss, regaining focus does not resume; the player stays paused.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(player.isPaused());
    }

    @Test
    public void shuffleStepsThroughTheShuffleOrder() {
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        // The order is read after shuffle is switched on, and tapping its first entry starts
        // playback at the head of the order.
        List<Integer> order = player.getPlaylist().shuffleOrder;
        tap(order.get(0));
        click(R.id.next);
        assertEquals(order.get(1).intValue(), current());
        // Automatic advance at the end of the track follows the shuffle order too.
        TestHost.run(TestHost.DURATION + 100);
        assertEquals(order.get(2).intValue(), current());
        assertTrue(player.isPlaying());
    }

    @Test
    public void shuffledPlayWithNoTrackStartsAtTheFirstOfThePlayOrder() {
        click(R.id.indicator_shuffle);
        // A known order makes its first entry, 4, the expected start when play is pressed with no
        // track chosen.
        player.getPlaylist().shuffleOrder = Arrays.asList(4, 3, 0, 1, 2, 5);
        click(R.id.play);
        assertEquals(4, current());
        assertTrue(player.isPlaying());
    }

    @Test
    public void pauseWhileAFailedTrackWaitsForItsRetryHoldsUntilPlay() {
        failsAfterStarting("http://localhost:8000/remote.ogg");
        // Row 2's URL fails 100 ms in, so after 500 ms the player has counted one retry.
        tap(2);
        TestHost.run(500);
        assertEquals(1, player.retryCount);
        click(R.id.pause);
        assertTrue(player.isPaused());
        assertTrue(shown(R.id.play));
        // Three paused seconds pass with no further retry: pausing holds the scheduled retry until
        // play.
        TestHost.run(3000);
        assertEquals(1, player.retryCount);
        assertTrue(player.isPaused());
        click(R.id.play);
        assertPlaying("Remote Tone");
    }

    @Test
    public void failingStreamIsRetriedThenShowsTheError() {
        failsAfterStarting("http://localhost:8000/live");
        tap(3);
        assertEquals("Live Stream", text(R.id.track_title));
        // After 3 s the live stream has been tried twice; after 4 s more the third attempt fails,
        // playback stops and the title shows the error.
        TestHost.run(3000);
        assertEquals(2, player.retryCount);
        assertEquals("Live Stream", text(R.id.track_title));
        TestHost.run(4000);
        assertEquals(3, player.retryCount);
        assertTrue(player.isStopped());
        assertTrue(shown(R.id.play));
        assertEquals("Unable to play Live Stream", text(R.id.track_title));
    }

    @Test
    public void playForAPlaylistItDoesNotHoldLoadsItFirst() {
        Playlist shownList = player.getPlaylist();
        // Clearing the service's playlist makes the play intent name a playlist the service does
        // not hold.
        player.setPlaylist(null);
        Intent play = new Intent("com.ralbedor.songs.beehits.audio.action.PLAY", null, screen, AudioService.class);
        play.putExtra(EXTRA + "TRACK_INDEX", 4);
        play.putExtra(EXTRA + "PLAYLIST_ID", shownList.id);
        // Wraps the manager's load intent for the saved file, so the service can load the named
        // playlist before playing.
        play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(screen, 1,
                Audio523943_PlaylistManager.createLoadIntent(screen, "Audio523943_playlist.json"), 0));
        screen.startService(play);
        TestHost.waitFor(player::isPlaying);
        // A new instance with the same identity, playing the shown list's track at index 4.
        assertNotSame(shownList, player.getPlaylist());
        assertTrue(shownList.isSame(player.getPlaylist()));
        assertEquals(shownList.getItem(4).url, player.getCurrentItem().url);
    }
}
