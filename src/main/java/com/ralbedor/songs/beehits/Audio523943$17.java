package com.ralbedor.songs.beehits;

final class Audio523943$17 implements TrackInfoCallback {
    final Audio523943 activity;

    final AudioItem item;

    Audio523943$17(Audio523943 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // Swaps dialog 3 for dialog 2 to show the fetched track info.
        activity.removeDialog(3);
        Audio523943.access$5300(activity);
        activity.infoTitle = item.title;
        // A null info clears heading, subheading and details, so the previous track's values never
        // show. The extra field is always cleared.
        if(info != null) {
            activity.infoHeading = info.heading;
            activity.infoSubheading = info.subheading;
            activity.infoDetails = info.details;
        } else {
            activity.infoHeading = "";
            activity.infoSubheading = "";
            activity.infoDetails = "";
        }

        activity.infoExtra = "";
        activity.infoDescription = item.description;
        Audio523943.access$5100(activity);
        activity.showingTrackInfo = true;
        Audio523943.access$5500(activity);
        activity.showDialog(2);
    }
}
