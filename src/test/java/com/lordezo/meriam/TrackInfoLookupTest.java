/*
 * Checks on their own the helpers behind track info: time formatting, parsing of a stream server's
 * status page, and a Downloader whose server has gone away. The last test runs the Downloader's
 * AsyncTask on a paused executor and then idles the main looper, so every callback it posts has
 * arrived, in order, before the assertions.
 */
package com.lordezo.meriam;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mediaserver.MediaServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules of the track-info helpers that the screen tests do not reach.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoLookupTest {

    @Test
    public void timesFromAnHourOnShowTheHours() {
        // 3599999 ms is 59 minutes 59.999 seconds and stays in minutes; 3725000 ms is 1 hour, 2
        // minutes and 5 seconds and gains the hour; a negative time reads as 0:00.
        assertEquals("59:59", TimeFormatter.format(3599999));
        assertEquals("1:02:05", TimeFormatter.format(3725000));
        assertEquals("0:00", TimeFormatter.format(-1));
    }

    @Test
    public void theSongTitleComesLastAndKeepsItsCommas() {
        // The body is split on commas: the first six fields are numbers, and all that follows,
        // commas included, is the song title.
        DownloadResult result = DownloadResult.parse("<html><body>2,1,5,32,3,128,Artist, Song, Part 2</body></html>");
        assertEquals("Artist, Song, Part 2", result.getSongTitle());
        assertEquals(Arrays.asList(2, 1, 5, 32, 3, 128), Arrays.asList(result.currentListeners, result.status,
                result.peakListeners, result.maxListeners, result.uniqueListeners, result.bitrate));
        // A body without those fields parses to null.
        assertNull(DownloadResult.parse("<html><body>Not found</body></html>"));
    }

    /**
     * A stream whose server does not answer is reported with -1, then the empty result closes the
     * dialog.
     */
    @Test
    public void aFailedLookupReportsTheStreamThenTheEmptyResult() throws Exception {
        // The server is started only to learn the live stream's URL and stopped at once, so the
        // request finds nothing to answer it.
        MediaServer server = new MediaServer(new File("stubs/media"));
        server.start();
        String streamUri = server.url(MediaServer.LIVE_PATH);
        server.stop();

        final List<Object> calls = new ArrayList<Object>();
        PausedExecutorService executor = new PausedExecutorService();
        // The AsyncTask runs on this executor only when runAll is called; idling the main looper
        // then delivers what it posted.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        new Downloader(new Downloader.DownloadListener() {
            @Override
            public void onResult(DownloadResult result) {
                calls.add(result);
            }

            @Override
            public void onStatus(String url, int errorCode) {
                calls.add(url);
                calls.add(errorCode);
            }
        }).execute(streamUri);
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();

        // Three calls: onStatus adds the URL and -1, then onResult adds the shared empty result,
        // the very instance DownloadResult.empty() returns.
        assertEquals(3, calls.size());
        assertEquals(Arrays.asList(streamUri, -1), calls.subList(0, 2));
        assertSame(DownloadResult.empty(), calls.get(2));
    }
}
