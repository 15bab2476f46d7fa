/*
 * Shows one playlist of audio tracks as a list with play, pause, seek, shuffle and repeat
 * controls, playing through a bound AudioService and tracking downloads through a bound
 * AudioCacheService. The playlist is either built directly from resource arrays in onCreate or
 * loaded and expanded by Audio305374_PlaylistManager, which takes and returns it through
 * setCurrentPlaylist and getCurrentPlaylist and reports back with local broadcasts to
 * PlaylistManagerReceiver. onStart binds both services and registers the receivers, and onStop
 * undoes all of it, so service updates reach the controls only while the screen is started.
 * Shuffle and repeat modes are stored in shared preferences and applied to both the screen's
 * playlist and the service's. A row context menu sets a track as ringtone, notification or alarm
 * sound after write-settings and storage permission steps, shares it, or opens a track info dialog
 * that background metadata tasks fill.
 */
package com.lordezo.meriam;

import android.Manifest;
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
import android.graphics.drawable.Drawable;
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

import java.io.File;
import java.io.IOException;

public class Audio305374 extends AndromoActivity implements View.OnClickListener, TrackAdapter.OnTrackClickListener, TrackAdapter.OnTrackMenuListener{

    private static boolean initialized = true;
    /**
     * -1 marks the accent color as not yet resolved; onCreate fills it from AppInfo.getAccentColor
     * only in that case, and both share paths pass it to AppInfo.getAppName when they build the
     * fallback share text.
     */
    int accentColor = -1;

    /**
     * Holds the last text given to setTrackTitle, even when the title view is missing.
     * updatePlayerUi only takes the service's now-playing text while this is null or equals the
     * no_track string, so an error message or a cleared title stays put; it is saved under
     * "StatusText" and put back on the view in onCreate.
     */
    private String statusText;
    /**
     * The REQUEST_* code of a ringtone action that is waiting on a confirmation dialog, the system
     * settings screen or a permission result, or -1 when nothing waits. onActivityResult reads it
     * to resume the action after the write-settings screen returns.
     */
    private int pendingRequestCode = -1;
    /**
     * The playlist index of the track picked in the context menu; setRingtoneWithPermission
     * stores its index argument here. -1 means nothing is pending.
     * It is always set and cleared together with pendingRequestCode.
     */
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast and created on first use; each message replaces its text and
     * shows it again instead of building a new Toast for every shuffle or repeat toggle.
     */
    private Toast toast = null;
    /**
     * Tint for the playback buttons, the title and time labels, and the shuffle and repeat
     * indicators in their active state. applyToolbarColors overwrites this starting value with the
     * vibrant swatch or the toolbar theme's primary color when either is available.
     */
    private int primaryColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators in their inactive state; derived from the toolbar
     * theme and primaryColor, or equal to primaryColor when no toolbar theme resolves.
     */
    private int secondaryColor = 0xdfffffff;
    /**
     * Background of the music controls bar, taken from the material swatch in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * Set whenever bindService is called for AudioService and cleared only in onStop. Because it
     * is set before the connection arrives, onStart does not issue a second bind while the first
     * is pending, and onStop unbinds exactly when a bind was issued.
     */
    private boolean serviceBinding = false;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop; playTrack uses
     * it to choose between binding the service and refreshing the controls.
     */
    private boolean serviceBound;
    /**
     * True once the cache service connection arrives; cleared on disconnect and in onStop, where
     * it decides whether the cache connection is unbound.
     */
    private boolean cacheServiceBound = false;
    /**
     * These four flags gate the row context menu entries, and onContextItemSelected checks the
     * same flag again before acting, so turning one off both hides the entry and ignores a
     * selection of it.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides whether the options menu keeps the share item, pinned as an always-shown action, or
     * removes it.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Created when the activity is constructed, so its posts run on the main thread; metadata
     * callbacks post through it before touching dialogs or the track info fields.
     */
    private final Handler handler = new Handler();

    /**
     * Obtained in onCreate; onStart and onStop register and unregister every receiver on it, so
     * broadcasts reach this screen only while it is started.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Taken from the LocalBinder when the connection arrives; null before that and after
     * onDestroy, which is why nearly every control path checks it first.
     */
    private AudioService audioService;
    /**
     * Set from the cache connection; the download, cancel, delete and restart actions call it
     * directly when present and otherwise fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. Whichever of
     * refreshList and onServiceConnected first sees both a playlist and a service consumes it and
     * resets it to -1, so the track starts once.
     */
    private int autoPlayIndex = -1;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.ParentChecker parentNavHelper = new ParentChecker();

    /**
     * Looked up in onCreate and then used without null checks by updatePlayerUi, playTrack and the
     * receivers, so those rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist this screen shows. It is replaced on each PLAYLIST_LOADED or PLAYLIST_EXPANDED
     * broadcast, and onServiceConnected swaps in the service's own instance when isSamePlaylist
     * matches, after which the screen and the service share one current index and state.
     */
    private Playlist playlist;
    /**
     * Looked up again by updatePlayerUi and set to null in onStop; a null value also stops
     * progressUpdater from rescheduling itself.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The refresh item while the menu exists and a refresh is needed, else null; startRefreshSpin
     * checks it to decide whether the spinner can show now or must wait for the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * A spinner requested while refreshMenuItem was null; onCreateOptionsMenu replays it, and it
     * is saved across recreation so an expansion still running shows its spinner again.
     */
    private boolean refreshSpinning;
    /**
     * True for expandable playlists; onCreateOptionsMenu removes the refresh item when it is
     * false.
     */
    private boolean refreshNeeded;
    /**
     * True while the track details dialog (id 2) is up; onPrepareDialog fills that dialog only
     * while this is set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;

    /**
     * When true and autoPlayIndex is -1, the first track plays once both a playlist and the
     * service are present. onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * True when the track resource arrays describe a playlist the manager must expand; such
     * playlists are loaded, saved and refreshed through Audio305374_PlaylistManager instead of
     * being built in onCreate, and onStop and onRestart act only for them.
     */
    private boolean playlistExpandable;

    private boolean isRetaining;

    /**
     * Inflated content of the details dialog, created once in onCreateDialog; onPrepareDialog
     * fills its rows and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the details dialog's scroll view, saved with the instance state so
     * a recreated dialog reopens at the same spot; each new lookup resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are what the details dialog shows; for each field a null or empty
     * value hides its heading, divider line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The track whose info lookup is running behind the progress dialog, or null. It is saved as
     * "GettingTrackInfo", so when a recreated screen prepares the progress dialog again, the
     * lookup restarts for the same track.
     */
    AudioItem pendingItem;
    /**
     * The task doing the current lookup; cancelling the progress dialog or destroying the activity
     * cancels it, and each path that finishes a lookup sets it back to null.
     */
    MetadataTask metadataTask;
    /**
     * A live stream whose uri equals this value skips the stream lookup and opens the details
     * dialog straight away. It is volatile, so a write made on any thread is visible to the main
     * thread's reads, and it is kept across recreation in the saved state.
     */
    volatile String lastBadHtml;

    /**
     * -1 means no material swatch was found, leaving the controls bar background as laid out; the
     * vibrant swatch, or -1, goes on to applyToolbarColors, which falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int materialSwatch, int vibrantSwatch) {
        if (materialSwatch != -1) {
            toolbarColor = materialSwatch;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(vibrantSwatch);
    }

    /**
     * Reads the "PLAYLIST_MODE" preference, defaulting to the name of SEQUENTIAL, and returns null
     * only when getPrefs yields null. ShuffleMode.valueOf throws IllegalArgumentException if the
     * stored string is not a constant name.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(shuffleModeStr);
        }
        return result;
    }

    /**
     * Same as loadShuffleMode for the "REPEAT_MODE" key, defaulting to the name of OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(repeatModeStr);
        }
        return result;
    }

    /**
     * A fixed file name shared by every instance of this screen, so the modes survive restarts; it
     * is separate from the per-activity getPreferences file that holds the list scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.lordezo.meriam.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Precedence is the stored preference, then the screen's playlist, then the service, then
     * SEQUENTIAL. Since the preference read supplies a default name, the later fallbacks apply
     * only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = loadShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Same precedence as getShuffleMode, ending in OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = loadRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else if (audioService != null) {
                result = audioService.getRepeatMode();
            }
            else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Tests only that the service holds this screen's playlist by isSamePlaylist, whatever its
     * playback state; a paused or stopped service with the same playlist still yields true. It is
     * false while the service or the playlist is missing.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return result;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Builds the analytics event name: "Audio" lowercased plus "_event" gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio305374_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Class names of the possible parent screens, read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Asks the shared ParentChecker, with the "material" key, whether a parent screen can be
     * navigated to.
     */
    @Override
    protected boolean isParentReachable() {
        return parentNavHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Null or empty text shows nothing.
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
     * Only the MEDIA_MOUNTED state counts; a read-only mount (MEDIA_MOUNTED_READ_ONLY) or removed
     * storage returns false, and setRingtone then refuses with a toast.
     */
    private static boolean isExternalStorageMounted() {
        boolean result = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            result = true;
        }
        return result;
    }

    /**
     * A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE, as on a
     * device without a phone radio, returns false. The result hides the ringtone menu entry and
     * blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before API 23 the write-settings permission comes with installation, so the result stays
     * true; from API 23 it depends on Settings.System.canWrite, which the user grants on a system
     * settings screen.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Picks primaryColor from the vibrant swatch or, when that is -1, from the toolbar theme's
     * primary color, then derives secondaryColor from the theme and that primary color. Primary
     * tints the play, pause, prev and next buttons and the title and time labels; secondary tints
     * the shuffle and repeat indicators, which updateShuffleIndicator and updateRepeatIndicator
     * later retint to primary for an active mode.
     */
    private void applyToolbarColors(int vibrantSwatch) {
        if (vibrantSwatch == -1) {
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.wrapContext(this, toolbarThemeResId));
            }
        }
        else {
            primaryColor = vibrantSwatch;
        }

        secondaryColor = primaryColor;
        // The toolbar theme is resolved again here because the first lookup only happens on the
        // no-swatch branch.
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapContext(this, toolbarThemeResId), primaryColor);
        }
        // Each view is looked up by id and skipped when absent, since the controls come from a
        // ViewStub that may not have inflated.
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }

        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }

        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next  = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    /**
     * Rebuilds the player controls from the service. The seek bar is looked up on every call
     * because onStop clears the cached reference. When the service is missing or holds another
     * playlist, everything resets to zero times and the no_track title, blinking stops and the
     * list redraws; otherwise max and progress come from the service, TimeFormatter formats both
     * times, and the play or pause button follows the service.
     */
    void updatePlayerUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);
                // Duration and position are asked only of a prepared service; before that the bar
                // just sits at 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when none is shown yet or it
                    // reads no_track, so an error or status message stays until a broadcast
                    // changes it.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentTime = audioService.getCurrentPosition();
                    String currentTimeText;
                    // -1 from getCurrentPosition or getDuration means the value is unknown and is
                    // shown as 0:00.
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        currentTimeText = TimeFormatter.format(currentTime);
                    }
                    else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTimeText(currentTimeText);
                    int totalTime = audioService.getDuration();
                    String totalTimeText;
                    if (totalTime != -1) {
                        totalTimeText = TimeFormatter.format(totalTime);
                    }
                    else {
                        totalTimeText = "0:00";
                    }
                    setTotalTimeText(totalTimeText);
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress refresh; progressUpdater then reposts
                        // itself for as long as the service reports playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A fresh listener is set on each call. Only user drags seek, and only when the
                // service holds this playlist; with any service bound the label follows the drag.
                // setProgress calls made by the code arrive with fromUser false, so the periodic
                // refresh does not feed back into seeks.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Shows exactly one of the two buttons. A true argument is downgraded when the service plays
     * another playlist, so this screen then shows play for its own list. Both views are looked up
     * on first use and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying) {
            isPlaying = isCurrentPlaylistPlaying();
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Passes the playlist to Audio305374_PlaylistManager.setCurrentPlaylist first, then starts the
     * SAVE action with the fixed json file name that loadPlaylist and the download load intent
     * also use.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lordezo.meriam.Audio305374.PlaylistManager.action.SAVE", null, this, Audio305374_PlaylistManager.class);
        intent.putExtra("com.lordezo.meriam.PlaylistManager.extra.FILENAME", "Audio305374_playlist.json");
        Audio305374_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * statusText is recorded before the view lookup, so the title text is kept even when the
     * controls view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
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
     * Each tick flips the current-time label between visible and invisible, making the time blink
     * while the service is paused on this playlist; the Paused state starts it and stopTimeBlink
     * stops it.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * The visibility the next blink tick applies; it flips after each tick.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Stops the blink and leaves the label visible, so a stop during the invisible phase does not
     * leave the time hidden. Nothing happens until the label has been looked up.
     */
    private void stopTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves the seek bar and time label to the service position, then reschedules itself after
     * 1000 ms while the service is playing. The chain ends once playback stops, the service is
     * gone, or onStop nulls seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getCurrentPosition();
                    String currentTimeText;
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        currentTimeText = TimeFormatter.format(currentTime);
                    }
                    else {
                        seekBar.setProgress(currentTime);
                        currentTimeText = "0:00";
                    }
                    setCurrentTimeText(currentTimeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Supplies audio_main as the layout of this screen.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Connection to AudioService; the service arrives as a LocalBinder whose serviceRef holds the
     * service instance.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;

            // The controls are refreshed first so they show the service state before the playlist
            // exchange below.
            updatePlayerUi();
            // Blink the time while this playlist is paused
            if (audioService != null) {
                if (isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist takes this screen's playlist at position 0
                // with auto-start turned off, so binding alone does not begin playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service has no playlist yet, give it the UI playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                else {
                    // The service already has a playlist, sync the UI with it
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // When both describe the same playlist, the screen adopts the service's
                        // instance and points the adapter at it, so the list reflects the
                        // service's current index and state.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        TrackAdapter adapter = (TrackAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A launching intent's track index wins over autoPlayPending; either one is
                // consumed here when the playlist arrived before the service connected.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are refreshed after the exchange because the mode fallbacks in
            // getShuffleMode and getRepeatMode may consult the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Points the cache service at its current data file, schedules the merge of this screen's
        // own cache file into it, then starts a CacheSyncTask. owner is set before execute because
        // doInBackground reads every field through it.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.scheduleMerge("Audio305374_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio305374.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The cache controller is dropped along with the connection.
            cacheController = null;
        }
    };

    private AudioCacheController cacheController;

    /**
     * requestCode is one of the REQUEST_* codes and doubles as the permission request code, which
     * lets onRequestPermissionsResult tell which sound to set. index is the track index. Both are
     * stored first because the permission path returns before anything is set.
     */
    private void setRingtoneWithPermission(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        // Without storage permission nothing is set yet: either a rationale dialog or the system
        // permission request runs, and the stored pending code and index carry the action on to
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog's OK asks for the permission with the stored
            // pendingRequestCode; its cancel button or a back press clears the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio305374.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else {
                // No rationale is due, so the system dialog is requested directly; the answer
                // arrives in onRequestPermissionsResult under this same code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            return;
        }

        // Permission already granted: each REQUEST_* code maps to its RingtoneManager type, and
        // any other code does nothing.
        switch (requestCode) {
            case REQUEST_RINGTONE:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION_SOUND:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM_SOUND:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The action finished here, so the pending pair is cleared; onActivityResult relies on -1
        // meaning nothing is waiting.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The permission result carries only the request code, so the track comes from the stored
     * pendingTrackIndex. An empty grantResults array, which the system delivers when the request
     * is interrupted, counts as a denial. Pending state is cleared for every code, including codes
     * passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Request codes for the three sound types; they serve as Android permission request codes and
     * as the keys in setRingtoneWithPermission's switch.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;

    /**
     * Runs its checks in order: mounted storage, a playlist, a valid index, an item that is not a
     * live stream, and telephony when the type is a ringtone. Each failure shows a long toast and
     * returns. On success it hands the item, the playlist's audio folder and the RingtoneManager
     * type to SetRingtoneService, whose outcome comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            String text = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist.isValidIndex(index)) {
            audioItem = playlist.getItem(index);
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
        serviceIntent.putExtra("com.lordezo.meriam.SetRingtoneService.AUDIO_ITEM", audioItem);
        serviceIntent.putExtra("com.lordezo.meriam.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
        serviceIntent.putExtra("com.lordezo.meriam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(serviceIntent);
    }

    /**
     * Maps a RingtoneManager type to its display string for the toasts; any other type throws
     * IllegalArgumentException, and every caller here passes one of the three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * SHUFFLE tints the current icon with primaryColor; SEQUENTIAL and any other mode reset the
     * shuffle icon and tint it with secondaryColor. A null mode throws NullPointerException at the
     * switch.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon in primaryColor; ALL_TRACKS and OFF share the plain
     * repeat icon and differ only by tint, primary for ALL_TRACKS and secondary for OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatView.setImageDrawable(drawable);
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatView.setImageDrawable(drawable);
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatView.setImageDrawable(drawable);
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the screen's playlist, shuffling it in place for SHUFFLE, then to the
     * service's playlist, persists it under "PLAYLIST_MODE" and shows the optional message.
     * Switching back to SEQUENTIAL only changes the mode field; no reordering happens here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled separately only when there is no screen
                // playlist or isEquivalent says the two differ, so the shuffle just done above is
                // not repeated on an equivalent list.
                if (playlist == null || !servicePlaylist.isEquivalent(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is stored before the toast appears and
                // before any recreation reads it.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pushes the mode through the service's setter, then onto the screen's playlist, retints the
     * indicator, persists it under "REPEAT_MODE" and shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Marks index as current, then fetches the item from the adapter, so index must be valid there
     * as well; with no item or no service nothing plays. The service gets the screen's playlist at
     * position 0 with auto-start off, then a play action carrying the index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        TrackAdapter adapter = (TrackAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lordezo.meriam.extra.TRACK_INDEX", index);
            startService(intent);
            // The cached title view is dropped so the next setTrackTitle looks it up again.
            titleView = null;
            // An unbound service is bound with the same play intent and onServiceConnected
            // refreshes the controls; a bound one gets them refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Builds the share text for one track, wrapped in the listening_to string. A titled track gets
     * its title plus whichever of artist, album and year exist, comma-separated in parentheses;
     * for example title "Song", artist "A", no album and year "1999" gives "Song (A, 1999)". A
     * remote track appends a space and its uri; an untitled track uses its uri alone, or an empty
     * description when that is empty too.
     */
    private String describeTrack(AudioItem audioItem) {
        String desc = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    desc = title + " (";
                    if (haveArtist) {
                        desc += artist;
                        if (haveAlbum) {
                            desc += ", " + album;
                        }
                        if (haveYear) {
                            desc += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        desc += album;
                        if (haveYear) {
                            desc += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        desc += year;
                    }
                    desc += ")";
                }
                else {
                    desc = title;
                }
                if (audioItem.isRemote()) {
                    desc += (desc.length() > 0 ? " " : "") + audioItem.uri;
                }
            }
            else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    desc = audioItem.uri;
                }
            }
        }
        return (getString(R.string.listening_to, desc));
    }

    /**
     * Asks the manager to rebuild the playlist from the track resource arrays. The expander,
     * carrying the fixed path, the current modes and this class name, is passed to
     * setCurrentPlaylist before the EXPAND action starts, and the manager is asked to save after
     * expanding. Its PLAYLIST_EXPANDED or ERROR broadcast stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lordezo.meriam.Audio305374.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio305374_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio305374/playlist_2";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio305374_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.lordezo.meriam.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305374_track_files);
        intent.putExtra("com.lordezo.meriam.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305374_track_titles);
        intent.putExtra("com.lordezo.meriam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305374_track_descriptions);
        intent.putExtra("com.lordezo.meriam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305374_track_types);
        intent.putExtra("com.lordezo.meriam.PlaylistManager.extra.FILENAME", "Audio305374_playlist.json");
        intent.putExtra("com.lordezo.meriam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpin();
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; a back press
     * goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    // TrackAdapter.OnTrackClickListener
    @Override
    public final void onRowClick(int index) {
        // A negative index, such as RecyclerView.NO_POSITION, is ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    // TrackAdapter.OnTrackMenuListener
    @Override
    public final void onCreateRowContextMenu(ContextMenu menu, int index) {
        // Each entry's item id is the track index and its group id the action, so
        // onContextItemSelected reads both back. Nothing is added for an invalid index. The header
        // shows the track title and a track info entry is added when the item exists, and the
        // ringtone entry also needs telephony.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                // Set as ringtone
                menu.add(CONTEXT_MENU_GROUP_SET_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                // Set as notification sound
                menu.add(CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                // Set as alarm sound
                menu.add(CONTEXT_MENU_GROUP_SET_ALARM_SOUND, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                // Share
                menu.add(CONTEXT_MENU_GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Group ids that pick the action in onContextItemSelected; they form their own id space, apart
     * from the REQUEST_* codes that share some of the same values.
     */
    private static final int CONTEXT_MENU_GROUP_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_QUEUE = 12;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_CANCEL = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_RESUME = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_RESTART = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE = 19;

    /**
     * The item id holds the track index set in onCreateRowContextMenu; an id of -1 goes to the
     * superclass, as do unknown groups. Every handled group returns true, even when a check inside
     * stops the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case CONTEXT_MENU_GROUP_SET_RINGTONE:
                if (ringtoneEnabled) {
                    // With write-settings access the storage permission step runs next; without it
                    // the user is first sent to the system screen, and onActivityResult resumes
                    // the same action.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_RINGTONE, index);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE, index);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_NOTIFICATION_SOUND, index);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, index);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_SET_ALARM_SOUND:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_ALARM_SOUND, index);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_ALARM_SOUND, index);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_SHARE:
                if (shareEnabled) {
                    // The share text comes from describeTrack, with the app name as a fallback; a
                    // missing item or playlist gets an error toast and no share sheet.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String shareText = describeTrack(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // pendingItem must be set before showDialog, because preparing the
                        // progress dialog reads it to start the lookup.
                        pendingItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_PLAY:
            case CONTEXT_MENU_GROUP_RESUME:
                // Play track
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the track the service is currently handling from this
            // playlist; other rows are ignored.
            case CONTEXT_MENU_GROUP_PAUSE: {
                // Pause
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
            case CONTEXT_MENU_GROUP_STOP: {
                // Stop
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
            // For the current track the service seeks to 0 and the cached progress is reset; for
            // any other track only the cached progress is reset, which needs the cache service.
            // The list redraws whenever something changed.
            case CONTEXT_MENU_GROUP_RESTART: {
                // Rewind to the beginning
                if (audioService != null && playlist != null) {
                    boolean reloadList = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        reloadList = true;
                    }
                    else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            reloadList = true;
                        }
                    }
                    if (reloadList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            // Downloads a downloadable, non-live track and plays it afterwards. A PendingIntent
            // wraps a play action for AudioService with the track index, playlist id, manager
            // prefix and title, plus a second PendingIntent that reloads the saved playlist file.
            // The cache service receives it directly when bound, otherwise through a DOWNLOAD
            // intent carrying the autoplay extras.
            case CONTEXT_MENU_GROUP_DOWNLOAD: {
                // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // PendingIntents that differ only in their extras count as the same, so
                        // each one gets a fresh request code from IdGenerator to keep an earlier
                        // one's extras from being reused.
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent serviceIntent = new Intent("com.lordezo.meriam.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("com.lordezo.meriam.extra.TRACK_INDEX", index);
                        serviceIntent.putExtra("com.lordezo.meriam.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            serviceIntent.putExtra("com.lordezo.meriam.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        serviceIntent.putExtra("com.lordezo.meriam.extra.PLAYLIST_MANAGER_PREFIX", Audio305374_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            serviceIntent.putExtra("com.lordezo.meriam.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio305374_PlaylistManager.createLoadIntent(this, "Audio305374_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
                        serviceIntent.putExtra("com.lordezo.meriam.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(audioItem.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.lordezo.meriam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.lordezo.meriam.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.lordezo.meriam.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.lordezo.meriam.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;
            // Queues a background download without autoplay, under the same downloadable and
            // non-live checks.
            case CONTEXT_MENU_GROUP_DOWNLOAD_QUEUE:
                // Download in the background
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.lordezo.meriam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.lordezo.meriam.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.lordezo.meriam.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one nothing happens.
            case CONTEXT_MENU_GROUP_DOWNLOAD_CANCEL:
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Deletes the downloaded file through the bound service, or with a DELETE intent when
            // unbound.
            case CONTEXT_MENU_GROUP_DELETE: {
                // Delete the downloaded file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(audioItem.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.lordezo.meriam.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.lordezo.meriam.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
            }
            break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Stores the pending action, then asks for confirmation; OK opens the system write-settings
     * screen for this app with request code 50, while the cancel button or a back press clears the
     * pending action.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.lordezo.meriam"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Request code 50 is the return from the write-settings screen. Its result code does not say
     * whether access was granted, so canWriteSettings is checked again; when granted, the stored
     * action continues into the storage permission step, and otherwise it is dropped. Other codes
     * go to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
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
     * Pins share as an always-shown action when enabled, or removes it. The refresh item stays
     * only when refreshNeeded, and a spin deferred by startRefreshSpin is replayed now that the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpin();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Fills managed dialogs each time they are shown. Id 2 is the details dialog, filled from the
     * trackInfo* fields only while showingTrackInfo; DIALOG_TRACK_INFO_PROGRESS starts the
     * metadata lookup for pendingItem, whose callbacks later replace it with the details dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView record = trackInfoView.findViewById(R.id.title_text);
                    if (record != null) {
                        record.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    record = trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, stream stats and description follow one pattern: a
                    // non-empty value shows heading, divider and text, and an empty or null one
                    // hides all three.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (record != null) {
                            record.setText(trackInfoArtist);
                            record.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (record != null) {
                            record.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    record = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (record != null) {
                            record.setText(trackInfoAlbum);
                            record.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (record != null) {
                            record.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    record = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (record != null) {
                            record.setText(trackInfoYear);
                            record.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (record != null) {
                            record.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    record = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (record != null) {
                            record.setText(trackInfoShoutcast);
                            record.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (record != null) {
                            record.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    record = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (record != null) {
                            record.setText(trackInfoDescription);
                            record.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog lays out;
                                // before that the content has no height and the saved offset could
                                // not be reached.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (record != null) {
                            record.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Live streams fetch stream stats through a Downloader unless lastBadHtml matches;
            // other tracks fetch tags, from an opened asset descriptor for assets or from the uri
            // otherwise. Each path ends by swapping the progress dialog for the details dialog on
            // the handler.
            case DIALOG_TRACK_INFO_PROGRESS:
                if (pendingItem != null) {
                    final AudioItem updatedItem = pendingItem;
                    if (updatedItem.type.isLiveStream()) {
                        // A uri equal to lastBadHtml, or a null uri, skips the fetch and shows the
                        // dialog with DownloadResult.empty(), so only the item's own title and
                        // description appear.
                        if (!isNewHtml(updatedItem.uri)) {
                            showTrackInfo(updatedItem, DownloadResult.empty());
                        }
                        else {
                            pendingItem = updatedItem;
                            Downloader downloader = new Downloader(new Audio305374StreamStatsListener(this, updatedItem));
                            metadataTask = downloader;
                            downloader.execute(updatedItem.uri);
                        }
                    }
                    else {
                        pendingItem = updatedItem;
                        // The listener clears the lookup state and posts the dialog swap to the
                        // handler, so the dialogs are touched on the main thread whichever thread
                        // calls it.
                        MediaMetadataListener metadataListener = new MediaMetadataListener() {
                            @Override
                            public void onMetadataReceived(final AudioItem metadata) {
                                pendingItem = null;
                                metadataTask = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                            // A null metadata result falls back to the playlist
                                            // item's own fields.
                                            AudioItem source = metadata != null ? metadata : updatedItem;
                                            trackInfoTitle = source.title;
                                            // An empty stream field hides the stream stats row,
                                            // which only live streams fill.
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = source.artist;
                                            trackInfoAlbum = source.album;
                                            trackInfoYear = source.year;
                                            trackInfoDescription = source.description;

                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        // Asset tracks live under the playlist's audio folder; a null or empty
                        // folder means the uri is the asset path itself. For example folder
                        // "tracks" and uri "a.mp3" open "tracks/a.mp3".
                        if (updatedItem.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                            metadataTask = assetTask;
                            try {
                                String fileName = updatedItem.uri;
                                // A recreated screen prepares this dialog again before its
                                // playlist has loaded: without the folder the track counts as one
                                // that cannot be opened.
                                if (playlist == null) {
                                    throw new IOException("No playlist for " + fileName);
                                }
                                String audioFolder = playlist.audioFolder;
                                String assetFilePath;
                                if (audioFolder == null || "".equals(audioFolder)) {
                                    assetFilePath = fileName;
                                }
                                else {
                                    assetFilePath = audioFolder + "/" + fileName;
                                }
                                // openFd throws for a missing or compressed asset; the catch then
                                // shows the item's own fields instead of an error.
                                AssetFileDescriptor afd = getAssets().openFd(assetFilePath);
                                assetTask.execute(afd);
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                                            trackInfoTitle = updatedItem.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = updatedItem.artist;
                                            trackInfoAlbum = updatedItem.album;
                                            trackInfoYear = updatedItem.year;
                                            trackInfoDescription = updatedItem.description;

                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }

                        }
                        else {
                            StreamMetadataTask streamTask = new StreamMetadataTask(metadataListener);
                            metadataTask = streamTask;
                            streamTask.execute(updatedItem.uri);
                        }
                    }
                }
                else {
                    // With no pending item there is nothing to look up, so the progress dialog is
                    // removed; the removal is posted to run after this prepare call returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Ends the pending track-info lookup.
     */
    void hideProgress() {
        metadataTask = null;
        pendingItem = null;
    }

    /**
     * The details dialog shows the description from its top.
     */
    void showTrackInfoDescription() {
        trackInfoScrollY = 0;
    }

    /**
     * True when html is non-null and differs from lastBadHtml; a null value therefore also skips
     * the stream lookup.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Ends the lookup at once, then on the handler replaces the progress dialog with the details
     * dialog filled from the item and the stream result.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    applyStreamInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * A real result, as opposed to null or the DownloadResult.empty() instance compared by
     * reference, adds the stream's current song below the item title and builds the stats text;
     * otherwise only the title shows. Artist, album and year are blanked so their rows hide, and
     * the description comes from the item.
     */
    private void applyStreamInfo(AudioItem item, DownloadResult result) {
        String shoutcastInfo;
        if (result != null && result != DownloadResult.empty()) {
            String newLine = System.getProperty("line.separator");
            // With song title "Tune" and item title "Radio", the title becomes "Radio", two line
            // separators, then "Tune"; an empty song title leaves just "Radio".
            trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + newLine + newLine + result.getSongTitle() : item.title;
            // A non-zero status reads as online and zero as offline, followed by one line each for
            // current and unique listeners, peak listeners, maximum listeners and bitrate.
            shoutcastInfo = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + newLine + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                    + newLine + getString(R.string.metadata_peak_listeners, result.peakListeners)
                    + newLine + getString(R.string.metadata_max_listeners, result.maxListeners)
                    + newLine + getString(R.string.metadata_bitrate, result.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Id of the managed progress dialog; the details dialog uses the literal id 2.
     */
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Managed dialogs are created once per id and reused until removeDialog, while onPrepareDialog
     * runs on every show. The progress dialog is indeterminate; the details dialog inflates
     * trackInfoView, and its OK and cancel both clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                dialog = progressDialog;
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops a running lookup and removes the
                        // dialog, so the next request builds a fresh one and prepares it again.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            case 2:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Checks the radio items that match the current modes each time the menu opens; any shuffle
     * mode other than SEQUENTIAL checks the on item, and an unlisted repeat mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                shuffleItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case  ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        break;
                }
                repeatItem = submenu.findItem(itemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for handled items and otherwise defers to the superclass; the repeat choices
     * count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so refreshList, run when
                // PLAYLIST_EXPANDED arrives, restores the same row.
                saveListScroll();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            // With a prepared service the text is its now-playing title, unless empty or no_track,
            // plus the uri of a remote current item; otherwise it comes from the playlist's
            // current item. The app name fills in when both give nothing.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        shareText += (shareText.length() > 0 ? " " : "") + audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = describeTrack(audioItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
            }
            handled = true;
            break;
            // Sends a stop action only when a service is connected, and counts as handled either
            // way.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Play hands the screen's playlist to the service and starts at its current index, or 0
     * without a playlist. Prev and next go through the service when it holds this playlist;
     * otherwise they only move the playlist's current index and redraw the list, without playing.
     * Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    // Play
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.lordezo.meriam.extra.TRACK_INDEX", currentIndex);
                        intent.putExtra("com.lordezo.meriam.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    // Pause
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    // Stop
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // The error toast appears only when there is no playlist at all.
                case R.id.prev:
                    // Previous
                    if (isCurrentPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    // Next
                    if (isCurrentPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                }
                break;
                // For example ONE_TRACK goes to ALL_TRACKS with the repeating_all_songs toast;
                // each step also persists the new mode.
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
                break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles AudioService broadcasts while the screen is started. Every action is ignored unless
     * the service holds this screen's playlist, so playback from another playlist leaves these
     * controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.lordezo.meriam.broadcast.STATE_CHANGED".equals(action)) {
                String currentStateStr = intent.getStringExtra("com.lordezo.meriam.extra.STATE");
                intent.getIntExtra("com.lordezo.meriam.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the state extra is missing.
                AudioService.PlaybackState currentState = AudioService.PlaybackState.valueOf(currentStateStr);
                switch (currentState) {
                    // Preparing shows the new title and the pause button and zeroes the time
                    // before any position is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing runs a full refresh, which also restarts the once-a-second progress
                    // updates.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused shows the play button and starts the time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                        break;
                    // Stopped resets the bar and time and blanks the title unless it already reads
                    // no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // The list redraws after every state change so its rows follow the playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.lordezo.meriam.broadcast.POSITION_CHANGED".equals(action)) {
                // A seek reported by the service moves the bar and the label.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.lordezo.meriam.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.lordezo.meriam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.lordezo.meriam.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; non-empty text is blanked when the service has
                // already stopped and a real title is showing.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    // Clear the text once playback has stopped
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.lordezo.meriam.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.lordezo.meriam.broadcast.ERROR".equals(action)) {
                // The error message becomes the title; because statusText then differs from
                // no_track, updatePlayerUi leaves it in place.
                String errorMessageStr = intent.getStringExtra("com.lordezo.meriam.extra.ERROR_MESSAGE");
                if (errorMessageStr != null) {
                    setTrackTitle(errorMessageStr);
                }
            }
        }
    }

    /**
     * Reconciles the cache record of every track in the playlist with the files on disk and with
     * what the service is playing, off the main thread, and reports whether any record changed so
     * the list redraws. It runs once per cache connection and checks isCancelled before each
     * track, so the cancel in onStop ends it between tracks.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; every field access in the task goes through it.
         */
        Audio305374 owner;

        @Override
        protected Object doInBackground(Object... params) {
            boolean updateUI = false;
            // Without a playlist or a cache service the task changes nothing and reports no
            // change.
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean wifiConnected = NetworkUtils.isConnected();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                // With a service connected, each tracked item also has its playing status
                // corrected; without one, only the file state is reconciled.
                if (owner.audioService != null) {
                    boolean samePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another playlist the comparison uses
                    // AudioItem.empty(), so no track in this list counts as the current one.
                    AudioItem currentTrack = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int n = owner.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String downloadUrl = audioItem.uri;
                            boolean sameTrack = audioItem.isSameTrack(currentTrack);
                            if (owner.audioCacheService.isTracked(downloadUrl)) {
                                CacheItem downloadInfo = owner.audioCacheService.getCacheItem(downloadUrl);
                                // A record marked complete whose file check fails is marked
                                // incomplete.
                                if (downloadInfo.complete) {
                                    boolean fileExists = wifiConnected && owner.audioCacheService != null &&
                                            downloadInfo.localFileName != null && downloadInfo.localFileName.length() > 0 &&
                                            new File(owner.audioCacheService.getLocalPath(downloadInfo.localFileName)).exists();
                                    if (!fileExists) {
                                        owner.audioCacheService.setComplete(downloadUrl, false);
                                        updateUI = true;
                                    }
                                }
                                else if (downloadInfo.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    // A DOWNLOADED record becomes complete when its file check
                                    // passes and drops to NONE otherwise.
                                    boolean fileExists = wifiConnected && owner.audioCacheService != null &&
                                            downloadInfo.localFileName != null && downloadInfo.localFileName.length() > 0 &&
                                            new File(owner.audioCacheService.getLocalPath(downloadInfo.localFileName)).exists();
                                    if (fileExists) {
                                        owner.audioCacheService.setComplete(downloadUrl, true);
                                    }
                                    else {
                                        owner.audioCacheService.setStatus(downloadUrl, CacheItem.CacheItemStatus.NONE);
                                    }
                                    updateUI = true;
                                }
                                CacheItem.CacheItemStatus status = downloadInfo.status;
                                // QUEUED downloads are enqueued again when downloads are allowed;
                                // a record still marked PLAYING or STREAMING for a track that is
                                // not the service's current one is set to STOPPED.
                                if (downloadAllowed && status == CacheItem.CacheItemStatus.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        owner.audioCacheService.enqueueDownload(audioItem.uri);
                                    }
                                }
                                else if (status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING) {
                                    if (!samePlaylist || !sameTrack) {
                                        owner.audioCacheService.setStatus(downloadUrl, CacheItem.CacheItemStatus.STOPPED);
                                        updateUI = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused, so its cache record matches playback.
                            if (samePlaylist && sameTrack) {
                                if (owner.audioService.isPlaying()) {
                                    owner.audioCacheService.setStatus(downloadUrl, owner.audioService.isStreaming() ? CacheItem.CacheItemStatus.STREAMING : CacheItem.CacheItemStatus.PLAYING);
                                    updateUI = true;
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(downloadUrl, CacheItem.CacheItemStatus.PAUSED);
                                    updateUI = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int n = owner.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String downloadUrl = audioItem.uri;
                            if (owner.audioCacheService.isTracked(downloadUrl)) {
                                CacheItem downloadInfo = owner.audioCacheService.getCacheItem(downloadUrl);
                                if (downloadInfo.complete) {
                                    boolean fileExists = wifiConnected && owner.audioCacheService != null &&
                                            downloadInfo.localFileName != null && downloadInfo.localFileName.length() > 0 &&
                                            new File(owner.audioCacheService.getLocalPath(downloadInfo.localFileName)).exists();
                                    if (!fileExists) {
                                        owner.audioCacheService.setComplete(downloadUrl, false);
                                        updateUI = true;
                                    }
                                }
                                else if (downloadInfo.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    boolean fileExists = wifiConnected && owner.audioCacheService != null &&
                                            downloadInfo.localFileName != null && downloadInfo.localFileName.length() > 0 &&
                                            new File(owner.audioCacheService.getLocalPath(downloadInfo.localFileName)).exists();
                                    if (fileExists) {
                                        owner.audioCacheService.setComplete(downloadUrl, true);
                                    }
                                    else {
                                        owner.audioCacheService.setStatus(downloadUrl, CacheItem.CacheItemStatus.NONE);
                                    }
                                    updateUI = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }
            return updateUI;
        }

        @Override
        protected void onCancelled() {

        }

        /**
         * A cancelled task or an unchanged cache leaves the list alone.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean updateUI = (Boolean) result;
            if (!isCancelled() && updateUI && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Started by the cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED take the manager's current
     * playlist, apply the stored modes, hand it to the service and redraw the list; NOT_LOADED
     * falls back to expanding; an ERROR carrying ERROR_EXPANDING stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lordezo.meriam.Audio305374.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the old playlist; a service without a playlist counts as matching.
                boolean serviceHasSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the replacement so the received playlist takes the
                // stored choices.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist receivedPlaylist = Audio305374_PlaylistManager.getCurrentPlaylist();
                if (receivedPlaylist != null) {
                    playlist = receivedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved back here, while an expanded one is not, because
                    // its expand request already asked the manager to save.
                    savePlaylist();
                    if (serviceHasSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) blinker.start();
                        }
                    }
                }
            }
            else if ("com.lordezo.meriam.Audio305374.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was usable, so it is rebuilt from the resources.
                expandPlaylist();
            }
            else if ("com.lordezo.meriam.Audio305374.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceHasSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist receivedPlaylist = Audio305374_PlaylistManager.getCurrentPlaylist();
                if (receivedPlaylist != null) {
                    playlist = receivedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceHasSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager returns no playlist.
                stopRefreshSpin();
            }
            else if ("com.lordezo.meriam.Audio305374.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.lordezo.meriam.Audio305374.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.lordezo.meriam.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws IllegalArgumentException for an unknown status name; only
                    // ERROR_EXPANDING gets a reaction.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * maxAgeMs is passed to the manager. onCreate normally uses DateUtils.DAY_IN_MILLIS (24 hours), and 0
     * while track info is showing or being fetched.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent intent = new Intent("com.lordezo.meriam.Audio305374.PlaylistManager.action.LOAD", null, this, Audio305374_PlaylistManager.class);
        intent.putExtra("com.lordezo.meriam.PlaylistManager.extra.FILENAME", "Audio305374_playlist.json");
        intent.putExtra("com.lordezo.meriam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lordezo.meriam.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.lordezo.meriam.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Shows the refresh spinner as the item's action view when the item exists; otherwise
     * refreshSpinning records the request for onCreateOptionsMenu.
     */
    private void startRefreshSpin() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshSpinning = false;
        }
        else {
            refreshSpinning = true;
        }
    }

    /**
     * Clears the action view when the item exists and drops any deferred spin.
     */
    private void stopRefreshSpin() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshSpinning = false;
    }

    /**
     * Binds the playlist to the list: the first call creates the TrackAdapter with this screen as
     * click and menu listener, later calls swap its playlist. The scroll position is restored,
     * then a pending auto-play runs once playlist and service are both present.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackAdapter(this, this, this, playlist, R.layout.audio_list_row_audio305374));
        }
        else {
            TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Precedence makes this isStopped() || (isPaused() && !samePlaylist): auto-play
                // starts only when the service is stopped or paused on another playlist, so music
                // already playing, or this list paused, is not interrupted. The index is consumed
                // either way.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            }
            else {
                if (!autoPlayPending) {
                    // Without a pending request nothing else happens; autoPlayPending is already
                    // false here.
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * getPreferences is this activity's own preference file; the saved first visible row defaults
     * to 0.
     */
    private void restoreListScroll() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's player state and current index, all in one synchronous commit.
     */
    private void saveListScroll() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Hands a newly received playlist to the service while keeping the service's current track
     * selected. The parameter shadows the field, and callers pass the object they just stored in
     * it. When the service holds an unrelated playlist the method returns before handing anything
     * over; when it holds none, the new playlist is simply given to it.
     */
    private void syncPlaylistWithService(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareSync();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // Keep the service's current track selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept when it still points at its current item;
                    // otherwise that item is looked up in the new playlist by indexOf, then by
                    // uri, and -1 means not found.
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index that was not found leaves the new playlist's current index as
                    // loaded.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state so the list can show it.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * The scroll position is saved whenever the screen leaves the foreground, so a later
     * refreshList can restore it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListScroll();
        isRetaining = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Saves the lookup item, the details dialog fields and its live scroll offset, the refresh
     * flags and the title, which onCreate reads back on recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        isRetaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Only expandable playlists act on restart: a playlist the manager last expanded is expanded
     * again, and a saved one is reloaded with a one-day maximum age; other statuses change
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus playlistStatus = Audio305374_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Cancels a running lookup so it does not finish into a destroyed screen, and drops the
     * service reference; unbinding already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Binds both services and registers the three receivers, each guarded so a second onStart
     * without onStop does not register twice; the final updatePlayerUi shows the empty state until
     * the connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService (if not bound)
        if (!serviceBound && !serviceBinding) {
            // The START action with player type 0 is the bind intent, and BIND_AUTO_CREATE creates
            // the service if it is not running.
            serviceBinding = true;
            Intent intent = new Intent("com.lordezo.meriam.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lordezo.meriam.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent("com.lordezo.meriam.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Start listening to broadcasts
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.lordezo.meriam.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.lordezo.meriam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.lordezo.meriam.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.lordezo.meriam.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.lordezo.meriam.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.lordezo.meriam.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.lordezo.meriam.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.lordezo.meriam.Audio305374.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.lordezo.meriam.Audio305374.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.lordezo.meriam.Audio305374.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.lordezo.meriam.Audio305374.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.lordezo.meriam.Audio305374.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updatePlayerUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving, cancels
     * the sync task, unbinds both services, unregisters every receiver and drops cached views, so
     * the progress chain stops and the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio305374_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancel any running threads
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBinding) {
            // Unbound once requested, connected or not; serviceBinding is reset as well, so the
            // next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        // Stop listening to broadcasts
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshSpin();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Builds the screen once: inflates the controls stub, wires the buttons to onClick, sets up
     * the list, restores the saved track info and refresh state, reads the auto-play index on a
     * fresh launch, and gets the playlist either from the manager or straight from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before onStart, which registers the receivers on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio305374_activity_title);
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps its own root id.
            controlsStub.setInflatedId(View.NO_ID);
            // A null inflation result hides the stub instead.
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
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

        ImageButton prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // layoutManager is kept in a field because saveListScroll and restoreListScroll work
        // through it.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        // Restore the track info state from a previous run
        boolean gettingTrackInfo = false;
        // Restores the track info state saved by onSaveInstanceState; a saved pendingItem marks a
        // lookup that was still running.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // A recreated screen has already started its auto-play track.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;

        // When the manager is already loading, its broadcast will deliver the playlist, so nothing
        // is read from resources here.
        boolean readPlaylistFromResource = !Audio305374_PlaylistManager.isLoading(this);
        if (readPlaylistFromResource) {
            // Expandable playlists are requested from the manager and the refresh item is enabled;
            // other playlists are built synchronously from the resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio305374_track_types, R.array.Audio305374_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio305374/playlist_2";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio305374_track_files, R.array.Audio305374_track_titles, R.array.Audio305374_track_descriptions, R.array.Audio305374_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                // The built playlist is shown immediately, with no round trip through the manager.
                playlist = resourceExpander.build();
                refreshList();
            }
        }
        else {
            // A fresh launch while the manager loads still works out expandability; a recreated
            // screen kept it from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio305374_track_types, R.array.Audio305374_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expansion still running shows the spinner, deferred until the menu exists.
            boolean isExpanding = Audio305374_PlaylistManager.isExpanding(this);
            if (isExpanding) {
                startRefreshSpin();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Theme colors apply until onToolbarSwatchReady supplies a swatch.
        applyToolbarColors(-1);
    }

    /**
     * Loads the ad again into the content ad container after the superclass handling.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
    }

}
