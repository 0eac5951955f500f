/*
 * Runs the app's launch path once and reports on it. It starts the local stream server and the
 * media info, finds the launcher activity from the package's launch intent, and registers both
 * services for binding before building the activity up to visible. After the list has rows and the
 * playlist manager is idle, it prints the bar title, each row's title and description, and the
 * track title with its current and total time. It then draws the decor view into an ARGB bitmap
 * saved as target/screen.png. NATIVE graphics mode and the fixed 360x640dp xhdpi qualifiers give a
 * real drawing of a fixed size.
 */
package com.ralbedor.songs.beehits;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: plays the host's part (the stand-in stream server, the media info of the tracks),
 * launches the manifest's launcher screen, prints its list and controls and saves a screenshot
 * to target/screen.png. Run it with
 * mvn -B -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartExample {

    @Test
    public void start() throws Exception {
        TestHost.startServer();
        TestHost.addMediaInfo();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws ClassCastException if the launcher is not that activity type, so the
        // run stops before building anything.
        Class<? extends AndromoActivity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(AndromoActivity.class);
        // Both services are registered before the activity is built, so that the bindService calls
        // made during setup reach their binders.
        TestHost.serve(new Intent("com.ralbedor.songs.beehits.audio.action.START", null, context, AudioService.class));
        TestHost.serve(new Intent("com.ralbedor.songs.beehits.AudioCache.action.START", null, context,
                AudioCacheService.class));
        AndromoActivity screen = Robolectric.buildActivity(launcher, launch).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Unlike ScreenTest, this waits for any nonzero row count and for loading or expanding to
        // finish, not for a saved status.
        TestHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0
                && !Audio523943_PlaylistManager.isLoadingOrExpanding(screen));
        // An extra 100 ms lets timed updates to the time labels and controls run before they are
        // read.
        TestHost.run(100);

        View decor = screen.getWindow().getDecorView();
        System.out.println(screen.getActionBar().getTitle());
        PlaylistAdapter rows = (PlaylistAdapter) list.getAdapter();
        for (int i = 0; i < rows.getItemCount(); i++) {
            System.out.println(i + ". " + rows.getItem(i).title + " - " + rows.getItem(i).description);
        }
        System.out.println("[" + text(decor, R.id.track_title) + "] " + text(decor, R.id.time_current)
                + " / " + text(decor, R.id.time_total));

        // The decor must already be laid out: a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // mkdirs returns false if the folder exists, and that result is ignored.
        new File("target").mkdirs();
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value 100 has no effect. try-with-resources closes
            // the file even if compress fails.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screen.png");
    }

    private static String text(View parent, int id) {
        // Searches the whole window from the decor, and throws if the id is missing or is not a
        // TextView.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
