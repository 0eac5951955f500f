/*
 * Covers setting a row's track as ringtone, notification or alarm sound from the screen's context
 * menu, including the write-settings and storage permission prompts and the refusals. LegacyMedia
 * records inserted rows and returns ids one past each row's list index, so assertSoundSet can map
 * the default sound URI back to the inserted values. setUp starts the server, mounts external
 * storage, denies write settings, installs the provider and launches the screen, then listens for
 * the set service's success and error broadcasts. The tests answer the prompts in order: dialog,
 * settings round trip, rationale dialog, permission answer.
 */
package com.ralbedor.songs.beehits;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/** Setting a track as a sound, from the row's context menu through the screen's permission flow. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String SET = "com.ralbedor.songs.beehits.SetRingtoneService.RINGTONE_SET";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private Audio523943 screen;
    private LegacyMedia media;

    /** The host's media provider as it serves an app that targets SDK 28: rows keep their _data. */
    public static class LegacyMedia extends ContentProvider {
        /**
         * Every inserted ContentValues is kept in order; the returned id is its 1-based position,
         * so the first insert gives id 1.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws IOException {
        TestHost.startServer();
        TestHost.addMediaInfo();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.registerCache("audio_cache.dat", null);
        // Write settings starts denied, so a set request first shows the settings prompt unless a
        // test allows it.
        allowWriteSettings(false);
        // Registered under the media authority so MediaStore inserts reach this provider.
        media = Robolectric.setupContentProvider(LegacyMedia.class, "media");
        screen = TestHost.launch().get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        TestHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 6);
        IntentFilter filter = new IntentFilter(SET);
        filter.addAction("com.ralbedor.songs.beehits.SetRingtoneService.ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    private void allowWriteSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Picks the row's context menu item of that group. Started services wait. */
    private void choose(int row, int group) {
        // Groups as used here: 1 ringtone, 2 notification, 3 alarm, and 12 saves the track to the
        // cache.
        TestHost.choose(screen, row, group);
    }

    private void clickLatestDialog(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idles the main looper so the button's click handler, and anything it posts, run before
        // the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void answerStorageRequest(int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // Replays the last request's code and permissions with a single result, as the system
        // would answer it.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
    }

    private void backFromSettings() {
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The screen receives result code 0; whether write settings counts as granted depends on
        // the op that allowWriteSettings set beforehand.
        shadowOf(screen).receiveResult(settings.intent, 0, null);
    }

    /** Waits for the service's answer, then checks the default of that type against the source. */
    private void assertSoundSet(int type, String folder, String flag, String source) throws IOException {
        // Waits for the first broadcast and requires it to be the success action.
        TestHost.waitFor(() -> !broadcasts.isEmpty());
        assertEquals(SET, broadcasts.remove(0));
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        // The default URI ends with the provider's id, one more than the row's index in rows.
        ContentValues row = media.rows.get((int) ContentUris.parseId(uri) - 1);
        File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        // The file must sit in the public folder for the type, carry the type's flag and hold
        // exactly the source bytes.
        assertEquals(Environment.getExternalStoragePublicDirectory(folder), file.getParentFile());
        assertTrue(row.getAsBoolean(flag));
        assertArrayEquals(Files.readAllBytes(Paths.get(source)), Files.readAllBytes(file.toPath()));
    }

    /** No service was started (the steps above leave started services queued) and no request waits. */
    private void assertNothingSet() {
        assertNull(shadowOf(app).peekNextStartedService());
        // Read by reflection; -1 means no set request is waiting for a permission answer.
        assertEquals(-1, (int) ReflectionHelpers.getField(screen, "pendingType"));
    }

    @Test
    public void setsEachTypeFromAssetDownloadAndCache() throws IOException {
        // ringtone from an asset, asking for both grants on the way
        choose(0, 1);
        // The first dialog explains write settings; its positive button opens settings, where the
        // op is allowed before returning.
        clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
        allowWriteSettings(true);
        backFromSettings();
        // A rationale flag makes the screen show a second dialog before it requests storage.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
        shadowOf(app).grantPermissions(STORAGE);
        answerStorageRequest(PackageManager.PERMISSION_GRANTED);
        assertSoundSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
                MediaStore.Audio.Media.IS_RINGTONE, "src/main/assets/Audio523943/tone1.ogg");

        // notification sound downloaded from the server
        choose(4, 2);
        // Both grants now stand, so the notification choice goes straight to the service and
        // fetches the track from the server.
        assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                MediaStore.Audio.Media.IS_NOTIFICATION, "stubs/www/remote2.ogg");

        // alarm sound from the cached file, which here holds other bytes than the server's
        AudioCacheService cache = TestHost.service(AudioCacheService.class);
        choose(2, 12);
        TestHost.waitFor(() -> cache.isSaved("http://localhost:8000/remote.ogg"));
        String tone2 = "src/main/assets/Audio523943/tone2.ogg";
        // The cached copy is overwritten with tone2, so matching tone2's bytes shows the alarm
        // came from the cache and not from the server.
        Files.copy(Paths.get(tone2), Paths.get(cache.getCachePath("http://localhost:8000/remote.ogg")),
                StandardCopyOption.REPLACE_EXISTING);
        choose(2, 3);
        assertSoundSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
                MediaStore.Audio.Media.IS_ALARM, tone2);
    }

    @Test
    public void refusesWithoutStorageAndForLiveStream() {
        allowWriteSettings(true);
        shadowOf(app).grantPermissions(STORAGE);
        // With storage unmounted the request is refused with a toast before any service starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(0, 2);
        assertEquals("No external storage to save the notification sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Row 3 is the live stream, which is refused as an alarm sound.
        choose(3, 3);
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
        assertNothingSet();
    }

    @Test
    public void deniedWriteSettingsSetsNothing() {
        choose(0, 3);
        clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
        // Write settings was never allowed, so coming back from settings drops the request.
        backFromSettings();
        assertNothingSet();
    }

    @Test
    public void deniedStorageSetsNothing() {
        allowWriteSettings(true);
        choose(1, 2);
        // Write settings allowed but storage denied: nothing is set and no request waits.
        answerStorageRequest(PackageManager.PERMISSION_DENIED);
        assertNothingSet();
    }
}
