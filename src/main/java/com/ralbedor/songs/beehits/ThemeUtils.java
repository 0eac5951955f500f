/*
 * Reads colours and resource ids from the current theme. obtainStyle returns a TypedArray of the
 * primary and secondary text colours. getPrimaryTextColor and getSecondaryTextColor read that
 * array at index 0 and 1. The caller owns that array and must recycle it when done, as
 * resolveColor does with its own.
 */
package com.ralbedor.songs.beehits;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

public final class ThemeUtils {

    /**
     * The order fixes the indexes: 0 is primary and 1 is secondary for the getters below.
     */
    private static final int[] TEXT_COLORS = {android.R.attr.textColorPrimary, android.R.attr.textColorSecondary};

    private ThemeUtils() {
    }

    /**
     * The resource id that the theme attribute points to, or 0 when it does not resolve.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // true follows references, so an attribute that points at another attribute still yields
        // the final resource id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The text colours of the given style applied over the context's theme.
     */
    public static TypedArray obtainStyle(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes).obtainStyledAttributes(TEXT_COLORS);
    }

    public static int getPrimaryTextColor(TypedArray style) {
        // White when the style gives no primary text colour.
        return style.getColor(0, Color.WHITE);
    }

    public static int getSecondaryTextColor(TypedArray style, int fallback) {
        return style.getColor(1, fallback);
    }

    /**
     * The colour of the theme attribute, or 0 when it does not resolve.
     */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, 0);
        // The colour is read before recycle, which hands the array back to the framework.
        a.recycle();
        return color;
    }
}
