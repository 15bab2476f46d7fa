package com.lordezo.meriam;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under FILENAME to that file, then
 * broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the saver and the updater while they run in the foreground, on the
     * channel that AudioCacheService creates.
     */
    static Notification newNotification(Context context)
    {
        return(new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build());
    }

    // Started with startForegroundService, so each start must call startForeground.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(R.id.audio_cache_notification, newNotification(this));

        return(super.onStartCommand(intent, flags, startId));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.lordezo.meriam.extra.FILENAME");
        String action = "com.lordezo.meriam.AudioCacheSaver.broadcast.ERROR";

        AudioCacheMap map = AudioCacheService.getCache(fileName);
        if (map != null)
        {
            try
            {
                map.save(this, fileName);
                action = "com.lordezo.meriam.AudioCacheSaver.broadcast.SAVED";
            }
            catch (IOException | JSONException e)
            {
                // Reported as ERROR
            }
        }

        Intent result = new Intent(action);
        result.putExtra("com.lordezo.meriam.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
