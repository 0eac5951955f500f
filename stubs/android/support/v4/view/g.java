package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for an obfuscated support-library class that no served artifact holds: menu item
 * helpers handing on to the framework's MenuItem. b shows the item's action view (the refresh
 * item's progress) and a hides it again.
 */
public final class g {

    private g() {
    }

    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }

    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }
}
