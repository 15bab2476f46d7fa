/*
 * Starts SetRingtoneService directly with the extras a screen sends and checks what it reports
 * through local broadcasts. A ServiceHost delivers each start and drains the work, and a receiver
 * records each broadcast's action with the shared prefix cut off, so each call reads the last
 * result. For each of the three sound types the test also checks the copied file, the MediaStore
 * insert and the new system default, then expects an unreadable file to end in an error.
 */
package com.lordezo.meriam;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * SetRingtoneService started with the extras that the screens send.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Extras and broadcast actions all begin with this prefix; the receiver strips it, so results
     * read simply as RINGTONE_SET or ERROR.
     */
    private static final String PREFIX = "com.lordezo.meriam.SetRingtoneService.";

    private Application app;
    private ServiceHost host;
    private final List<String> broadcasts = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The host must be made before the receiver is registered: its constructor clears
        // LocalBroadcastManager's instance, which would drop a receiver registered earlier.
        host = new ServiceHost(app);
        // Robolectric's fake MediaStore refuses a file path, as the MediaStore does for apps
        // without legacy storage; this app targets 28, which keeps it, so the fake is left out.
        ShadowContentResolver.registerProviderInternal("media", null);
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the action without its prefix, in the order the broadcasts arrive.
                broadcasts.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
    }

    /**
     * Sends a bundled Sunrise item from the Audio305374 playlist folder with the given sound type,
     * drains the service and returns the last broadcast; if nothing was broadcast the list lookup
     * throws.
     */
    private String set(String file, int type) throws Exception {
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(file, "Sunrise", "", AudioItem.TrackType.ASSET))
                .putExtra(PREFIX + "AUDIO_FOLDER", "Audio305374/playlist_2")
                .putExtra(PREFIX + "RINGTONE_TYPE", type));
        host.runUntilIdle();
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void setsEachSoundTypeFromABundledTrackAndReportsAnUnreadableOne() throws Exception {
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] columns = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION,
                MediaStore.Audio.Media.IS_ALARM};
        // The types run in order against one resolver, so the i-th recorded insert belongs to the
        // i-th type.
        for (int i = 0; i < types.length; i++) {
            assertEquals("RINGTONE_SET", set("sunrise.wav", types[i]));
            File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "sunrise.wav");
            // The copy in the public folder must match the bundled asset's length, read from the
            // source tree.
            assertEquals(new File("src/main/assets/Audio305374/playlist_2/sunrise.wav").length(), copy.length());
            ShadowContentResolver.InsertStatement insert = shadowOf(app.getContentResolver()).getInsertStatements().get(i);
            ContentValues values = insert.getContentValues();
            assertEquals(copy.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
            assertTrue(values.getAsBoolean(columns[i]));
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            // The new default sound is a row under the URI that the insert went to.
            assertTrue(sound.toString().startsWith(insert.getUri() + "/"));
        }

        // A file the playlist folder does not hold is reported as ERROR instead of setting a
        // sound.
        assertEquals("ERROR", set("missing.wav", RingtoneManager.TYPE_RINGTONE));
    }
}
