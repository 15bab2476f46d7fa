package com.lordezo.meriam;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AudioService driven as the screens drive it: bound with START, then started with its actions,
 * while a receiver collects its broadcasts. AppHost tells the MediaPlayer shadow what each track
 * holds (each lasts a second).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String FOLDER = "Audio305374/playlist_2";
    private static final String REMOTE = "http://127.0.0.1:8765/music/rain.wav";
    private static final String BROKEN = "http://127.0.0.1:8765/music/broken.wav";
    private static final String EXTRA = "com.lordezo.meriam.extra.";

    private Application app;
    private AppHost device;
    private ServiceHost host;
    private AudioService service;
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        device = new AppHost();
        host = device.services;
        // Never prepares on its own; the test reports the failure.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BROKEN), new MediaInfo(5000, -1));

        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.lordezo.meriam.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        Intent bind = new Intent("com.lordezo.meriam.audio.action.START", null, app, AudioService.class)
                .putExtra(EXTRA + "PLAYER_TYPE", 0);
        app.bindService(bind, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = (AudioService) ((LocalBinder) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        host.runUntilIdle();
    }

    /** The tracks at these uris, bundled or remote, titled by file name, with the screen's class name. */
    @After
    public void tearDown() {
        device.stop();
    }

    private Playlist playlist(String... uris) {
        String[] titles = new String[uris.length];
        String[] types = new String[uris.length];
        for (int i = 0; i < uris.length; i++) {
            titles[i] = uris[i].substring(uris[i].lastIndexOf('/') + 1);
            types[i] = uris[i].startsWith("http") ? "REMOTE_FILE" : "ASSET";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(FOLDER, "Test")
                .addTracks(uris, titles, new String[uris.length], types);
        expander.className = "com.lordezo.meriam.Audio305374";
        return expander.build();
    }

    private void start(String action, Integer index) throws Exception {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (index != null) {
            intent.putExtra(EXTRA + "TRACK_INDEX", index);
        }
        app.startService(intent);
        host.runUntilIdle();
    }

    /** The STATE extras of the state broadcasts since the last call. */
    private List<String> states() {
        List<String> states = new ArrayList<String>();
        for (Intent broadcast : broadcasts) {
            if (broadcast.getAction().endsWith("STATE_CHANGED")) {
                states.add(broadcast.getStringExtra(EXTRA + "STATE"));
            }
        }
        broadcasts.clear();
        return states;
    }

    /** Lets the playing track run to its end. */
    private void finishTrack() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(service.getDuration()));
        host.runUntilIdle();
    }

    @Test
    public void playsAChosenTrackPausesResumesAndStops() throws Exception {
        service.setPlaylist(playlist("sunrise.wav", "evening.wav", REMOTE));
        start(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals("evening.wav", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());
        assertTrue(service.isPlaying());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.lordezo.meriam.Audio305374", tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("fromNotification", false));

        service.seekTo(500);
        host.runUntilIdle();
        assertEquals(500, broadcasts.get(0).getIntExtra(EXTRA + "SEEK_POSITION", 0));
        start(service.getPauseAction(), null);
        assertEquals(Arrays.asList("Paused"), states());
        assertTrue(service.isPaused());
        assertEquals(500, service.getCurrentPosition());
        // The play button sends the paused track's index: it goes on where it was.
        start(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("Playing"), states());
        assertEquals(500, service.getCurrentPosition());

        start(service.getStopAction(), null);
        assertEquals(Arrays.asList("Stopped"), states());
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(-1, service.getDuration());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void movesThroughThePlaylistAsTheRepeatModeSays() throws Exception {
        Playlist playlist = playlist("sunrise.wav", "evening.wav", REMOTE);
        service.setPlaylist(playlist);
        start(service.getPlayAction(), 0);
        start(service.getNextAction(), null);
        assertEquals("evening.wav", service.getCurrentItem().uri);
        start(service.getPreviousAction(), null);
        assertEquals("sunrise.wav", service.getCurrentItem().uri);

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        states();
        finishTrack();
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals(0, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        start(service.getPlayAction(), 2);
        assertTrue(service.isStreaming());
        finishTrack();
        assertEquals("sunrise.wav", service.getCurrentItem().uri);

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        start(service.getPlayAction(), 2);
        states();
        finishTrack();
        assertEquals(Arrays.asList("Stopped"), states());
    }

    @Test
    public void aTrackThatFailsToPrepareSendsAnError() throws Exception {
        final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        service.setPlaylist(playlist(BROKEN));
        start(service.getPlayAction(), 0);
        players.get(0).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        host.runUntilIdle();
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.lordezo.meriam.broadcast.ERROR", error.getAction());
        assertEquals("Unable to play broken.wav", error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }

    /**
     * The cache's autoplay intent after a download, for a playlist that the service does not hold:
     * the service has the manager load the saved file and plays the asked track from it.
     */
    @Test
    public void downloadThenPlayLoadsThePlaylistAndPlaysTheTrack() throws Exception {
        new Playlist.PlaylistLoader(playlist("sunrise.wav", "evening.wav", REMOTE)).write(app, "Audio305374_playlist.json");
        Intent load = Audio305374_PlaylistManager.createLoadIntent(app, "Audio305374_playlist.json");
        Intent play = new Intent("com.lordezo.meriam.audio.action.PLAY", null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 2)
                .putExtra(EXTRA + "PLAYER_TYPE", 0)
                .putExtra(EXTRA + "PLAYLIST_ID", FOLDER)
                .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio305374_PlaylistManager.getActionPrefix())
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        PendingIntent.getService(app, 2, play, 0).send();
        host.runUntilIdle();
        assertEquals(FOLDER, service.getPlaylist().id);
        assertEquals(REMOTE, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }
}
