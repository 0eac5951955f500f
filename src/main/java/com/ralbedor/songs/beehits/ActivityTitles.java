/*
 * Looks up a screen's title by its position in the string array of screen classes, building the
 * resource name at run time; for example an entry "home" at index 0 reads the string resource
 * "home_activity_title".
 */
package com.ralbedor.songs.beehits;

import android.content.Context;

public final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * The title of the screen at that index of R.array.activity_000_classes: the string named
     * after its class with "_activity_title"; "" for an index out of range or a missing string.
     */
    public static String getTitle(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classes.length) return "";
        int resId = context.getResources().getIdentifier(classes[index] + "_activity_title",
                "string", context.getPackageName());
        return resId != 0 ? context.getString(resId) : "";
    }
}
