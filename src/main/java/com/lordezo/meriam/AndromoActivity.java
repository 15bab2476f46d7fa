package com.lordezo.meriam;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the screens. onCreate sets the screen's content through the setContentView() hook and
 * then sets up the toolbar, which is the framework's action bar (the app theme is a
 * Theme.Material one): it shows when isToolbarEnabled(), with Up only when isParentReachable()
 * and getParentClassNamesArray() names a parent. The screens' other hooks are called where their
 * names say; the analytics hooks, isDetailActivity() and getHandleCustomWindowColor() have nothing
 * here to serve (no analytics, no detail screens, the window colours come from the theme).
 */
public abstract class AndromoActivity extends FragmentActivity {

    /**
     * How long after onStart onDelayedAdLoad runs.
     */
    private static final long DELAYED_AD_LOAD_MILLIS = 1000;

    private final Handler handler = new Handler();

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether a screen's parent screen can be reached with Up.
     */
    public static class ParentChecker {

        /**
         * True when activity is a screen whose getParentClassNamesArray() names an activity that
         * this app declares. navigationStyle is the app's navigation style; "material", with Up
         * in the action bar, is the only one.
         */
        public boolean isReachable(Activity activity, String navigationStyle) {
            boolean result = false;
            if (activity instanceof AndromoActivity) {
                String parentClassName = ((AndromoActivity) activity).getParentClassName();
                if (parentClassName != null) {
                    try {
                        activity.getPackageManager().getActivityInfo(new ComponentName(activity, parentClassName), 0);
                        result = true;
                    }
                    catch (PackageManager.NameNotFoundException e) {
                        // The name is not an activity of this app.
                    }
                }
            }
            return result;
        }
    }

    /**
     * Sets the screen's content view; called by onCreate right after super.onCreate, so the
     * screen's onCreate finds its views.
     */
    protected abstract void setContentView();

    /**
     * Called once the toolbar is set up, with the toolbar's colour and a colour for the controls
     * taken from a palette. -1 means that swatch is not available; no palette is computed here, so
     * both are -1.
     */
    protected abstract void onToolbarSwatchReady(int materialSwatch, int vibrantSwatch);

    /**
     * The kind of screen, such as "Audio", for analytics.
     */
    protected abstract String getActivityTypeForAnalytics();

    /**
     * The screen's title for analytics.
     */
    protected abstract String getActivityTitleForAnalytics();

    /**
     * Whether the action bar shows.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * Whether the screen shows the details of one item of another screen.
     */
    protected abstract boolean isDetailActivity();

    /**
     * The class names of the screens that Up may go to, first one first; empty when the screen
     * has no parent.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * Whether the parent screen can be reached, usually through a ParentChecker.
     */
    protected abstract boolean isParentReachable();

    /**
     * Whether the screen sets the window's colours itself instead of leaving them to the theme.
     */
    protected abstract boolean getHandleCustomWindowColor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable() && getParentClassName() != null);
            }
            else {
                actionBar.hide();
            }
        }
    }

    /**
     * The toolbar and the screen's views are set up by now.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(-1, -1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        handler.postDelayed(delayedAdLoad, DELAYED_AD_LOAD_MILLIS);
    }

    @Override
    protected void onStop() {
        handler.removeCallbacks(delayedAdLoad);
        super.onStop();
    }

    /**
     * Runs a little after the screen starts, for the screen to load an ad once it shows. The base
     * loads none.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Shows the title in the action bar.
     */
    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Finishes the options menu after the screen has added its own items with inflater.
     * addCommonItems asks for the items that all screens share; this app has none, so only the
     * result matters: true, the menu shows.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up goes to the parent that getParentClassNamesArray() names.
     */
    @Override
    public Intent getParentActivityIntent() {
        Intent result = super.getParentActivityIntent();
        String parentClassName = getParentClassName();
        if (parentClassName != null) {
            result = new Intent().setClassName(this, parentClassName);
        }
        return result;
    }

    /**
     * The first name in getParentClassNamesArray(), or null when it names none.
     */
    private String getParentClassName() {
        String result = null;
        String[] names = getParentClassNamesArray();
        if (names != null) {
            for (String name : names) {
                if (name != null && name.length() > 0) {
                    result = name;
                    break;
                }
            }
        }
        return result;
    }
}
