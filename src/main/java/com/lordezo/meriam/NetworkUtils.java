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

    /**
     * True while a Wi-Fi or an unmetered connection is up.
     */
    public static boolean isConnected()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        return(networkInfo != null && networkInfo.isConnected()
                && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI || !connectivityManager.isActiveNetworkMetered()));
    }

    /**
     * True when downloads may run now: a network is available and it is not metered.
     */
    public static boolean isDownloadAllowed()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        return(isNetworkAvailable() && !connectivityManager.isActiveNetworkMetered());
    }
}
