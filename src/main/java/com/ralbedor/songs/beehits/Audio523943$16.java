package com.ralbedor.songs.beehits;

/**
 * Delivers one item's listener stats to the activity. Only errors -3 and -1 record the URL; other
 * codes are ignored.
 */
final class Audio523943$16 implements ListenerStatsRequest.Callback {
    final Audio523943 activity;

    final AudioItem item;

    Audio523943$16(Audio523943 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onListenerStatsChanged(ListenerStats stats) {
        Audio523943.access$3300(activity, item, stats);
    }

    @Override
    public final void onError(String url, int code) {
        if(code == -3 || code == -1) {
            activity.lastFailedUrl = url;
        }

    }
}
