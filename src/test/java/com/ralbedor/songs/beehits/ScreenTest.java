/*
 * Drives the main playlist screen under Robolectric. Each test starts the local stream server and
 * the media info, launches the screen through TestHost and waits until the playlist is saved with
 * six rows. Helpers click views and advance the clock 100 ms, reopen the options menu after
 * invalidation, read the next ACTION_SEND intent, and long-press a row to read or pick its
 * context-menu titles. The tests check the bar title, the tints and the activated row, that the
 * shuffle and repeat modes survive recreation, the share text, the no-track toast, the refresh
 * progress view and which sound items the row menu offers.
 */
package com.ralbedor.songs.beehits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The screen's jobs: the list, the themed controls, the modes, share, refresh and the row menu. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /** The toolbar theme's primary and secondary text colours, as the controls are tinted. */
    private static final PorterDuffColorFilter TEXT = new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
    /**
     * The shuffle indicator carries this filter while shuffle is off, at launch and again after
     * shuffle_mode_off. Both filters use SRC_IN, so the assertions compare only colour and mode.
     */
    private static final PorterDuffColorFilter ACCENT = new PorterDuffColorFilter(0xFFFFD54F, PorterDuff.Mode.SRC_IN);
    /**
     * Kept so that a test can recreate the activity, after which screen must be read from it
     * again.
     */
    private ActivityController<Audio523943> controller;
    private Audio523943 screen;

    @Before
    public void launch() throws Exception {
        // Only the first call in the JVM binds the server; later calls return at once.
        TestHost.startServer();
        TestHost.addMediaInfo();
        controller = TestHost.launch();
        screen = controller.get();
        waitForTheList();
    }

    /** Waits until the list is expanded and saved, so no playlist work is left running. */
    private void waitForTheList() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Polls through settle until the playlist manager reports SAVED and the adapter holds six
        // rows. waitFor fails with "timed out" after 10 s.
        TestHost.waitFor(() -> Audio523943_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED
                && list.getAdapter() != null && list.getAdapter().getItemCount() == 6);
        // A further 100 ms lets work posted after saving run before any assertion.
        TestHost.run(100);
    }

    private View row(int position) {
        // Only rows bound to a view holder can be read: an unbound position gives a null holder,
        // and this line then throws.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // The extra 100 ms runs what the click posted and hands any service intents it started to
        // their services.
        TestHost.run(100);
    }

    /** Opens the options menu anew, as the bar does after invalidation. */
    private Menu menu() {
        // Without invalidation the shadow would return the menu as first built, with stale checked
        // states. settle runs the rebuild.
        screen.invalidateOptionsMenu();
        TestHost.settle();
        return shadowOf(screen).getOptionsMenu();
    }

    private void choose(int id) {
        // performIdentifierAction acts as if the item with that id had been tapped. The flag 0
        // asks for no special closing behaviour.
        menu().performIdentifierAction(id, 0);
        TestHost.settle();
    }

    private String shared() {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        // getNextStartedActivity consumes the intent, so each share must be read exactly once and
        // in order.
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Long-presses the row and returns the titles of the context menu that opens. */
    private List<String> rowMenu(int position, String choice) {
        row(position).performLongClick();
        TestHost.settle();
        // The row menu is expected to be the latest dialog and an AlertDialog with a list.
        // Anything else makes this cast fail.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            titles.add(items.getAdapter().getItem(i).toString());
        }
        if (choice != null) {
            // A choice that is not among the titles gives index -1.
            shadowOf(items).performItemClick(titles.indexOf(choice));
            TestHost.settle();
        }
        return titles;
    }

    private ImageView image(int id) {
        return screen.findViewById(id);
    }

    @Test
    public void opensWithTheListAndThemedControlsAndMarksTheCurrentRow() {
        assertEquals("Bee Hits", screen.getActionBar().getTitle());
        // Masking with DISPLAY_HOME_AS_UP must give 0, so the bar shows no up arrow on this
        // screen.
        assertEquals(0, screen.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertEquals("First Tone", ((TextView) row(0).findViewById(R.id.playlist_item_title)).getText());
        assertEquals("A bundled 660 Hz tone",
                ((TextView) row(1).findViewById(R.id.playlist_item_description)).getText());
        assertEquals(0xFFFFFFFF, ((TextView) screen.findViewById(R.id.track_title)).getCurrentTextColor());
        assertEquals(TEXT, image(R.id.play).getColorFilter());
        assertEquals(ACCENT, image(R.id.indicator_shuffle).getColorFilter());
        // At launch no track is current, so no row is activated.
        assertFalse(row(0).isActivated());

        // One press makes row 0 current (the share test reads First Tone after one press), and the
        // second moves to row 1. Row 1 is then the only activated row.
        click(R.id.next);
        click(R.id.next);
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
    }

    @Test
    public void indicatorsAndMenuChangeTheModesAndTheyAreKept() {
        // From launch these clicks turn shuffle on and set repeat to single, as the checked menu
        // items below confirm.
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        assertEquals(TEXT, image(R.id.indicator_shuffle).getColorFilter());
        Menu menu = menu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());

        // The menu must change the same state as the indicators: turning shuffle off restores
        // ACCENT, and repeat-all tints the repeat indicator with TEXT.
        choose(R.id.shuffle_mode_off);
        choose(R.id.repeat_mode_all);
        assertEquals(ACCENT, image(R.id.indicator_shuffle).getColorFilter());
        assertEquals(TEXT, image(R.id.indicator_repeat).getColorFilter());

        // Recreation checks that the modes are kept. The new activity reloads its list, so the
        // test waits again before reading the menu.
        controller.recreate();
        screen = controller.get();
        waitForTheList();
        menu = menu();
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(TEXT, image(R.id.indicator_repeat).getColorFilter());
    }

    @Test
    public void sharesWhatPlaysElseTheCurrentTrackElseTheTitleAndFromARow() {
        // Nothing is current yet, so the share text falls back to the screen title.
        choose(R.id.share);
        assertEquals("Listening to Bee Hits", shared());
        click(R.id.next);
        choose(R.id.share);
        assertEquals("Listening to First Tone", shared());

        // A row click starts playback in AudioService. Once the player is loaded, the share names
        // the playing track and, for this remote row, adds its URL.
        row(2).performClick();
        AudioService player = TestHost.service(AudioService.class);
        TestHost.waitFor(player::isLoaded);
        choose(R.id.share);
        assertEquals("Listening to Remote Tone http://localhost:8000/remote.ogg", shared());

        // Sharing from a row menu names that row's track, not the one playing.
        rowMenu(1, "Share");
        assertEquals("Listening to Second Tone", shared());
    }

    @Test
    public void goToCurrentTrackTellsThatNoneIsPlaying() {
        choose(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshShowsTheProgressUntilTheListIsExpanded() {
        Menu menu = menu();
        // clickMenuItem is used in place of choose so that the same menu object can be inspected
        // while the refresh runs.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
        // The action view collapses by itself once the list has been expanded again.
        TestHost.waitFor(() -> !menu.findItem(R.id.refresh).isActionViewExpanded());
        waitForTheList();
    }

    @Test
    public void rowMenuOffersTrackInfoSoundsAndShareAndARingtoneOnlyWithTelephony() {
        List<String> all = Arrays.asList("Track info", "Set as ringtone", "Set as notification sound",
                "Set as alarm sound", "Share");
        List<String> titles = rowMenu(0, null);
        // retainAll keeps the menu's own order, so the equality checks both which items appear and
        // their order.
        titles.retainAll(all);
        assertEquals(all, titles);

        // The first dialog is dismissed so that the next long-press's dialog is the latest one.
        ShadowDialog.getLatestDialog().dismiss();
        // With PHONE_TYPE_NONE the screen drops only the ringtone item; the alarm sound is still
        // offered.
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        titles = rowMenu(0, null);
        assertFalse(titles.contains("Set as ringtone"));
        assertTrue(titles.contains("Set as alarm sound"));
    }
}
