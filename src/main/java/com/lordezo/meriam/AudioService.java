package com.lordezo.meriam;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer. The screens bind it to read its state and
 * start it with the actions of its get...Action methods; it reports every change as a local
 * broadcast and runs in the foreground while a track is preparing or playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "com.lordezo.meriam.audio.action.";
    private static final String BROADCAST = "com.lordezo.meriam.broadcast.";
    private static final String EXTRA = "com.lordezo.meriam.extra.";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    private static volatile AudioService runningService;

    /** The position, in milliseconds, at which the next prepared track starts. */
    public int startPosition;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private int playerType;

    /** The playlist that a download-then-play request waits for, and the track it plays. */
    private String pendingPlaylistId;
    private int pendingIndex;
    /** Whether the pending track starts when its playlist arrives. */
    private boolean autoStart;

    /**
     * Called by a playlist manager, on its worker thread, with a playlist that it has read. The
     * running service takes it on its main thread.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Called by a playlist manager, on its worker thread, with a playlist that it has expanded.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist playlist) {
        final AudioService service = runningService;
        if (service != null && playlist != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist(playlist);
                }
            });
        }
    }

    /**
     * A playlist that a manager has loaded or expanded replaces the one the service holds when it
     * is the same playlist, at the track that is playing. The playlist that a download-then-play
     * request waits for is taken, and its track starts unless a screen has cancelled the auto
     * start since.
     */
    private void takePlaylist(Playlist newPlaylist) {
        if (newPlaylist.id != null && newPlaylist.id.equals(pendingPlaylistId)) {
            playlist = newPlaylist;
            pendingPlaylistId = null;
            if (autoStart) {
                autoStart = false;
                play(pendingIndex);
            }
        }
        else if (newPlaylist.isSamePlaylist(playlist)) {
            if (currentItem != null) {
                newPlaylist.setCurrentIndex(newPlaylist.indexOfUri(currentItem.uri));
            }
            playlist = newPlaylist;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The track that is playing goes on; the playlist decides what comes after it.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True once the track is prepared, while it plays or is paused. */
    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** True when the track comes over the network. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return currentItem != null ? currentItem.title : "";
    }

    /**
     * @return the track's length in milliseconds, or -1 before it is prepared
     */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /**
     * @return the position in milliseconds, or -1 before the track is prepared
     */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        runningService = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        runningService = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    /**
     * PLAY with a track index plays that track, or goes on with it when it is the prepared one;
     * PLAY without resumes. A PLAY that names a playlist the service does not hold sends the load
     * intent it carries and waits for the manager to hand the playlist over.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                autoStart = true;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    autoStart = false;
                }
            }
            else if (index == -1 || isPrepared() && playlist != null
                    && AudioItem.areSameTrack(currentItem, playlist.getItem(index))) {
                resume();
            }
            else {
                play(index);
            }
        }
        else if (getPauseAction().equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        }
        else if (getStopAction().equals(action)) {
            stop();
        }
        else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        }
        else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * A paused track plays on; when stopped, the playlist's current track, or its first, starts.
     */
    private void resume() {
        if (state == PlaybackState.Paused) {
            player.start();
            setState(PlaybackState.Playing);
        }
        else if (state == PlaybackState.Stopped && playlist != null) {
            play(Math.max(playlist.getCurrentIndex(), 0));
        }
    }

    /**
     * Prepares the track at the index in a new player: a bundled track from the playlist's asset
     * folder, any other by its uri. It starts in onPrepared.
     */
    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
        try {
            if (currentItem.isAsset()) {
                AssetFileDescriptor file = getAssets().openFd(playlist.audioFolder + "/" + currentItem.uri);
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                file.close();
            }
            else {
                player.setDataSource(currentItem.uri);
            }
            player.prepareAsync();
            setState(PlaybackState.Preparing);
        } catch (IOException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (startPosition > 0) {
            mediaPlayer.seekTo(startPosition);
            startPosition = 0;
        }
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    /**
     * The playlist moves on as its repeat and shuffle modes say, and stops past its end.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentIndex());
        }
        else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        return true;
    }

    /**
     * Stops first, so that the screens, which clear the title on a stop, keep the error message.
     */
    private void fail() {
        stop();
        broadcast(new Intent(BROADCAST + "ERROR")
                .putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play, getNowPlayingText())));
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Broadcasts the state; the service is in the foreground while a track prepares or plays, and
     * a paused track leaves its notification behind.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (state == PlaybackState.Preparing || state == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
        else {
            stopForeground(state == PlaybackState.Stopped);
        }
        broadcast(new Intent(BROADCAST + "STATE_CHANGED")
                .putExtra(EXTRA + "STATE", state.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    /**
     * Tapping the notification opens the playlist's own screen.
     */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOngoing(true);
        if (playlist != null && playlist.className != null) {
            Intent intent = new Intent().setClassName(this, playlist.className).putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    /**
     * The screens' filters add the default category, so every broadcast carries it.
     */
    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
