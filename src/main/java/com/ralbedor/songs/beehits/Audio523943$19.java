package com.ralbedor.songs.beehits;

import android.widget.Toast;

final class Audio523943$19 implements Runnable {
    final Audio523943 activity;

    Audio523943$19(Audio523943 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Dismisses dialog 3 and shows a toast; a duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity,R.string.unable_to_get_track_info,1).show();
    }
}
