/*
 * Loads one saved cache map on the IntentService worker thread, hands it to AudioCacheService's
 * registry, and then tells local receivers how the load went.
 */
package com.lordezo.meriam;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME, registers the map with AudioCacheService under that name, then
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and the MERGE_AND_DELETE flag of the
 * request.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.lordezo.meriam.extra.FILENAME");
        String action;

        try
        {
            // The map is registered before the broadcast is sent, so a receiver of LOADED can
            // fetch it from AudioCacheService; a failed load registers nothing.
            AudioCacheService.registerCache(fileName, AudioCacheMap.load(this, fileName));
            action = "com.lordezo.meriam.AudioCacheLoader.broadcast.LOADED";
        }
        catch (FileNotFoundException e)
        {
            // FileNotFoundException is a subclass of IOException, so this catch must stay above
            // the next one to keep a missing file apart from an unreadable one.
            action = "com.lordezo.meriam.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        }
        catch (IOException | JSONException e)
        {
            action = "com.lordezo.meriam.AudioCacheLoader.broadcast.ERROR";
        }

        Intent result = new Intent(action);
        result.putExtra("com.lordezo.meriam.extra.FILENAME", fileName);
        // A request without the flag is reported as false.
        result.putExtra("com.lordezo.meriam.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.lordezo.meriam.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
