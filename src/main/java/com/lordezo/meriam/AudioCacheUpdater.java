package com.lordezo.meriam;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY complete and DOWNLOADED with the local copy PATH in the cache file
 * AUDIO_CACHE_FILENAME, which is not the current one, and saves that file. The map is taken from
 * the registry, else from the file. It then broadcasts SAVED or ERROR with all the extras of the
 * request.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    // Started with startForegroundService, so each start must call startForeground.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.newNotification(this));

        return(super.onStartCommand(intent, flags, startId));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.lordezo.meriam.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.lordezo.meriam.extra.KEY");
        String path = intent.getStringExtra("com.lordezo.meriam.extra.PATH");
        String action = "com.lordezo.meriam.AudioCacheUpdater.broadcast.SAVED";

        try
        {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null)
                map = AudioCacheMap.load(this, fileName);

            map.setFileName(key, new File(path).getName());
            map.setComplete(key, true);
            map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
            map.save(this, fileName);
        }
        catch (IOException | JSONException e)
        {
            action = "com.lordezo.meriam.AudioCacheUpdater.broadcast.ERROR";
        }

        Intent result = new Intent(action);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
