package com.lordezo.meriam;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lordezo.meriam.AudioService.PlaybackState;
import com.lordezo.meriam.Playlist.ExpandMode;
import com.lordezo.meriam.Playlist.PlaylistExpander;
import com.lordezo.meriam.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and indicators, and it is
 * passed to TrackAdapter in refreshList, whose row clicks and context menus call back into
 * onRowClick and onCreateRowContextMenu.
 */
public class Audio305372 extends AndromoActivity implements View.OnClickListener, TrackAdapter.OnTrackClickListener, TrackAdapter.OnTrackMenuListener {

    /**
     * ParentChecker for this activity.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Service used to play audio.
     */
    private AudioService audioService;

    /**
     * Service used to cache audio.
     */
    private AudioCacheService cacheService;
    /**
     * True from cacheConnection's connect callback until onStop unbinds or the service
     * disconnects; onStart binds the cache service again only while this is false.
     */
    private boolean cacheBound;

    /**
     * -1 means not yet read; onCreate fills it from AppInfo, and both share paths pass it to
     * AppInfo.getAppName when they fall back to the app-name text.
     */
    int appAccentColor = -1;

    /**
     * Last toolbar swatch colour, painted as the background of the inflated music controls bar in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    private static boolean sKeepScreenOn = true;

    /**
     * Together with pendingTrackIndex, this carries a ringtone (1), notification (2) or alarm (3)
     * request across permission dialogs, the system settings screen and
     * onRequestPermissionsResult; -1 means nothing is pending, and every outcome resets both
     * fields to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * The current playlist.
     */
    private Playlist playlist;

    /**
     * The player type read from the podcast preferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Used to show messages to the user.
     */
    private Toast toast = null;

    /**
     * ARGB colour with alpha 0xdf, used until applyThemeColors replaces it; it tints the transport
     * buttons and time texts, and marks an active shuffle or repeat mode.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Tint for inactive shuffle and repeat indicators, derived from accentColor in
     * applyThemeColors.
     */
    private int secondaryColor = 0xdfffffff;

    /**
     * serviceBound is set only by the connection callback. bindRequested is set before
     * bindService, so a second onStart, or playTrack, does not bind again while the first
     * connection is still pending; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * These flags decide which context-menu entries onCreateRowContextMenu adds and whether
     * onContextItemSelected acts on them; shareInActionBar decides in onCreateOptionsMenu whether
     * the share item is pinned to the toolbar or removed.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;

    /**
     * Flipped on each blinker tick so that the current-time text alternates between visible and
     * invisible.
     */
    private boolean blinkOn = false;

    /**
     * Handles interactions with the audio service.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Handles interactions with the playlist service.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Handles interactions with the ringtone service.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Obtained in onCreate; the three receivers are registered with it in onStart and unregistered
     * in onStop, so only broadcasts sent inside this app reach them.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Background task that syncs the cache states with the track list.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * Created on the thread that builds the activity, the main thread, so runnables posted from
     * lookup callbacks can touch dialogs and views.
     */
    private final Handler handler = new Handler();
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text passed to setTrackTitle. It is saved in the bundle, and several paths compare it
     * with the no_track string to decide whether a real title is showing.
     */
    private String statusText;
    /**
     * Each tick toggles the current-time view. The Blinker is started when the service reports
     * Paused for this playlist, and stopBlinking stops it and leaves the text visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {

        @Override
        public void run() {

            if (currentTimeView != null) {

                // Toggle the current time so that it blinks
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Rotation read from the default display in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Scroll offset of the track-info dialog's scroll view. onSaveInstanceState reads it from the
     * open dialog, onCreate restores it, and onPrepareDialog scrolls back to it once the dialog is
     * laid out.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * These six texts fill the sections of dialog 2 in onPrepareDialog; they come from
     * showTrackInfo or from the metadata listener, and are saved in the bundle so a recreated
     * activity can show the same dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is running under progress dialog 3. It is saved in the bundle, so a
     * recreated activity prepares dialog 3 again and restarts the lookup, and it is cleared when
     * the lookup ends or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running metadata or stream-stats task; it is cancelled when dialog 3 is cancelled or the
     * activity is destroyed.
     */
    MetadataTask metadataTask;
    /**
     * URL compared in isDifferentFromLastHtml: a live stream whose URI equals it skips the stats
     * download and opens the dialog with an empty result. It is volatile because it may be read
     * from other threads.
     */
    volatile String lastBadHtml;

    // Playlist UI
    protected RecyclerView recyclerView;
    /**
     * Kept as a field so that saveListState and restoreListScroll can read and set the first
     * visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * True when the track resources describe a playlist that the manager must expand; it decides
     * whether the playlist is loaded from and saved to the JSON file, and whether onRestart
     * reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. It is played once both the
     * playlist and the service are ready (in refreshList or onServiceConnected) and then reset to
     * -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When true and no autoPlayTrack is set, track 0 starts once the service and playlist are
     * ready; both consumers set it back to false.
     */
    private boolean refreshPending;
    /**
     * Set while a configuration change retains an instance, and cleared in onPause.
     */
    private boolean retainedInstance;

    /**
     * Toolbar refresh item; it stays null until the menu is created, or when the refresh action is
     * removed, and then the progress state is kept in progressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress should show as soon as the menu exists; it is saved across
     * recreation so the spinner survives a rotation during expansion.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is set for expandable playlists and saved in
     * the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible. The OK button and cancel clear it,
     * and onPrepareDialog only fills the dialog while it is set.
     */
    boolean showingTrackInfo;


    /**
     * The superclass calls this hook to inflate the activity layout; audio_main must provide the
     * views looked up later by id.
     */
    @Override
    protected void setContentView() {

            setContentView(R.layout.audio_main);
    }

    /**
     * Runs when the playback service binds. It keeps the service, refreshes the UI, and resumes
     * the blink if this playlist is paused. An empty service gets this playlist without autostart,
     * while a service already holding the same playlist gives its own instance to the activity and
     * the adapter, so both share one current index and state. A pending auto-play track, or track
     * 0 on refreshPending, then starts, and the indicators are redrawn from the stored modes.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; get() may yield null, so every later
            // use checks audioService.
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService != null && audioService.getState() == PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no tracks is given this playlist with autostart off, so binding
                // by itself never starts playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {

                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);

                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // The service's instance replaces the activity's, so current index,
                        // shuffle order and player state seen by the list are the ones the service
                        // is using.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);

                        TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }

                // The auto-play track wins over refreshPending, and both are cleared so a later
                // reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Called even when no playlist exists yet, so the indicators reflect the stored modes
            // as soon as the service connects.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Runs when the cache service binds. It sets the active cache file, schedules a merge of this
     * activity's own cache file, and then starts a PlaylistCacheTask to reconcile each track's
     * cache state; the task needs cacheService to be set, so it starts last.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");

            cacheService.scheduleMerge("Audio305372_cache.dat");
            // The task reads everything through its activity field, so that field must be set
            // before execute.
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Audio305372.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheController = null;
        }
    };

    /**
     * Updates the seek bar and current time once a second while playing.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            // Stops the loop when the service or seek bar is gone, for example after onStop clears
            // seekBar.
            if (audioService == null || seekBar == null) {
                return;
            }
            int position = audioService.getCurrentPosition();

            // A position of -1 means the player has none; the seek bar is still given the value
            // and the text falls back to "0:00".
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            // The runnable reschedules itself every 1000 ms only while playing, so pausing or
            // stopping ends the loop; updatePlaybackUi starts it again.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    private AudioCacheController cacheController;

    /**
     * Builds the "listening to" text. Title "Song" with album "A", artist "B" and year "Y" gives
     * "Song (A, B, Y)"; with artist and year only it gives "Song (B, Y)". Remote items also get
     * their URI appended. Without a title the URI alone is used, and a null item gives an empty
     * label inside the formatted string.
     */
    private String formatTrackLabel(AudioItem item) {
        String label = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Details are added only if at least one of album, artist and year is non-empty,
                // so a title without them stays unadorned.
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";

                    if (hasAlbum) {
                        details = details + album;

                        if (hasArtist) {
                            details = details + ", " + artist;
                        }

                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasArtist) {
                        details = details + artist;

                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }

                if (item.isRemote()) {
                    // Title is non-empty on this branch, so remote items always get a space before
                    // the URI, e.g. "Song (A) " followed by the URI.
                    label = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    label = title;
                }
            } else {
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    label = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * Ends in setTrackAsSound for the recorded track. With storage permission granted it acts at
     * once and maps request code 1, 2 or 3 to the ringtone, notification or alarm type. Otherwise
     * the same code is used as the permission request code, so onRequestPermissionsResult can tell
     * which sound type to set, taking the track from pendingTrackIndex. When a rationale is due, a
     * confirm dialog comes first, and declining it clears the pending values.
     */
    private void requestStoragePermissionThenSet(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);

                final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {

                            case Dialog.BUTTON_POSITIVE:
                                // pendingRequestCode still holds the requestCode recorded above
                                // when OK is pressed.
                                ActivityCompat.requestPermissions(Audio305372.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(message, onClickListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

        } else {
            // Any other request code falls through without action, but the pending values are
            // still cleared below.
            switch (requestCode) {
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Before API 23 (Android 6.0) there is no runtime check for writing system settings, so the
     * step is treated as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Only a telephony manager reporting PHONE_TYPE_NONE counts as having no phone; when no
     * TelephonyManager is returned, the ringtone option is still offered.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            return phoneType != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            return true;
        }
    }

    /**
     * Records the pending action, then asks the user to allow writing system settings. OK opens
     * the system's write-settings screen for this package under request code 50, and
     * onActivityResult checks the permission again and continues to the storage step. Cancel or
     * back clears the pending values.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);

        final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {

                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.lordezo.meriam"));
                        startActivityForResult(intent, 50);
                        break;

                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(message, onClickListener, onCancelListener);
    }

    /**
     * One listener serves both buttons and tells them apart by the button argument; dismissing
     * with back or outside the dialog goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * True whenever the service holds the same playlist, whatever the playback state, so callers
     * that need an actual playing state check it separately.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Whether external storage is mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Resolves the cache file name through the cache service; without a bound service, or with an
     * empty name, the file counts as missing.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getLocalPath(fileName)).exists();
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, then redraws the
     * indicator, stores the mode name under "PLAYLIST_MODE" and shows the optional toast.
     * Switching to SHUFFLE regenerates the shuffled order; the service copy is reshuffled only
     * when it is not equivalent to the activity's playlist, which was already reshuffled above.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            // Regenerate the list of current shuffled tracks
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null)
                ? audioService.getPlaylist()
                : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // Regenerate the list of current shuffled tracks if they
            // are not the same playlist
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.isEquivalent(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                String modeName = shuffleMode.name();
                prefsEditor.putString("PLAYLIST_MODE", modeName);

                // commit writes synchronously, so the next getShuffleMode call already sees the
                // new value.
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * loadSavedShuffleMode returns a mode whenever getPrefs returns preferences, defaulting to
     * SEQUENTIAL, so the playlist and service fallbacks are reached only when getPrefs yields
     * null.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private ShuffleMode loadSavedShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String defaultValue = ShuffleMode.SEQUENTIAL.name();
            String modeName = prefs.getString("PLAYLIST_MODE", defaultValue);
            // valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
            // constant.
            shuffleMode = ShuffleMode.valueOf(modeName);
        }
        return shuffleMode;
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with accentColor; SEQUENTIAL and any other
     * mode reset the shuffle icon and tint it with secondaryColor. Missing indicator views are
     * skipped, so the method is safe before the controls are inflated.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator == null) {
            return;
        }

        int color;

        switch (shuffleMode) {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = secondaryColor;
                break;

            case SHUFFLE:
                color = accentColor;
                break;

            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Same lookup order as getShuffleMode: the stored "REPEAT_MODE" name, which defaults to OFF,
     * then the playlist, then the service.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String defaultValue = Playlist.RepeatMode.OFF.name();
            String modeName = prefs.getString("REPEAT_MODE", defaultValue);
            // An unknown stored name makes valueOf throw IllegalArgumentException.
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        return repeatMode;
    }

    /**
     * The service gets the mode first so that playback already in progress follows it; then the
     * activity's playlist, the indicator and the stored preference are updated, and the optional
     * toast is shown.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                String modeName = repeatMode.name();
                prefsEditor.putString("REPEAT_MODE", modeName);

                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon in secondaryColor, ONE_TRACK shows the repeat-one icon, and
     * ALL_TRACKS shows the plain icon; both active modes end tinted with accentColor, since the
     * last setColorFilter replaces the earlier one.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator == null) {
            return;
        }

        int color;

        switch (repeatMode) {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = secondaryColor;
                break;

            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = accentColor;
                break;

            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                indicator.setColorFilter(color);
                color = accentColor;

                break;

            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Sets accentColor and secondaryColor, then tints the transport buttons, time texts, title and
     * indicators. An argument of -1 takes the accent from the toolbar theme's primary colour, and
     * when no toolbar theme attribute resolves, accentColor keeps its previous value.
     * secondaryColor equals the accent unless the toolbar theme derives another colour from it.
     * onCreate calls this with -1 and onToolbarSwatchReady with the swatch text colour.
     */
    private void applyThemeColors(int newColor) {

        // Allow the theme color to override the default activity colors
        if (newColor == -1) {

            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {

                newColor = ThemeUtils.getPrimaryColor(ThemeUtils.wrapContext(this, toolbarTheme));
                accentColor = newColor;
            }

        } else {
            accentColor = newColor;
        }
        // The secondary colour starts as the accent, so without a toolbar theme, active and
        // inactive indicators look the same.
        secondaryColor = accentColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapContext(this, toolbarTheme), accentColor);
        }

        ImageView view = findViewById(R.id.play);

        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.pause);

        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        view = findViewById(R.id.prev);

        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.next);

        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.indicator_shuffle);

        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.indicator_repeat);

        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Checks, in order, external storage, the playlist, the track index, that the track is not a
     * live stream, and that a ringtone is only set on a device with a phone; each failure shows a
     * long toast and returns. On success it hands the item, the playlist's audio folder and the
     * RingtoneManager type to SetRingtoneService, whose results come back as broadcasts to
     * SetRingtoneReceiver.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("InlinedApi")
    private void setTrackAsSound(int trackIndex, int type) {

        boolean canSetRingtone = isExternalStorageMounted();

        if (!canSetRingtone) {
            String typeName = getSoundTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        Playlist playlist = this.playlist;

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;

        if (playlist.isValidIndex(trackIndex)){
            item = playlist.getItem(trackIndex);
        }

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            String typeName = getSoundTypeName(type);
            String message = getString(R.string.unable_to_set_live_stream, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);

        intent.putExtra("com.lordezo.meriam.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.lordezo.meriam.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
        intent.putExtra("com.lordezo.meriam.SetRingtoneService.RINGTONE_TYPE", type);

        startService(intent);
    }

    /**
     * Only the three RingtoneManager types used by this activity have names; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int stringId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringId);
    }

    /**
     * Named preference file holding the shuffle and repeat modes; list scroll state is kept
     * separately through getPreferences, which is private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.lordezo.meriam.AudioActivity", MODE_PRIVATE);
    }

    /**
     * statusText is recorded even when the view is not found yet, so onSaveInstanceState still
     * saves the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        // The view is looked up lazily and cached; onStop and playTrack clear the cache, so the
        // next call looks it up again.
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {

        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {

        // A swatch colour of -1 leaves the controls background unchanged, while the text colour is
        // always passed on, where -1 means falling back to the toolbar theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchTextColor);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Pause shows only when isPlaying is true and the service holds this playlist; otherwise play
     * shows. When both views exist, exactly one of them is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isCurrentPlaylist = isPlaying && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {

            if (isCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {

            if (isCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Ends the pending track-info lookup.
     */
    void resetTrackInfoFields() {
        metadataTask = null;
        pendingItem = null;
    }

    /**
     * The details dialog shows the description from its top.
     */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * A null URL counts as not different, so a live stream without a URI opens the dialog with an
     * empty result.
     */
    private boolean isDifferentFromLastHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Clears the lookup state at once, then, on the main thread, closes progress dialog 3, fills
     * the info fields and shows dialog 2. A null result, or one that is the DownloadResult.empty()
     * instance, yields only the item title and no stream section; otherwise the song title and the
     * status, listener, peak, max and bitrate lines are added. Artist, album and year are blanked
     * because stream results carry none.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        metadataTask = null;
        pendingItem = null;

        if (handler != null ) {

            handler.post(new Runnable() {

                public void run() {
                    String shoutcastInfo;

                    removeDialog(3);

                    // Compares by reference with the shared empty result, as onPrepareDialog
                    // passes DownloadResult.empty() when it skips the download.
                    if (result == null || result == DownloadResult.empty()) {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";

                    } else {
                        // The platform line separator puts each stat on its own line, and two of
                        // them leave a blank line between the item title and the stream's song
                        // title.
                        String line = System.getProperty("line.separator");

                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + line + line + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 reads as offline and any other value as online.
                        int statusResId = (result.status != 0)
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline;

                        String status = getString(statusResId);
                        String listeners = getString(
                                R.string.metadata_current_listeners,
                                result.currentListeners,
                                result.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, result.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, result.maxListeners);
                        String bitRate = getString(R.string.metadata_bitrate, result.bitrate);

                        shoutcastInfo = status + line + listeners + line
                                + peakListeners + line + maxListeners + line + bitRate;
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new result always opens scrolled to the top, unlike a restored dialog.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Selects the position in the activity's playlist, then, only when the adapter has an item
     * there and the service exists, hands the playlist to the service with autostart off and sends
     * a play intent carrying the track index. startService keeps the service running apart from
     * the binding; if the activity is not bound yet it binds with the same intent, otherwise the
     * UI refreshes at once. Without a service only the selection changes.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null)
                ? adapter.getItem(position)
                : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.lordezo.meriam.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Looks the seek bar up again on each call, because onStop clears it. When the service holds
     * this playlist, the bar is enabled and, once prepared, given the duration, position, times
     * and, only if no real title is shown, the now-playing text; the progress loop is restarted
     * while playing, and a seek listener is installed. Otherwise the controls are reset to the "no
     * track" state, blinking stops and the list is redrawn.
     */
    void updatePlaybackUi() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        if (audioService != null && isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(true);

            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());

                // An existing title is kept unless it is missing or still the no_track
                // placeholder, so an error message or a restored title is not overwritten.
                if (trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                String positionText;

                if (position != -1) {
                    seekBar.setProgress(position);
                    positionText = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    positionText = "0:00";
                }
                setCurrentTimeText(positionText);

                int duration = audioService.getDuration();
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {

                    // Only drags by the user seek; setProgress calls from the progress loop and
                    // broadcasts also fire this callback and must not seek. Outside this playlist
                    // only the time text follows the drag.
                    if (fromUser && audioService != null) {

                        if (isCurrentPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Creates the adapter on first use and afterwards swaps the playlist into it, then restores
     * the saved scroll. With a playlist and a service, a pending auto-play track, or track 0 on
     * refreshPending, starts only if the service is stopped or paused on another playlist, so
     * playback already in progress on this list is not restarted. autoPlayTrack and refreshPending
     * are cleared once considered, whether or not anything played.
     */
    private void refreshList() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {

            recyclerView.setAdapter(
                    new TrackAdapter(this, this, this, playlist, R.layout.audio_list_row_audio305372)
            );
        } else {
            TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            Playlist servicePlaylist = audioService.getPlaylist();

            boolean isCurrentPlaylist = playlist.isSamePlaylist(servicePlaylist);

            if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (refreshPending) {
            Playlist servicePlaylist = audioService.getPlaylist();

            boolean isCurrentPlaylist = playlist.isSamePlaylist(servicePlaylist);

            if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                playTrack(0);
            }
        } else {
            return;
        }
        refreshPending = false;
    }

    @Override
    public void onRowClick(int position) {

        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row no longer bound, are
        // ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        String eventName = getEventName();
        String activity = getActivityTitleForAnalytics();

    }

    /**
     * Each entry's group id chooses the action in onContextItemSelected, and its item id carries
     * the track position. The track-info entry is added only for a non-null item, and the ringtone
     * entry also needs a phone; invalid positions get no entries.
     */
    @Override
    public void onCreateRowContextMenu(ContextMenu menu, int position) {

        if (playlist == null) {
            return;
        }

        if (playlist.isValidIndex(position)) {

            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }

        }
    }

    /**
     * The group id selects the action and the item id is the track position, as added in
     * onCreateRowContextMenu. An item id of -1 carries no track and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // An item id of -1 carries no track position, so it is left to the superclass.
        int itemId = menuItem.getItemId();

        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();

        // pendingItem must be set before showDialog(3), because onPrepareDialog reads it to start
        // the lookup; the group returns true even without a playlist.
        if (groupId == 6) {

            if (playlist != null) {
                AudioItem item = playlist.getItem(itemId);

                if (item != null) {
                    pendingItem = item;
                    showDialog(3);
                }
            }
            return true;
        }

        // Groups 1 to 3 first check permission to write settings, then storage permission; both
        // steps may finish later through dialogs and callbacks.
        switch (groupId) {

            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;

            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);

                        if (item != null) {
                            String label = formatTrackLabel(item);
                            // An empty label falls back to the listening_to text with the app
                            // name.
                            String textToShare = (label.length() == 0)
                                    ? getString(R.string.listening_to, AppInfo.getAppName(this, appAccentColor))
                                    : label;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Builds a play intent for this track, with player type 0, playlist id, manager
            // prefix, optional title and a PendingIntent that reloads the playlist file, so the
            // service can rebuild the playlist when the intent fires later. The play intent is
            // wrapped in a PendingIntent and given to the download request, either through the
            // bound cache service or through a DOWNLOAD intent with autoplay extras.
            case 11:
                // Download the track and play it once cached
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);

                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // A fresh request code for each PendingIntent stops Android from handing
                        // back an earlier one with its old extras, since intents that differ only
                        // in extras count as equal.
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.lordezo.meriam.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.lordezo.meriam.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.lordezo.meriam.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.lordezo.meriam.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.lordezo.meriam.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio305372_PlaylistManager.getPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.lordezo.meriam.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio305372_PlaylistManager.createLoadIntent(this,
                                "Audio305372_playlist.json");
                        playIntent.putExtra("com.lordezo.meriam.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (playPendingIntent != null) {

                            if (cacheService != null) {
                                cacheService.requestDownload(item.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.lordezo.meriam.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.lordezo.meriam.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.lordezo.meriam.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.lordezo.meriam.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            String eventName = getEventName();
                            String activityTitle = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Queues the download without autoplay, directly through the bound cache service or
            // through a DOWNLOAD intent that starts it; live streams and items that cannot be
            // downloaded are skipped.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);

                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {

                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.lordezo.meriam.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.lordezo.meriam.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.lordezo.meriam.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.enqueueDownload(item.uri);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(itemId);

                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(itemId);
                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
                break;

            // Pausing, and stopping below, act only when the item is the service's current track
            // in this same playlist; any other row is ignored.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // For the current track, the player seeks to 0 and the cached progress is reset; for
            // any other track only the cached progress is reset, which needs the cache service.
            // The list is redrawn only when something changed.
            case 18:
                // Rewind the track to the beginning
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached download, directly when the cache service is bound, otherwise by
            // starting it with a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);

                    if (item != null) {

                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.lordezo.meriam.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.lordezo.meriam.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteDownload(item.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Audio305372_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Passes the string "material" to ParentChecker.isReachable.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen. Its result code is ignored and the permission
     * is checked again: if granted and an action is pending, it moves on to the storage step;
     * otherwise the pending action is dropped. Every result still reaches the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 50) {

            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play, pause and stop go to the service as intents. Previous and next go to the service when
     * it holds this playlist; otherwise they only move the local selection and redraw the list
     * without playing. The shuffle indicator toggles between the two modes, and the repeat
     * indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }
        int id = view.getId();

        if (id == R.id.play) {

            if (audioService != null) {
                // Play hands over the playlist and starts at its current index, or 0 without a
                // playlist, with player type 0; autostart is not changed here.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                int position = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.lordezo.meriam.extra.TRACK_INDEX", position);
                intent.putExtra("com.lordezo.meriam.extra.PLAYER_TYPE", 0);
                startService(intent);

                String eventName = getEventName();
                String activity = getActivityTitleForAnalytics();

            }

        } else if (id == R.id.pause) {

            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);

            }

        } else if (id == R.id.stop) {

            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.prev) {

            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {

            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {

            final ShuffleMode shuffleMode = getShuffleMode();

            if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                String message = getString(R.string.audio_shuffle_is_on);

                setShuffleMode(ShuffleMode.SHUFFLE, message);
            } else {
                String message = getString(R.string.audio_shuffle_is_off);

                setShuffleMode(ShuffleMode.SEQUENTIAL, message);
            }

        } else if (id == R.id.indicator_repeat) {

            final Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode)
            {
                case OFF:
                    String message = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                    break;

                case ONE_TRACK:
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                    break;

                case ALL_TRACKS:
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, message);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * A single Toast is reused, so quick successive messages replace the shown text instead of
     * queueing.
     */
    private void showToast(String text) {

        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Save instance variables to a bundle so they can be used again when the
     * activity is re-created.
     *
     * @param savedInstanceState Bundle to use for saving state
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Saving the pending item makes the recreated activity restart the lookup when dialog 3 is
        // prepared again.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // The key "LastBad7Html" must match the one read back in onCreate.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is saved only while the info dialog is showing; otherwise the key is
        // absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /*
    * Restore instance variables that were saved to a bundle so they can be used
    * again when the activity is re-created.
    *
    * @param savedInstanceState Bundle where the state was saved
    */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // State is read back in onCreate, so this override only calls the superclass.
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * This class is used to handle interactions with the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.lordezo.meriam.broadcast.STATE_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.lordezo.meriam.extra.STATE");
                intent.getIntExtra("com.lordezo.meriam.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or is not a PlaybackState name.
                PlaybackState playerState = PlaybackState.valueOf(status);

                switch (playerState) {
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }

                        // Preparing already shows the pause button, so a second tap during
                        // buffering pauses instead of replaying.
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;

                    case Playing:

                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Stopped:

                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // Stopping clears the title only when a real title is showing; a missing
                        // text or the no_track placeholder is left as it is.
                        if (statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                            break;
                        }
                        setTrackTitle("");
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lordezo.meriam.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    int position = intent.getIntExtra("com.lordezo.meriam.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.lordezo.meriam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.lordezo.meriam.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track placeholder. While stopped, a real title already
                // on screen is replaced with an empty string, matching the Stopped branch above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    PlaybackState state = audioService.getState();

                    if (state == PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.lordezo.meriam.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.lordezo.meriam.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.lordezo.meriam.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * This class is used to handle interactions with the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Hands the new playlist to the audio service, keeping the track that the
     * service is currently on selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {

        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {
            Playlist.prepareSync();

            // Here the caller has already assigned the new playlist to the field, so this compares
            // the service's playlist with the new one. A service playlist that already matches
            // keeps its index. One that is a different playlist is left alone, and one that is the
            // same playlist in another form has its current track found in the new list.
            if (!servicePlaylist.matches(playlist)) {

                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                int trackIndex = servicePlaylist.getCurrentIndex();

                // The service's own index is kept only if it still points at the service's current
                // item; otherwise the item is searched for in the new list, first as an item and
                // then by URI. For example, a track at index 3 that now sits at index 5 after
                // expansion resolves to 5.
                if (trackIndex == -1
                        || !AudioItem.areSameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                    AudioItem serviceTrack = audioService.getCurrentItem();

                    if (serviceTrack != null) {
                        trackIndex = newPlaylist.indexOf(serviceTrack);

                        if (trackIndex == -1) {
                            trackIndex = newPlaylist.indexOfUri(serviceTrack.uri);
                        }
                    } else {
                        trackIndex = -1;
                    }
                }

                // An index of -1 or out of range leaves the new playlist's own current index
                // unchanged.
                if (newPlaylist.isValidIndex(trackIndex)) {
                    newPlaylist.setCurrentIndex(trackIndex);
                }
            }
            // The service's playback state is copied to the new playlist before the service
            // receives it.
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * Replaces the activity's playlist whenever the manager reports a loaded or expanded one.
     * Shuffle and repeat modes come from preferences, the playlist is synced with the service, the
     * list and indicators are redrawn, and the playlist goes back to the service if it was playing
     * this playlist. NOT_LOADED falls back to expanding from resources, and an ERROR_EXPANDING
     * status hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lordezo.meriam.Audio305372.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it tells whether the service
                // held the old playlist, or held none at all.
                boolean isCurrentPlaylist = false;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    isCurrentPlaylist = (servicePlaylist == null
                            || servicePlaylist.isSamePlaylist(playlist));
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist tempPlaylist = Audio305372_PlaylistManager.getCurrentPlaylist();

                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded playlist is written back through savePlaylist; the expanded branch
                    // below skips this because expandPlaylist asks the manager to save after
                    // expanding.
                    savePlaylist();

                    if (isCurrentPlaylist) {
                        // isCurrentPlaylist can only be true when audioService was non-null, so
                        // this dereference is reached with a service.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService != null && audioService.getState() == PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.lordezo.meriam.Audio305372.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();

            } else if ("com.lordezo.meriam.Audio305372.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist = false;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    isCurrentPlaylist = (servicePlaylist == null
                            || servicePlaylist.isSamePlaylist(playlist));
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist tempPlaylist = Audio305372_PlaylistManager.getCurrentPlaylist();

                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshProgress();

            } else if ("com.lordezo.meriam.Audio305372.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do when the playlist is saved
            } else if ("com.lordezo.meriam.Audio305372.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.lordezo.meriam.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // valueOf throws if the status extra is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * This class is used to handle interactions with the ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lordezo.meriam.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.lordezo.meriam.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Needs both the blinker and the time view; the view is made visible afterwards so a stop in
     * mid-blink does not leave the time hidden.
     */
    private void stopBlinking() {
        if (blinker == null || currentTimeView == null) {
            return;
        }
        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {

        super.onPause();
        // List scroll and player state are saved here because the activity may be destroyed after
        // onPause without further callbacks.
        saveListState();
        retainedInstance = false;
    }

    private void restoreListScroll() {
        // getPreferences uses a file private to this activity, separate from the mode preferences
        // in getPrefs; with no saved value the list scrolls to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListState() {

        if (layoutManager == null) {
            return;
        }
        // The first fully visible row is saved; when no row is fully visible the result is
        // NO_POSITION and 0 is stored instead.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putInt("listIndex", index);

                if (playlist != null) {
                    prefsEditor.putString("playerState", playlist.playerState.name());

                    prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                prefsEditor.commit();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that an instance is being retained across a configuration change; onPause clears
        // it again.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are reread: an EXPANDED status expands again and a SAVED
        // status reloads the file if it is no older than one day. Other statuses leave the current
        // playlist in place.
        if (playlistExpandable) {

            AdManager.onRestart();
            PlaylistStatus status = Audio305372_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onDestroy() {

        // The lookup is cancelled so its listener does not touch dialogs of a destroyed activity;
        // the service binding itself was released in onStop.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Codes 1 to 3 are the request codes passed by requestStoragePermissionThenSet, and only
        // the first grant result counts. Other codes go to the superclass, and the pending values
        // are cleared in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Inflates the controls bar, wires the buttons, sets up the list and restores saved state. The
     * playlist is then started: if the manager is not already loading, an expandable playlist is
     * loaded from its file and a fixed one is built from resource arrays and shown at once. If the
     * manager is loading, the playlist arrives later by broadcast, and a running expansion shows
     * the spinner. Audio volume keys, the ad and theme colours are set up last.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio305372_activity_title);

        ViewStub viewStub = findViewById(R.id.music_controls);

        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();

            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setOnClickListener(this);
        }
        boolean restoringLookup = false;

        recyclerView = findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appAccentColor == -1) {
            appAccentColor = AppInfo.getAccentColor(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                // restoringLookup forces a maxAge of 0 when the playlist file is loaded below.
                restoringLookup = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // A restored title is shown at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // A recreated screen has already started its auto-play track.
        Intent intent = getIntent();

        // A saved state means the auto-play request was already handled, so only a fresh launch
        // reads "AutoPlayTrack".
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Every creation starts with no refresh pending; onServiceConnected and refreshList only
        // act on it once set.
        refreshPending = false;
        boolean isLoading = Audio305372_PlaylistManager.isLoading(this);

        if (!isLoading) {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio305372_track_types, R.array.Audio305372_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // 0 when restoring track info or a pending lookup; otherwise one day.
                long maxAge = (showingTrackInfo || restoringLookup)
                        ? 0L
                        : DateUtils.DAY_IN_MILLIS;

                loadPlaylistFromFile(maxAge);
            } else {
                // A playlist that is not expandable is built synchronously from the track resource
                // arrays with the stored modes and put in the list at once; the manager is not
                // involved.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.path = "Audio305372/playlist_1";

                PlaylistExpander trackExpander = expander.fromResources(
                        this,
                        R.array.Audio305372_track_files, R.array.Audio305372_track_titles,
                        R.array.Audio305372_track_descriptions, R.array.Audio305372_track_types);

                trackExpander.expandMode = ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.className = getClass().getName();
                playlist = trackExpander.build();
                refreshList();
            }

        } else {
            // After recreation the expandable flag comes from the bundle, so it is computed again
            // only on a fresh launch.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio305372_track_types, R.array.Audio305372_track_files);

                needRefreshAction = playlistExpandable;
            }

            if (Audio305372_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);

        AdManager.loadAd(this, contentAdLayout);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 takes the accent from the toolbar theme until a toolbar swatch arrives.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad again into the same layout as in onCreate.
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * The manager reads the skeleton playlist set below, built from the expander with the stored
     * modes, so setCurrentPlaylist must run before startService. The intent carries the four
     * resource array ids, the JSON file name and a request to save after expanding.
     * PLAYLIST_EXPANDED or ERROR broadcasts later replace the playlist or stop the spinner.
     */
    private void expandPlaylist() {

        Context appContext = this.getApplicationContext();

        Intent intent = new Intent(
                "com.lordezo.meriam.Audio305372.PlaylistManager.action.EXPAND",
                null, appContext, Audio305372_PlaylistManager.class);

        PlaylistExpander expander = new PlaylistExpander(this);
        expander.path = "Audio305372/playlist_1";

        expander.expandMode = ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio305372_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.lordezo.meriam.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305372_track_files);
        intent.putExtra("com.lordezo.meriam.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305372_track_titles);
        intent.putExtra("com.lordezo.meriam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305372_track_descriptions);
        intent.putExtra("com.lordezo.meriam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305372_track_types);

        intent.putExtra("com.lordezo.meriam.PlaylistManager.extra.FILENAME", "Audio305372_playlist.json");
        intent.putExtra("com.lordezo.meriam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshProgress();
    }

    /**
     * The manager reads the playlist from setCurrentPlaylist, so that call must come before the
     * service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.lordezo.meriam.Audio305372.PlaylistManager.action.SAVE",
                null,
                this,
                Audio305372_PlaylistManager.class);

        intent.putExtra(
                "com.lordezo.meriam.PlaylistManager.extra.FILENAME",
                "Audio305372_playlist.json");

        Audio305372_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to read the JSON playlist, passing maxAge in milliseconds; DAY_IN_MILLIS is
     * 86,400,000. The receiver handles the outcomes: PLAYLIST_LOADED replaces the playlist and
     * PLAYLIST_NOT_LOADED falls back to expandPlaylist.
     */
    private void loadPlaylistFromFile(long maxAge) {
        Intent intent = new Intent(
                "com.lordezo.meriam.Audio305372.PlaylistManager.action.LOAD",
                null,
                this,
                Audio305372_PlaylistManager.class);

        intent.putExtra(
                "com.lordezo.meriam.PlaylistManager.extra.FILENAME",
                "Audio305372_playlist.json");

        intent.putExtra(
                "com.lordezo.meriam.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read from podcast preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if needed; bindRequested blocks a second bind while
        // the first is still connecting.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(
                    "com.lordezo.meriam.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lordezo.meriam.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent("com.lordezo.meriam.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // nulls the field, so repeated start and stop cycles never register twice.
        if (audioServiceReceiver == null) {

            IntentFilter filter = new IntentFilter("com.lordezo.meriam.broadcast.STATE_CHANGED");
            filter.addAction("com.lordezo.meriam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lordezo.meriam.broadcast.POSITION_CHANGED");
            filter.addAction("com.lordezo.meriam.broadcast.TRACK_CHANGED");
            filter.addAction("com.lordezo.meriam.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {

            IntentFilter filter = new IntentFilter("com.lordezo.meriam.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lordezo.meriam.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {

            IntentFilter filter = new IntentFilter("com.lordezo.meriam.Audio305372.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lordezo.meriam.Audio305372.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lordezo.meriam.Audio305372.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lordezo.meriam.Audio305372.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lordezo.meriam.Audio305372.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before the connection callback, so it may show the reset state until
        // onServiceConnected refreshes the UI again.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {

        super.onStop();

        // The playlist is saved on each stop unless the manager is already saving, which happens
        // after an expansion that was asked to save.
        if (playlistExpandable && !Audio305372_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancelling the task makes its loop stop early and onPostExecute skip the list refresh.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A requested bind is undone, connected or not. Unbinding resets both flags so the next
        // onStart binds again.
        if (bindRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so the next lookups find views of the current layout.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Managed dialogs are created once and reused by showDialog until removeDialog, and
     * onPrepareDialog runs before each showing. Id 2 is the track-info dialog, whose OK button and
     * cancel clear showingTrackInfo so a rotation does not reopen it. Id 3 is an indeterminate
     * progress dialog whose cancel stops a running lookup and removes the dialog so it is rebuilt
     * next time.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {

            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {

                        // Cancelling does nothing if no lookup task exists, for example when the
                        // asset could not be opened.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 is refilled from the saved info fields on each showing, with each section's
        // heading, divider and text hidden when its value is empty. Dialog 3 starts the lookup
        // here, so a recreated activity that restores dialog 3 with a saved pendingItem starts it
        // again.
        super.onPrepareDialog(id, dialog);

        switch (id) {

            case 2:

                if (showingTrackInfo && trackInfoView != null) {
                    String title = trackInfoTitle;

                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(title);

                    }

                    View view = trackInfoView.findViewById(R.id.artist_heading);
                    View viewLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }

                        if (viewLine != null) {
                            viewLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {

                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }

                        if (viewLine != null) {
                            viewLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.album_heading);
                    viewLine = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }

                        if (viewLine != null) {
                            viewLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {

                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }

                        if (viewLine != null) {
                            viewLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.year_heading);
                    viewLine = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {

                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }

                        if (viewLine != null) {
                            viewLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {

                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }

                        if (viewLine != null) {
                            viewLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    viewLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }

                        if (viewLine != null) {
                            viewLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {

                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }

                        if (viewLine != null) {
                            viewLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.description_heading);
                    viewLine = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }

                        if (viewLine != null) {
                            viewLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                final ScrollView scrollView2 = scrollView;
                                // The scroll is posted so it runs after the dialog's layout;
                                // scrolling earlier would have no content height to scroll in.
                                scrollView.post(new Runnable() {

                                    public void run() {
                                        scrollView2.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {

                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }

                        if (viewLine != null) {
                            viewLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:

                if (pendingItem != null) {
                    final AudioItem internalItem = pendingItem;

                    // Live streams download stream stats unless their URI equals lastBadHtml, in
                    // which case the dialog opens at once with an empty result.
                    if (internalItem.type.isLiveStream()) {

                        if (isDifferentFromLastHtml(internalItem.uri)) {
                            pendingItem = internalItem;

                            metadataTask = new Downloader(new Audio305372StreamStatsListener(this, internalItem));
                            metadataTask.execute(new String[] {internalItem.uri});

                        } else {
                            showTrackInfo(internalItem, DownloadResult.empty());
                        }

                    } else {

                        pendingItem = internalItem;

                        // The listener fills the info fields from the metadata or, when none is
                        // found, from the item title with every other field blank, then swaps the
                        // progress dialog for the info dialog and ends the lookup.
                        MediaMetadataListener listener = new MediaMetadataListener() {

                            @Override
                            public void onMetadataReceived(AudioItem result) {

                                if (result != null) {
                                    trackInfoTitle = result.title;
                                    trackInfoAlbum = result.album;
                                    trackInfoArtist = result.artist;
                                    trackInfoYear = result.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = result.description;

                                } else {
                                    trackInfoTitle = internalItem.title;
                                    trackInfoAlbum = "";
                                    trackInfoArtist = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = "";
                                }
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;

                                metadataTask = null;
                                removeDialog(3);
                                showDialog(2);
                                pendingItem = null;
                            }
                        };

                        // Asset tracks are read through a file descriptor under the playlist's
                        // audio folder, e.g. folder "music" and URI "a.mp3" open "music/a.mp3";
                        // with no folder the URI is used as is. Other tracks go to
                        // StreamMetadataTask by URI.
                        if (internalItem.isAsset()) {
                            metadataTask = new AssetMetadataTask(listener);
                            try {
                                // A recreated screen prepares this dialog again before its
                                // playlist has loaded: without the folder the track counts as one
                                // that cannot be opened.
                                if (playlist == null) {
                                    throw new IOException("No playlist for " + internalItem.uri);
                                }
                                String audioFolder = playlist.audioFolder;
                                String fileName = internalItem.uri;

                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    fileName = audioFolder + "/" + fileName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                ((AssetMetadataTask)metadataTask).execute(afd);

                            } catch (IOException e) {
                                // When the asset cannot be opened, the pending lookup is dropped.
                                // Once this prepare call has returned, the progress dialog is
                                // removed and a toast names the item's title and URI.
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                final AudioItem messageItem = internalItem;

                                // Removing the dialog is posted because this runs inside the
                                // dialog's own prepare call.
                                if (handler != null) {

                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                            // Show message about not getting metadata
                                            CharSequence message = TextUtils.concat(messageItem.title, " ", messageItem.uri);
                                            Toast.makeText(Audio305372.this, message, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            metadataTask = new StreamMetadataTask(listener);
                            metadataTask.execute(new String[] {internalItem.uri});
                        }
                    }
                } else {

                    // Without a pending item, for example after a cancelled lookup, the restored
                    // progress dialog is removed once preparation returns.
                    if (handler != null) {

                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Swaps the refresh item's action view for a spinner when the item exists; before the menu is
     * created, progressWhenReady is set instead and onCreateOptionsMenu shows the spinner then.
     */
    private void showRefreshProgress() {
        boolean startAfterActionCreated = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startAfterActionCreated = false;
        }
        progressWhenReady = startAfterActionCreated;
    }

    private void hideRefreshProgress() {

        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        // Cleared even without a menu item, so a later menu creation does not bring back a stale
        // spinner.
        progressWhenReady = false;
    }

    /*
    * Initialize the contents of the Activity's options menu from XML.
    *
    * @param menu Menu to be initialized
    */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When the share item exists it is pinned to the toolbar with the share icon; otherwise
        // the share item is removed from the menu.
        if (shareInActionBar) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and its reference is saved so
        // the spinner can replace it while the manager works.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored modes each time the menu opens; a
        // repeat mode not listed falls into OFF through the default case.
        ShuffleMode shuffleMode;
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu;

        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                shuffleMode = getShuffleMode();

                int resId = (shuffleMode == ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;

                MenuItem subItem = subMenu.findItem(resId);

                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resId;

                switch (repeatMode) {
                    default:
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem subItem = subMenu.findItem(resId);

                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /*
    * Handle item selection in the options menu.
    *
    * @param menuItem Menu item that was selected
    *
    * @return Return false to allow normal menu processing to proceed.  Return
    *          true to consume it here.
    */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean consumed = false;
        final int id = menuItem.getItemId();

        switch (id)
        {
            // The scroll position is saved before expanding so the list returns to it when the
            // expanded playlist arrives.
            case R.id.refresh:

                saveListState();

                expandPlaylist();
                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
                consumed = true;
                break;

            // The shuffle entries leave consumed false, so the superclass also sees them; the
            // repeat entries are consumed only when a playlist exists.
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_single:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_all:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_off:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;

            case R.id.stop:

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;

            // This entry always shows the no-current-track toast.
            case R.id.goto_current_track:
                consumed = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                break;

            case R.id.share:

                String textToShare = "";

                // Sharing prefers the service's active track: the title, if it is a real one, and
                // the URI for remote items. Without an active service track, the playlist's
                // selection is used, and otherwise the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        textToShare = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null
                        && currentItem.isRemote()) {

                        if (textToShare.length() > 0) {
                            textToShare = textToShare + " ";
                        }
                        textToShare = textToShare + currentItem.uri;
                    }
                } else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {

                    String label = formatTrackLabel(playlist.getCurrentItem());
                    textToShare = label;
                }

                // Both paths can leave the text empty, for example a prepared service with only
                // the placeholder title and a local item, so the app-name text fills in.
                if (textToShare.length() == 0) {
                    textToShare = getString(R.string.listening_to, AppInfo.getAppName(this, appAccentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                startActivity(shareIntent);
                consumed = true;
                break;
        }

        // Anything not consumed here goes to the superclass.
        return consumed || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Syncs the cache state of every track with the storage and the player.
     */
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; every step reads the playlist and services
         * through it.
         */
        Audio305372 activity;

        /**
         * With a playback service it checks, for each track tracked by the cache, that a complete
         * file still exists, marks a finished download complete or resets it to NONE, queues
         * QUEUED tracks again when downloads are allowed, and turns PLAYING or STREAMING into
         * STOPPED for tracks that are not current. The current track then gets STREAMING, PLAYING
         * or PAUSED. Without a service only the file checks run. It returns whether any state
         * changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if (playlist != null && activity.cacheService != null) {
                // storageAvailable is taken from NetworkUtils.isConnected and gates each
                // file-presence check below.
                boolean storageAvailable = NetworkUtils.isConnected();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Outside the current playlist the empty item is the comparison target, so
                    // isCurrentTrack is expected to be false for every row.
                    AudioItem currentItem = isCurrentPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.playlist.size();

                    // The loop checks cancellation on each track so onStop can end it early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);

                        if (track == null) {
                            continue;
                        }
                        String uri = track.uri;
                        boolean isCurrentTrack = track.isSameTrack(currentItem);

                        if (activity.cacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                            if (cacheItem.complete) {

                                if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.localFileName))) {
                                    activity.cacheService.setComplete(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {

                                if (storageAvailable && activity.isCachedFilePresent(cacheItem.localFileName)) {
                                    activity.cacheService.setComplete(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheItemStatus.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheItemStatus status = cacheItem.status;

                            if (downloadAllowed && status == CacheItem.CacheItemStatus.QUEUED) {

                                if (track.isDownloadable() && !track.type.isLiveStream()) {
                                    activity.cacheService.enqueueDownload(track.uri);
                                }
                            } else if ((status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING)
                                    && (!isCurrentPlaylist || !isCurrentTrack)) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                                changed = true;
                            }
                        }

                        if (isCurrentPlaylist && isCurrentTrack) {
                            AudioCacheService service;
                            CacheItem.CacheItemStatus newStatus;

                            if (activity.audioService.isPlaying()) {

                                if (activity.audioService.isStreaming()) {
                                    service = activity.cacheService;
                                    newStatus = CacheItem.CacheItemStatus.STREAMING;
                                } else {
                                    service = activity.cacheService;
                                    newStatus = CacheItem.CacheItemStatus.PLAYING;
                                }
                            } else {

                                // A current track that is neither playing nor paused keeps its
                                // cached status and does not mark the list as changed.
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                service = activity.cacheService;
                                newStatus = CacheItem.CacheItemStatus.PAUSED;
                            }
                            service.setStatus(uri, newStatus);
                            changed = true;
                        }
                    }
                } else {
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);

                        if (track == null) {
                            continue;
                        }
                        String uri = track.uri;

                        if (activity.cacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                            if (cacheItem.complete) {

                                if (storageAvailable && activity.isCachedFilePresent(cacheItem.localFileName)) {
                                    continue;
                                }
                                activity.cacheService.setComplete(uri, false);
                            } else {

                                if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                                    continue;
                                }

                                if (storageAvailable && activity.isCachedFilePresent(cacheItem.localFileName)) {
                                    activity.cacheService.setComplete(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheItemStatus.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The boolean returned from doInBackground arrives boxed as a Boolean.
            Boolean changed = (Boolean) result;

            // Runs on the main thread, so the adapter may be notified here; a cancelled task or an
            // unchanged state leaves the list alone.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
