package com.lordezo.meriam;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state checks that need no Context: the application context is kept by init.
 */
public class NetworkUtils
{
    private static Context context;

    /**
     * Called once by MeriamApplication.onCreate.
     */
    static void init(Context context)
    {
        NetworkUtils.context = context.getApplicationContext();
    }

    public static boolean isNetworkAvailable()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        return(networkInfo != null && networkInfo.isConnected());
    }
}
