package android.support.v4.view;

import android.view.MenuItem;

import com.lordezo.meriam.R;

/**
 * Stand-in for android.support.v4.view.g, an obfuscated support-library class that support
 * 28.0.0 does not serve. It starts and stops the refresh menu item's progress view: while
 * refreshing, the item shows the indeterminate ProgressBar of R.layout.refresh_progress instead of
 * its title.
 */
public class g {

    /**
     * Stops the progress view: the item shows its title again.
     */
    public static void a(MenuItem item) {
        item.setActionView(null);
    }

    /**
     * Starts the progress view.
     */
    public static void b(MenuItem item) {
        item.setActionView(R.layout.refresh_progress);
    }
}
