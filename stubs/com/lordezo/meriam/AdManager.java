package com.lordezo.meriam;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad SDK's manager: it shows no ad and lets the code run.
 */
public class AdManager {

    /**
     * Would restart the ads when a screen comes back; there are none.
     */
    public static void onRestart() {
    }

    /**
     * Would load an ad into container; it stays empty.
     */
    public static void loadAd(Activity activity, LinearLayout container) {
    }
}
