package com.ralbedor.songs.beehits;

final class Audio523943$18 implements Runnable {
    final Audio523943 activity;

    final AudioItem item;

    Audio523943$18(Audio523943 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Shows the same dialog as the track info callback but without fetched details. All detail
     * fields are cleared, so only the title and description appear.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio523943.access$5300(activity);
        Audio523943.access$5500(activity);
        activity.infoTitle = item.title;
        activity.infoHeading = "";
        activity.infoSubheading = "";
        activity.infoDetails = "";
        activity.infoExtra = "";
        activity.infoDescription = item.description;
        Audio523943.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
