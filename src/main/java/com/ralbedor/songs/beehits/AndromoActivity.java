/*
 * Sets up every screen the same way. onCreate first asks the subclass for its layout, then sets up
 * the action bar from the subclass's toolbar flags. onPostCreate reports the theme's primary
 * colour through onToolbarSwatchReady. NavigationHelper reads a screen's parent class names to
 * decide whether Up leads anywhere other than back to itself. setToolbarTitle and the action bar
 * setup do nothing when the toolbar is disabled or there is no action bar.
 */
package com.ralbedor.songs.beehits;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: the subclass supplies its content view and its toolbar settings,
 * and this class shows the title and Up on the action bar and hands on the toolbar's colours.
 */
public abstract class AndromoActivity extends FragmentActivity {

    /**
     * Finds whether a parent screen can be reached from a screen.
     */
    public static class NavigationHelper {

        /**
         * True when getParentClassNamesArray names a screen other than the given one.
         */
        public boolean isParentReachable(Activity activity, String style) {
            // Only this base class can list its parents, so any other activity counts as having
            // none.
            if (!(activity instanceof AndromoActivity)) return false;
            String self = activity.getClass().getName();
            // Parent names are short class names, so the application package is put in front to
            // compare them with the running class's full name. A name equal to the screen itself
            // is skipped, and an empty array gives false.
            String classPrefix = activity.getPackageName() + ".";
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                if (!self.equals(classPrefix + name)) return true;
            }
            return false;
        }
    }

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    /**
     * Sets the screen's layout; onCreate calls it first, so the subclass finds its views after
     * super.onCreate.
     */
    protected abstract void setContentView();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Called once the toolbar's colours are known; -1 stands for no colour.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
    }

    /**
     * Hook for loading ads after the screen shows; the ad service is not part of this build.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // Up is shown only when the subclass reports a reachable parent.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                // With the toolbar disabled the action bar is hidden outright, and setToolbarTitle
                // later leaves it alone.
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The toolbar takes the theme's colorPrimary; no accent colour is given.
        TypedValue value = new TypedValue();
        boolean resolved = getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        onToolbarSwatchReady(resolved ? value.data : -1, -1);
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null && isToolbarEnabled()) {
            actionBar.setTitle(resId);
        }
    }

    /**
     * The subclass inflates its own menu first; there is no common menu to add, so the flag
     * changes nothing here.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }
}
