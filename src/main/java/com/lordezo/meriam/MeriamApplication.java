package com.lordezo.meriam;

import android.app.Application;

/**
 * Hands the application context to the helpers that are called without one.
 */
public class MeriamApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();

        NetworkUtils.init(this);
        AudioCacheMap.init(this);
    }
}
