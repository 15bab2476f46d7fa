package com.lordezo.meriam;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import mediaserver.MediaServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AudioCacheService driven with the intents that the screens send, its helper services run by
 * ServiceHost, and the tracks served by the media server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    private static final String ACTION = "com.lordezo.meriam.AudioCache.action.";
    private static final String BROADCAST = "com.lordezo.meriam.AudioCache.broadcast.";
    private static final String PROGRESS = "com.lordezo.meriam.FileDownloader.broadcast.PROGRESS";
    private static final String FROM_URI = "com.lordezo.meriam.extra.FROM_URI";
    private static final String FILENAME = "com.lordezo.meriam.extra.FILENAME";
    private static final byte[] TRACK = new byte[20000];

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private ServiceHost host;
    private MediaServer server;
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        startProcess();

        Arrays.fill(TRACK, (byte) 7);
        Files.write(folder.newFile("a.mp3").toPath(), TRACK);
        Files.write(folder.newFile("b.mp3").toPath(), TRACK);
        Files.write(folder.newFile("page.html").toPath(), "<html></html>".getBytes("UTF-8"));
        server = new MediaServer(folder.getRoot());
        server.start();
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    /*
     * A new host stands for a new process of the app, with a new AudioCacheService.
     */
    private void startProcess() throws Exception
    {
        host = new ServiceHost(app);

        IntentFilter filter = new IntentFilter(PROGRESS);
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR"})
            filter.addAction(BROADCAST + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private AudioCacheService cache()
    {
        return(host.service(AudioCacheService.class));
    }

    private void send(Intent intent) throws Exception
    {
        app.startService(intent);
        host.runUntilIdle();
    }

    private Intent download(String uri)
    {
        return(new Intent(ACTION + "DOWNLOAD", null, app, AudioCacheService.class).putExtra(FROM_URI, uri));
    }

    private Intent intent(String action, String fileName)
    {
        return(new Intent(ACTION + action, null, app, AudioCacheService.class).putExtra(FILENAME, fileName));
    }

    /*
     * The URI, or else the file name, of each broadcast of that action.
     */
    private List<String> sent(String action)
    {
        List<String> names = new ArrayList<String>();
        for (Intent intent : broadcasts)
        {
            if (intent.getAction().equals(BROADCAST + action))
                names.add(intent.hasExtra(FROM_URI) ? intent.getStringExtra(FROM_URI) : intent.getStringExtra(FILENAME));
        }

        return(names);
    }

    private void assertCached(String uri) throws Exception
    {
        CacheItem item = cache().getCacheItem(uri);
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, item.status);
        assertTrue(item.complete);
        assertArrayEquals(TRACK, Files.readAllBytes(new File(cache().getLocalPath(uri)).toPath()));
    }

    private boolean hasNotification()
    {
        return(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size() > 0);
    }

    @Test
    public void downloadCachesEachTrackAndSendsTheAutoplayIntent() throws Exception
    {
        String a = server.url("/a.mp3");
        String b = server.url("/b.mp3");
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);

        app.startService(download(a).putExtra("com.lordezo.meriam.extra.AUTOPLAY", true)
                .putExtra("com.lordezo.meriam.extra.AUTOPLAY_INTENT", autoplay));
        app.startService(download(b));
        host.runUntilIdle();

        assertCached(a);
        assertCached(b);
        assertEquals(Arrays.asList(a, b), sent("DOWNLOADED"));
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertFalse(hasNotification());
    }

    /**
     * Neither a track already in the cache nor a request without network starts a download, so
     * neither leaves the "downloading" notification up.
     */
    @Test
    public void downloadAnswersACachedTrackAndRefusesHtmlAndHttpErrors() throws Exception
    {
        String a = server.url("/a.mp3");
        send(download(a));
        broadcasts.clear();

        send(download(a));
        assertEquals(Collections.singletonList(a), sent("ALREADY_IN_CACHE"));
        assertEquals(Collections.emptyList(), sent("DOWNLOADING"));
        assertFalse(hasNotification());

        String page = server.url("/page.html");
        String missing = server.url("/missing.mp3");
        send(download(page));
        send(download(missing));
        assertEquals(CacheItem.CacheItemStatus.ERROR, cache().getCacheItem(page).status);
        assertEquals(CacheItem.CacheItemStatus.ERROR, cache().getCacheItem(missing).status);
        assertEquals(2, sent("ERROR").size());
        assertFalse(new File(cache().getLocalPath(page)).exists());

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        send(download(server.url("/b.mp3")));
        assertFalse(hasNotification());
    }

    @Test
    public void cancelStopsARunningDownloadAndLeavesNoFile() throws Exception
    {
        server.setStreamFile("a.mp3");
        server.setStreamSeconds(0);
        String live = server.url(MediaServer.LIVE_PATH);

        app.startService(download(live));
        host.deliverStarted();
        // Waits until the downloader is writing the endless stream.
        boolean running = false;
        for (int i = 0; i < 1000 && !running; i++)
        {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
            for (Intent intent : broadcasts)
                running |= PROGRESS.equals(intent.getAction());
        }
        assertTrue(running);

        cache().cancelDownload(live);
        host.runUntilIdle();

        assertEquals(CacheItem.CacheItemStatus.CANCELLED, cache().getCacheItem(live).status);
        assertEquals(0, new File(cache().getCachePath()).list().length);
    }

    @Test
    public void deleteRemovesTheFile() throws Exception
    {
        String a = server.url("/a.mp3");
        send(download(a));
        File file = new File(cache().getLocalPath(a));

        send(new Intent(ACTION + "DELETE", null, app, AudioCacheService.class).putExtra(FROM_URI, a));

        assertFalse(file.exists());
        assertFalse(cache().getCacheItem(a).complete);
        assertEquals(Collections.singletonList(a), sent("DELETED"));
    }

    /**
     * One process saves a file with one track and another with both; the next loads the first
     * and merges the second into it.
     */
    @Test
    public void savedCacheComesBackByLoadAndByMerge() throws Exception
    {
        String a = server.url("/a.mp3");
        String b = server.url("/b.mp3");
        send(download(a));
        send(intent("SAVE_CACHE", "saved_cache.dat"));
        send(download(b));
        send(intent("SAVE_CACHE", "merged_cache.dat"));
        assertEquals(Arrays.asList("saved_cache.dat", "merged_cache.dat"), sent("SAVED"));

        AudioCacheService.registerCache("saved_cache.dat", null);
        AudioCacheService.registerCache("merged_cache.dat", null);
        startProcess();

        send(intent("LOAD_CACHE", "saved_cache.dat"));
        cache().setCurrentFile("saved_cache.dat");
        assertCached(a);
        assertFalse(cache().isTracked(b));

        cache().scheduleMerge("merged_cache.dat");
        host.runUntilIdle();
        assertCached(a);
        assertCached(b);
        assertFalse(app.getFileStreamPath("merged_cache.dat").exists());
    }
}
