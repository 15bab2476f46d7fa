/*
 * Shows a playlist of audio tracks in a RecyclerView above playback controls and drives a bound
 * AudioService through direct calls and action intents. The playlist is built at once from
 * resource arrays, or it is loaded and expanded by Audio301665_PlaylistManager, whose local
 * broadcasts PlaylistManagerReceiver applies. AudioServiceReceiver mirrors the playback state into
 * the controls. onStart binds the audio and cache services and registers the receivers, and onStop
 * saves, unbinds and unregisters them. Shuffle and repeat modes live in shared preferences and are
 * read from there first. Row context menus offer track info, ringtones behind permission steps,
 * sharing and cache downloads, while CacheSyncTask reconciles cache entries in the background.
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

/**
 * Acts as the click listener for the control bar and as the row click and row menu listener handed
 * to TrackAdapter in refreshList. Its state is split between the playlist it shows (playlist) and
 * the one the bound service holds; most UI updates first check isPlayingCurrentPlaylist to see
 * whether the two are the same.
 */
public class Audio301665 extends AndromoActivity implements View.OnClickListener, TrackAdapter.OnTrackClickListener, TrackAdapter.OnTrackMenuListener {

	/**
	 * Static, so every instance shares one checker; isParentReachable queries it with this
	 * activity and "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * -1 means not resolved yet. onCreate fills it from AppInfo.getAccentColor, and it is passed
	 * to AppInfo.getAppName when share text falls back to the app name.
	 */
	int appAccentColor = -1;

	private static boolean initialized = true;

	// Context menu actions.
	//
	private static final int SET_RINGTONE_GROUP = 1;
	/**
	 * Together with SET_RINGTONE_GROUP above, these are menu group ids. onCreateRowContextMenu
	 * adds each entry with one of these groups and the row position as the item id, and
	 * onContextItemSelected switches on the group to choose the action and reads the item id back
	 * as the track index.
	 */
	private static final int SET_NOTIFICATION_SOUND_GROUP = 2;
	private static final int SET_ALARM_SOUND_GROUP = 3;
	private static final int SHARE_ITEM_GROUP = 4;
	private static final int GET_TRACK_INFO_GROUP = 6;

	// Permission requests.
	//
	private static final int PICK_RINGTONE = 1;
	/**
	 * These codes double as permission request codes and as values of pendingRequestCode;
	 * onRequestPermissionsResult and ensureStorageThenSet map each one to a RingtoneManager type:
	 * 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM.
	 */
	private static final int PICK_NOTIFICATION_SOUND = 2;
	private static final int PICK_ALARM_SOUND = 3;

	// Others.
	//
	private static final int MODIFY_SETTINGS_RESULT = 50;
	/**
	 * A ringtone request survives a permission dialog or a trip to the system settings screen
	 * through these two fields; -1 in either means none is pending. Every finish, refusal or
	 * cancel path resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	// Dialogs.
	//
	private final static int SHOW_TRACK_INFO = 2;
	/**
	 * Ids for the managed dialogs that showDialog, onCreateDialog and onPrepareDialog share. They
	 * are a separate namespace from the menu groups, so SHOW_TRACK_INFO equalling
	 * SET_NOTIFICATION_SOUND_GROUP does not clash.
	 */
	private final static int GET_TRACK_INFO = 3;

	/**
	 * Obtained in onCreate; onStart registers the three receivers on it and onStop unregisters
	 * them, so service broadcasts reach this screen only while it is started.
	 */
	private LocalBroadcastManager broadcastManager;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Reassigned in onStart from PodcastPreferences.getPlayerType.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * serviceBound is true only between onServiceConnected and either onServiceDisconnected or
	 * onStop. bindRequested is set as soon as bindService is called, so onStart does not bind
	 * twice while a connection is pending and onStop knows to unbind.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioService audioService;
	/**
	 * Receives the AudioService instance through LocalBinder. On connection it syncs the controls,
	 * reconciles the service's playlist with the one shown here, and runs any pending autoplay,
	 * because the playlist may have arrived before the service did.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			LocalBinder binder = (LocalBinder) service;
			// The reference can come back null, which is why the code below checks audioService
			// again before using it.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			// Synchronize the UI with the service state right now.
			//
			refreshPlaybackUi();

			// A paused service that holds this playlist makes the current time blink, as the
			// Paused broadcast does in AudioServiceReceiver.
			if (audioService != null && isPlayingCurrentPlaylist()
				&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) blinker.start();
			}

			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// A service with no playlist, or an empty one, receives ours without autoplay.
				// Every setPlaylist call in this class is followed by resetting startPosition to 0.
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSamePlaylist(serviceList)) {
					playlist = serviceList;
					audioService.startPosition = 0;
					audioService.setAutoStart(false);

					TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
					if (adapter != null) adapter.setPlaylist(serviceList);
				}
				// autoPlayTrack comes from the launch intent and takes priority over
				// autoPlayPending, which starts from track 0. Both are cleared here so that a
				// later refreshList does not start playback a second time.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Both modes resolve from preferences first, so the indicators match what the user
			// last chose, even when the service reports a different mode.
			Playlist.ShuffleMode mode = resolveShuffleMode();
			updateShuffleIndicator(mode);

			Playlist.RepeatMode repeatMode = resolveRepeatMode();
			updateRepeatIndicator(repeatMode);
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Builds the string "audio_event" by lower-casing "Audio" and appending "_event".
	 */
	private static String eventName() {
		StringBuilder sb = new StringBuilder();
		sb.append("Audio".toLowerCase());
		sb.append("_event");
		return sb.toString();
	}

	// The toolbar color of this activity.
	//
	private int toolbarColor;

	// Primary (and accent) color of the current app theme.
	//
	private int primaryColor = 0xdfffffff;
	/**
	 * Both start at the same translucent white and are replaced by applyThemeColors; the
	 * indicators use primaryColor to mean a mode is on and accentColor to mean it is off.
	 */
	private int accentColor = 0xdfffffff;

	/**
	 * The view is looked up on each call and the method returns early when the control layout has
	 * no shuffle indicator. SHUFFLE keeps the current drawable and tints it primary; SEQUENTIAL
	 * and any other value reset the drawable and tint it accent.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleStatus = findViewById(R.id.indicator_shuffle);

		if (shuffleStatus == null) return;

		int color = 0;
		switch (shuffleMode) {
			case SHUFFLE:
				color = primaryColor;
				break;
			case SEQUENTIAL:
			default:
				shuffleStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = accentColor;
				break;
		}
		shuffleStatus.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
	}

	@SuppressWarnings("SameParameterValue")
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}

		Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !audioServicePlaylist.isEquivalent(playlist)) audioServicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Stored under PLAYLIST_MODE with commit, which writes synchronously, so
			// resolveShuffleMode sees the new value at once.
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// The options menu passes null and so changes the mode silently; the shuffle indicator
		// passes a message and gets a toast.
		if (message != null && message.length() > 0) showToast(message);
	}

	/**
	 * Each mode sets its own drawable: ONE_TRACK uses the repeat-one icon tinted primary,
	 * ALL_TRACKS the repeat icon tinted primary, and OFF the repeat icon tinted accent. The final
	 * setColorFilter decides the tint in every case.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatStatus = findViewById(R.id.indicator_repeat);

		if (repeatStatus == null) return;

		int color = 0;
		switch (repeatMode) {
			case ONE_TRACK:
				repeatStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = primaryColor;
				break;
			case ALL_TRACKS:
				repeatStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatStatus.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = primaryColor;
				break;
			case OFF:
			default:
				repeatStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = accentColor;
				break;
		}
		repeatStatus.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
	}

	@SuppressWarnings("SameParameterValue")
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) audioService.setRepeatMode(repeatMode);

		if (playlist != null) playlist.repeatMode = repeatMode;

		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) showToast(message);
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; the cancel
	 * listener covers back presses and taps outside the dialog, which call neither button.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		AlertDialog dialog = builder.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create();

		dialog.show();
	}

	private ImageButton playButton;

	private ImageButton pauseButton;

	/**
	 * Pause is shown only when the caller reports playing and the service holds this playlist;
	 * otherwise play is shown. Passing true while the service plays another playlist still shows
	 * play. The button references are cached after their first lookup.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingCurrentPlaylist();

		if (playButton == null) playButton = findViewById(R.id.play);
		if (playButton != null) playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

		if (pauseButton == null) pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
	}

	// The last live stream whose statistics could not be fetched.
	//
	volatile String lastHtml;

	/**
	 * Returns false for null and true for any URL that differs from lastHtml. For example, with
	 * lastHtml "u" a live item whose uri is "u" gives false, so onPrepareDialog skips the download
	 * for it.
	 */
	private boolean isNewHtml(String html) {
		if (html == null) return false;
		return !html.equals(lastHtml);
	}

	// Synchronize UI with service state.
	//
	private void refreshPlaybackUi() {
		// The seek bar is looked up again on each call because onStop sets the field to null;
		// without a seek bar in the layout nothing is synced.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar == null) return;

		// When no service is bound or it plays another playlist, the controls go back to their
		// idle state: seek bar disabled at 0, times "0:00", title no_track, blinking stopped, and
		// rows redrawn.
		if (audioService == null || !isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) adapter.notifyDataSetChanged();
		}
		else {
			seekBar.setEnabled(true);

			// Until the service reports prepared, duration and position are not read and the bar
			// stays at 0. A value of -1 from getCurrentPosition or getDuration is shown as "0:00".
			if (audioService.isPrepared()) {
				int duration = audioService.getDuration();
				seekBar.setMax(duration);

				// The service's text replaces the title only when no title is shown yet or the
				// title is no_track, so a title set by a broadcast is not overwritten.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int currentPosition = audioService.getCurrentPosition();
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					String text = TimeFormatter.format(currentPosition);
					setCurrentTime(text);
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				duration = audioService.getDuration();
				if (duration != -1) {
					String text = TimeFormatter.format(duration);
					setTotalTime(text);
				}
				else {
					setTotalTime("0:00");
				}

				boolean playing = audioService.isPlaying();
				// Starts the once-a-second progress ticks; progressRunnable keeps reposting itself
				// while the service reports playing.
				if (playing) seekBar.postDelayed(progressRunnable, 1000);
			}
			else {
				seekBar.setProgress(0);
			}

			// The listener is replaced on every refresh. Only user drags seek the service, and
			// only while it plays this playlist; the time label follows the drag either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					// Do nothing here for now...
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isPlayingCurrentPlaylist()) audioService.seekTo(progress);
						String text = TimeFormatter.format(progress);
						setCurrentTime(text);
					}
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Do nothing here...
				}
			});

			// Update the play/pause buttons.
			//
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Holds the shuffle and repeat preferences. List position and player state go to
	 * getPreferences, the activity's own default file, not to this one.
	 */
	private static final String SHARED_PREFERENCES_FILENAME = "com.lordezo.meriam.AudioActivity";

	private SharedPreferences getPrefs() {
		return getSharedPreferences(SHARED_PREFERENCES_FILENAME, MODE_PRIVATE);
	}


	// Whether the refresh action is shown in the options menu.
	//
	private boolean needRefresh;

	// Gets set right before the configuration changes.
	//
	private boolean configChanging;

	/**
	 * Both are set in onCreate; the other methods assume recyclerView is non-null from then on.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Creates the adapter on the first call and otherwise swaps in the current playlist, then
	 * restores the saved scroll position. If a playlist and a service are both present, it also
	 * starts any pending autoplay, which makes it one of the two places autoplay can fire, the
	 * other being onServiceConnected.
	 */
	private void refreshList() {
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new TrackAdapter(this, this, this, playlist, R.layout.audio_list_row_audio301665));
		}
		else {
			TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// This reads as isStopped() || (isPaused() && !samePlaylist). A paused service is only
				// taken over when it holds a different playlist.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				// Cleared whether or not the track started, so the intent's track is tried only
				// once.
				autoPlayTrack = -1;
			}
			else {
				// With nothing pending the method ends here; autoPlayPending is already false.
				if (!autoPlayPending) return;
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	// Stuff for changing tracks or seeking within the current track
	//
	private String statusText;

	/**
	 * Cached after the first lookup. onStop and playTrack reset titleView to null so the next
	 * setTrackTitle finds it again.
	 */
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * statusText keeps the last title even when the view is missing; onSaveInstanceState saves it,
	 * and several branches compare it with no_track to tell whether a real title is shown.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) titleView = findViewById(R.id.track_title);
		if (titleView != null) titleView.setText(title);
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(time);
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(time);
	}

	// The seek bar and progress display.
	//
	private SeekBar seekBar;

	/**
	 * Created on the thread that constructs the activity and used to run dialog and UI work from
	 * lookup callbacks.
	 */
	private final Handler handler = new Handler();

	/**
	 * One tick copies the service position into the seek bar and time label and, while playing,
	 * posts itself again one second later. It stops once the service is gone, the seek bar field
	 * is cleared by onStop, or playback stops.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) return;

			if (seekBar == null) return;

			int currentPosition = audioService.getCurrentPosition();
			if (currentPosition != -1) {
				seekBar.setProgress(currentPosition);
				String currentTime = TimeFormatter.format(currentPosition);
				setCurrentTime(currentTime);
			}
			else {
				seekBar.setProgress(currentPosition);
				setCurrentTime("0:00");
			}
			boolean playing = audioService.isPlaying();
			if (playing) seekBar.postDelayed(progressRunnable, 1000);
		}
	};

	// Blinker.
	//

	private Blinker blinker = new Blinker(new Runnable() {
		// Each tick shows the current time if blinkOn is true and hides it otherwise, then flips
		// blinkOn, so successive ticks alternate between visible and hidden.
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	private boolean blinkOn = false;

	/**
	 * Forces the time visible after stopping, so a blink stopped halfway does not leave it hidden.
	 * It does nothing until the time view has been looked up.
	 */
	private void stopBlink() {
		if (blinker == null) return;
		if (currentTimeView == null) return;
		blinker.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}

	// Track info handling.
	//
	boolean showingTrackInfo;
	/**
	 * These strings hold the contents of the track info dialog. showTrackInfo fills them,
	 * onPrepareDialog displays them and hides each row whose value is null or empty, and
	 * onSaveInstanceState and onCreate carry them across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	/**
	 * The item whose info is being fetched. It is set before showDialog(GET_TRACK_INFO) and
	 * parcelled on save, so a recreated screen restarts the lookup when it prepares that dialog
	 * again.
	 */
	AudioItem pendingItem;

	/**
	 * The running lookup: an asset or stream metadata task or a Downloader. It is cancelled in
	 * onDestroy and when the progress dialog is cancelled, and cleared by showTrackInfo.
	 */
	MetadataTask pendingTask;

	/**
	 * Inflated in onCreateDialog. onPrepareDialog fills it, and onSaveInstanceState reads its
	 * scroll position.
	 */
	private View trackInfoView;

	// Display rotation at creation.
	//
	private int rotation = -1;

	/**
	 * -1 means none. It is read from the "AutoPlayTrack" extra only on a fresh creation and
	 * consumed by whichever of refreshList or onServiceConnected first finds both a playlist and a
	 * service.
	 */
	private int autoPlayTrack = -1;

	// Whether the first track should start once the service and playlist are ready.
	//
	private boolean autoPlayPending;

	// The playlist can be expanded into cached track items.
	//
	private boolean playlistExpandable;

	// Show the refresh progress once the menu item exists.
	//
	private boolean progressWhenReady;

	// The option menu.
	//
	private MenuItem refreshItem;

	// Load and save the playlist.
	//
	private Playlist playlist;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private AdController adController;

	// Download and cache files support.
	//
	private AudioCacheService audioCacheService;
	/**
	 * True between a cache connection and onStop; onStart binds again only when it is false.
	 */
	private boolean cacheBound;

	/**
	 * On each connection the cache service is pointed at "audio_cache.dat", a merge of
	 * "Audio301665_cache.dat" is scheduled, and a new CacheSyncTask is started with this activity
	 * as owner. onStop cancels that task.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			LocalBinder binder = (LocalBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.scheduleMerge("Audio301665_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.owner = Audio301665.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			adController = null;
		}
	};

	// Ensure write access to external storage, then set the ringtone.
	//
	private void ensureStorageThenSet(final int requestCode, final int trackIndex) {
		// The request is stored before anything else, because the rationale dialog and
		// onRequestPermissionsResult pick it up from these fields rather than from the parameters.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
		    != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, the request waits for the dialog: a positive answer asks
			// for the permission with the stored code, and a negative answer or a cancel drops the
			// pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				//noinspection ConstantConditions
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
								case Dialog.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio301665.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
									break;
								case Dialog.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
				return;
			}

			// No explanation needed; simply request the permissions.
			//
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}

		// The permission is already granted, so the ringtone is set now. An unknown request code
		// does nothing, and the pending request is cleared afterwards either way.
		switch (requestCode) {
			case PICK_RINGTONE:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case PICK_NOTIFICATION_SOUND:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PICK_ALARM_SOUND:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Checks run in order and the first failure shows a toast: storage mounted, a playlist
	 * present, a valid index, not a live stream, and for ringtones a phone. The work goes to
	 * SetRingtoneService with the item, the playlist's audio folder and the type; its outcome
	 * comes back as a broadcast to SetRingtoneReceiver.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		if (!isStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		// Only the ringtone type needs a phone; notification and alarm sounds pass this check on a
		// device without one.
		if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.lordezo.meriam.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.lordezo.meriam.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
		intent.putExtra("com.lordezo.meriam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	/**
	 * Gives the label used in the error toasts. Any type other than the three RingtoneManager
	 * constants throws IllegalArgumentException; the callers here pass only those three.
	 */
	private String ringtoneTypeLabel(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (null != item) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) startRefreshProgress();
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Until the menu exists there is no item to change, so progressWhenReady defers the spinner;
	 * onCreateOptionsMenu starts it later, and the flag is saved across recreation as
	 * "StartProgressWhenActionReady".
	 */
	private void startRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			progressWhenReady = false;
		}
		else {
			// Start it once the menu item exists.
			progressWhenReady = true;
		}
	}

	/**
	 * Clears both the action view and any deferred request, so a spinner requested before the menu
	 * existed does not appear later.
	 */
	private void stopRefreshProgress() {
		if (refreshItem != null) MenuItemCompat.setActionView(refreshItem, null);
		progressWhenReady = false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		//noinspection SwitchStatementWithoutDefaultBranch
		switch (item.getItemId()) {
			case R.id.refresh:
				// The list position is saved before expanding because the new playlist arrives
				// later through PLAYLIST_EXPANDED, and refreshList then restores that position.
				saveListPosition();
				expandPlaylist();
				eventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.share: {
				// The share text prefers the service's current track with its optional URL, then
				// the playlist's current item, then the app name.
				String shareText = "";
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						//noinspection ConstantConditions
						shareText = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (shareText.length() > 0) shareText += " ";
						shareText += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Without a prepared service, the share text comes from the local playlist's
					// current item through nowPlayingText.
					shareText = nowPlayingText(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) shareText =
					//noinspection ConstantConditions
					getString(R.string.listening_to, AppInfo.getAppName(this, appAccentColor));

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
			}
		}

		if (!handled) handled = super.onOptionsItemSelected(item);

		return handled;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) checkedItem.setChecked(true);
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = resolveRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) checkedItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * savedShuffleMode returns a value whenever preferences are available, defaulting to
	 * SEQUENTIAL, so the playlist and service fallbacks apply only when getPrefs returns null.
	 */
	private Playlist.ShuffleMode resolveShuffleMode() {
		Playlist.ShuffleMode mode = savedShuffleMode();
		if (mode == null) {
			if (playlist != null) mode = playlist.shuffleMode;
			else if (audioService != null) mode = audioService.getShuffleMode();
			else mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Same order as resolveShuffleMode: preferences first, with OFF as their default, then the
	 * playlist, then the service, then OFF.
	 */
	private Playlist.RepeatMode resolveRepeatMode() {
		Playlist.RepeatMode mode = savedRepeatMode();
		if (mode == null) {
			if (playlist != null) mode = playlist.repeatMode;
			else if (audioService != null) mode = audioService.getRepeatMode();
			else mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
	 */
	private Playlist.RepeatMode savedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			return Playlist.RepeatMode.valueOf(mode);
		}
		return null;
	}

	private Playlist.ShuffleMode savedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			return Playlist.ShuffleMode.valueOf(mode);
		}
		return null;
	}

	/**
	 * Reads "listIndex" from the activity's own preferences, defaulting to 0, and scrolls the list
	 * so that row is shown.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the first fully visible row, plus the playlist's player state name and current index
	 * when a playlist exists. onPause and the refresh action call it.
	 */
	private void saveListPosition() {
		if (layoutManager == null) return;
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		// No fully visible row is saved as 0.
		if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
		//noinspection WrongConstant
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio301665_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * The common guard for service-driven UI: true only when a service is bound and its playlist
	 * counts as the same as the one shown here according to isSamePlaylist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Left empty, so the superclass version of this hook does not run.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * A primaryColor of -1 means: take the primary color from the toolbar theme, or keep the
	 * current one when there is no toolbar theme. The accent is the toolbar theme's secondary
	 * color for that primary, or the primary itself. Transport buttons and text get the primary
	 * and the two indicators get the accent.
	 */
	private void applyThemeColors(int primaryColor) {
		if (primaryColor == -1) {
			int toolbarThemeResource = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResource != 0) {
				Context toolbarThemeContext = ThemeUtils.wrapContext(this, toolbarThemeResource);
				this.primaryColor = ThemeUtils.getPrimaryColor(toolbarThemeContext);
			}
		}
		else {
			this.primaryColor = primaryColor;
		}

		this.accentColor = this.primaryColor;

		int toolbarThemeResource = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResource != 0) {
			Context toolbarThemeContext = ThemeUtils.wrapContext(this, toolbarThemeResource);
			this.accentColor = ThemeUtils.getSecondaryColor(toolbarThemeContext, this.primaryColor);
		}

		ImageView play = findViewById(R.id.play);
		if (play != null) play.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);

		ImageView pause = findViewById(R.id.pause);
		if (pause != null) pause.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);

		TextView track = findViewById(R.id.track_title);
		if (track != null) track.setTextColor(this.primaryColor);

		TextView time = findViewById(R.id.time_current);
		if (time != null) time.setTextColor(this.primaryColor);

		ImageView prev = findViewById(R.id.prev);
		if (prev != null) prev.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);

		ImageView next = findViewById(R.id.next);
		if (next != null) next.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);

		ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) shuffleIndicator.setColorFilter(this.accentColor, android.graphics.PorterDuff.Mode.SRC_IN);

		ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) repeatIndicator.setColorFilter(this.accentColor, android.graphics.PorterDuff.Mode.SRC_IN);

		TextView totalTime = findViewById(R.id.time_total);
		if (totalTime != null) totalTime.setTextColor(this.primaryColor);
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarSwatch, int primaryColor) {
		if (toolbarSwatch != -1) {
			toolbarColor = toolbarSwatch;
			LinearLayout controlsContainer = findViewById(R.id.music_controls);
			if (controlsContainer != null) controlsContainer.setBackgroundColor(toolbarColor);
		}

		applyThemeColors(primaryColor);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		this.setToolbarTitle(R.string.Audio301665_activity_title);

		// NO_ID keeps the inflated layout's own id instead of overriding it with one chosen here;
		// when inflation yields no view the stub is hidden.
		ViewStub controlsStub = findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View inflatedView = controlsStub.inflate();
			if (inflatedView == null) controlsStub.setVisibility(View.GONE);
		}

		if (playButton == null) playButton = findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null) pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);

		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);

		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) shuffleIndicator.setOnClickListener(this);

		ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) repeatIndicator.setOnClickListener(this);

		recyclerView = findViewById(R.id.recycler);
		// The layout must contain R.id.recycler; every use of recyclerView after this point
		// assumes it.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appAccentColor == -1) appAccentColor = AppInfo.getAccentColor(this);

		// Handle getting current state.
		//
		boolean restoringTrackInfo = false;
		// Restores what onSaveInstanceState wrote under the same keys. A pending track-info item,
		// or a track info dialog that was showing, marks the screen as restoring track info.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			lastHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) restoringTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// See if there's an autoplay track to start up. A recreated screen has already started it.
		//
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the playlist manager is not already loading or expanding, this screen starts the
		// work itself; otherwise it waits for the manager's broadcast.
		if (!Audio301665_PlaylistManager.isLoadingOrExpanding(this)) {

			playlistExpandable = Playlist.isExpandable(this, R.array.Audio301665_track_types, R.array.Audio301665_track_files);

			if (playlistExpandable) {
				needRefresh = true;
				// An expandable playlist is loaded from the saved file, normally with a maximum
				// age of one day (86400000 ms). While track info is being shown or restored, a
				// maximum age of 0 is passed instead.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? MILLISECONDS_IN_A_DAY : 0L);
			}
			else {
				// A fixed playlist is built synchronously from the four resource arrays with the
				// resolved modes, using the same id that expandPlaylist gives its playlist.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio301665/playlist_3";

				expander = expander.fromResources(this,
					R.array.Audio301665_track_files,
					R.array.Audio301665_track_titles,
					R.array.Audio301665_track_descriptions,
					R.array.Audio301665_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = resolveShuffleMode();
				expander.repeatMode = resolveRepeatMode();
				expander.className = this.getClass().getName();
				playlist = expander.build();

				refreshList();
			}
		}
		else {
			// While the manager is busy, the flags are recomputed only on a fresh start, since a
			// recreated screen restored them from the bundle. The playlist arrives through
			// PlaylistManagerReceiver once onStart registers it.
			if (savedInstanceState == null) {
				needRefresh = Playlist.isExpandable(this, R.array.Audio301665_track_types, R.array.Audio301665_track_files);
				playlistExpandable = needRefresh;
			}
			if (Audio301665_PlaylistManager.isExpanding(this)) startRefreshProgress();
		}

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout content = findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, content);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) rotation = display.getRotation();

		// Colors the controls from the theme now; onToolbarSwatchReady may color them again later
		// with a swatch.
		applyThemeColors(-1);
	}

	/**
	 * A missing TelephonyManager counts as a phone; only a reported PHONE_TYPE_NONE returns false.
	 */
	private boolean hasPhone() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout content = findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, content);
	}

	@Override
	public void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case SHOW_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				dialog = builder
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			}
			case GET_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(GET_TRACK_INFO);
						}
					}
				});
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == SHOW_TRACK_INFO) {
			// Returns when no info is flagged as showing or the view was never inflated.
			if (!showingTrackInfo) return;
			if (trackInfoView == null) return;

			// Set the track title.
			//
			String title = trackInfoTitle == null || trackInfoTitle.length() <= 0
				? getString(R.string.track_has_no_title)
				: trackInfoTitle;

			// A null or empty title shows track_has_no_title; unlike the other fields, the title
			// row is never hidden.
			TextView dialogText = trackInfoView.findViewById(R.id.title_text);
			if (dialogText != null) dialogText.setText(title);

			// Set the artist field, if valid. Otherwise, hide the field and heading..
			//
			View heading = trackInfoView.findViewById(R.id.artist_heading);
			// Each optional field below follows one rule: null or empty hides its heading, divider
			// line and text, and any other value shows all three with the text set.
			View split = trackInfoView.findViewById(R.id.artist_line);
			dialogText = trackInfoView.findViewById(R.id.artist_text);

			if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
				if (heading != null) heading.setVisibility(View.GONE);
				if (split != null) split.setVisibility(View.GONE);
				if (dialogText != null) dialogText.setVisibility(View.GONE);
			}
			else {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (split != null) split.setVisibility(View.VISIBLE);
				if (dialogText != null) {
					dialogText.setText(trackInfoArtist);
					dialogText.setVisibility(View.VISIBLE);
				}
			}

			// Set the album field, if valid. Otherwise, hide the field and heading.
			//
			heading = trackInfoView.findViewById(R.id.album_heading);
			split = trackInfoView.findViewById(R.id.album_line);
			dialogText = trackInfoView.findViewById(R.id.album_text);

			if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
				if (heading != null) heading.setVisibility(View.GONE);
				if (split != null) split.setVisibility(View.GONE);
				if (dialogText != null) dialogText.setVisibility(View.GONE);
			}
			else {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (split != null) split.setVisibility(View.VISIBLE);
				if (dialogText != null) {
					dialogText.setText(trackInfoAlbum);
					dialogText.setVisibility(View.VISIBLE);
				}
			}

			// Set the year field, if valid. Otherwise, hide the field and heading.
			//
			heading = trackInfoView.findViewById(R.id.year_heading);
			split = trackInfoView.findViewById(R.id.year_line);
			dialogText = trackInfoView.findViewById(R.id.year_text);

			if (trackInfoYear == null || trackInfoYear.length() <= 0) {
				if (heading != null) heading.setVisibility(View.GONE);
				if (split != null) split.setVisibility(View.GONE);
				if (dialogText != null) dialogText.setVisibility(View.GONE);
			}
			else {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (split != null) split.setVisibility(View.VISIBLE);
				if (dialogText != null) {
					dialogText.setText(trackInfoYear);
					dialogText.setVisibility(View.VISIBLE);
				}
			}

			// Set the shoutcast field, if valid. Otherwise, hide the field and heading.
			//
			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			split = trackInfoView.findViewById(R.id.shoutcast_line);
			dialogText = trackInfoView.findViewById(R.id.shoutcast_text);

			if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
				if (heading != null) heading.setVisibility(View.GONE);
				if (split != null) split.setVisibility(View.GONE);
				if (dialogText != null) dialogText.setVisibility(View.GONE);
			}
			else {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (split != null) split.setVisibility(View.VISIBLE);
				if (dialogText != null) {
					dialogText.setText(trackInfoShoutcast);
					dialogText.setVisibility(View.VISIBLE);
				}
			}

			// Set the description field, if not empty. Otherwise, hide the field and heading.
			//
			heading = trackInfoView.findViewById(R.id.description_heading);
			split = trackInfoView.findViewById(R.id.description_line);
			dialogText = trackInfoView.findViewById(R.id.description_text);

			if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
				if (heading != null) heading.setVisibility(View.GONE);
				if (split != null) split.setVisibility(View.GONE);
				if (dialogText != null) dialogText.setVisibility(View.GONE);
			}
			else {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (split != null) split.setVisibility(View.VISIBLE);
				if (dialogText != null) {
					dialogText.setText(trackInfoDescription);
					dialogText.setVisibility(View.VISIBLE);

					// The scroll is posted so it runs after the dialog has laid out its text;
					// trackInfoScrollY is 0 after showTrackInfo and the saved offset after
					// recreation.
					final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
		}

		else if (id == GET_TRACK_INFO) {
			// Without an item the progress dialog is removed in a posted runnable, after this
			// callback has returned.
			final AudioItem item = pendingItem;
			if (item == null) {
				if (handler != null) handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(GET_TRACK_INFO);
					}
				});
				return;
			}

			// SHOUTcast and most other streaming media don't work with this.
			//
			if (!item.type.isLiveStream()) {
				// Tags are read from bundled assets by AssetMetadataTask over a file descriptor,
				// and from any other non-live item by StreamMetadataTask over its uri. Either one
				// reports through the listener, which passes the tags to showTrackInfo.
				pendingItem = item;
				MediaMetadataListener listener = new MediaMetadataListener() {

					@Override
					public void onMetadataReceived(AudioItem metadata) {
						showTrackInfo(item, DownloadResult.empty(), metadata);
					}
				};

				if (item.isAsset()) {
					AssetMetadataTask metadataTask = new AssetMetadataTask(listener);
					pendingTask = metadataTask;
					try {
						String path = item.uri;
						// A recreated screen prepares this dialog again before its playlist has
						// loaded: without the folder the track counts as one that cannot be opened.
						if (playlist == null) throw new IOException("No playlist for " + path);
						String folder = playlist.audioFolder;
						// For example, folder "audio" and uri "a.mp3" open "audio/a.mp3". A null
						// or empty folder opens the uri as it stands.
						if (folder != null && !"".equals(folder)) path = folder + "/" + path;

						// openFd throws IOException when the asset cannot be opened; the catch
						// then shows the info without tags, posted so it runs after this callback.
						AssetFileDescriptor afd = getAssets().openFd(path);
						metadataTask.execute(afd);
					}
					catch (IOException e) {
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if (handler != null) handler.post(new Runnable() {
							@Override
							public void run() {
								showTrackInfo(item, DownloadResult.empty(), null);
							}
						});
					}

					return;
				}

				StreamMetadataTask metadataTask = new StreamMetadataTask(listener);
				pendingTask = metadataTask;
				metadataTask.execute(item.uri);
				return;
			}

			// If it's live, don't hit it again if we're still getting the same HTML.
			//
			if (isNewHtml(item.uri)) {
				// A live item gets listener statistics from Downloader. onResult passes the result
				// on to showTrackInfo, and onStatus records the URL so the next request for the
				// same stream skips the download.
				pendingItem = item;
				Downloader.DownloadListener listener = new Downloader.DownloadListener() {

					@Override
					public void onResult(DownloadResult result) {
						showTrackInfo(item, result, null);
					}

					@Override
					public void onStatus(String url, int errorCode) {
						// The stream's statistics could not be fetched: isNewHtml keeps this
						// stream from being fetched again.
						lastHtml = url;
					}
				};
				Downloader downloader = new Downloader(listener);
				// Kept as pendingTask so cancelling the progress dialog or destroying the screen
				// cancels the download.
				pendingTask = downloader;
				downloader.execute(item.uri);
				return;
			}

			// If it's not a new html, then don't download it again; just show the track metadata without a result.
			//
			showTrackInfo(item, DownloadResult.empty(), null);
		}
	}

	/**
	 * The pending fields are cleared at once. The UI work is posted to the main-thread handler,
	 * because the lookup's listener may report from elsewhere. tags holds the artist, album and year
	 * read from a bundled or remote track; it is null for a live stream and for a track without
	 * tags.
	 */
	private void showTrackInfo(final AudioItem item, final DownloadResult result, final AudioItem tags) {
		pendingTask = null;
		pendingItem = null;
		if (handler == null) return;

		handler.post(new Runnable() {
			@Override
			public void run() {
				// Removing the progress dialog here means the next showDialog(GET_TRACK_INFO)
				// creates a new one and starts a new lookup.
				removeDialog(GET_TRACK_INFO);

				String title = "";
				String statusString = "";

				// An empty result is recognized by reference to DownloadResult.empty(). Such
				// results show only the item's own title and description, and its tags.
				if (result == null || result == DownloadResult.empty()) {
					title = item.title;
				}
				else {
					String newLine = System.getProperty("line.separator");

					// A song title is added only when the result has a non-empty one.
					if (result.getSongTitle().length() > 0) {
						// For example, title "Song" with song title "Live set" gives "Song", two
						// line separators, then "Live set".
						title = item.title + newLine + newLine + result.getSongTitle();
					}
					else {
						title = item.title;
					}

					// A non-zero status selects the online label and zero the offline label. The
					// listener counts and the bitrate follow, each on its own line.
					if (result.status != 0) {
						statusString = getString(R.string.metadata_status_online);
					}
					else {
						statusString = getString(R.string.metadata_status_offline);
					}

					statusString += newLine +
									getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
									newLine +
									getString(R.string.metadata_peak_listeners, result.peakListeners) +
									newLine +
									getString(R.string.metadata_max_listeners, result.maxListeners) +
									newLine +
									getString(R.string.metadata_bitrate, result.bitrate);
				}

				trackInfoTitle = title;
				trackInfoShoutcast = statusString;
				// Without tags, artist, album and year are emptied, so onPrepareDialog hides those
				// rows.
				trackInfoArtist = tags != null ? tags.artist : "";
				trackInfoAlbum = tags != null ? tags.album : "";
				trackInfoYear = tags != null ? tags.year : "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;

				// The flag is set before showDialog because onPrepareDialog returns early when it
				// is false.
				showingTrackInfo = true;
				showDialog(Audio301665.SHOW_TRACK_INFO);

				isNewHtml(item.uri);
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		configChanging = false;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int track = item.getItemId();
		if (track == -1) return super.onContextItemSelected(item);

		int group = item.getGroupId();
		switch (group) {
			case SET_RINGTONE_GROUP:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						ensureStorageThenSet(PICK_RINGTONE, track);
					}
					else {
						requestWriteSettings(PICK_RINGTONE, track);
					}
				}
				break;
			case SET_NOTIFICATION_SOUND_GROUP:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						ensureStorageThenSet(PICK_NOTIFICATION_SOUND, track);
					}
					else {
						requestWriteSettings(PICK_NOTIFICATION_SOUND, track);
					}
				}
				break;

			case SET_ALARM_SOUND_GROUP:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						ensureStorageThenSet(PICK_ALARM_SOUND, track);
					}
					else {
						requestWriteSettings(PICK_ALARM_SOUND, track);
					}
				}
				break;

			case GET_TRACK_INFO_GROUP:
				if (playlist != null) {
					// The item is kept in pendingItem before the dialog opens because
					// onPrepareDialog reads it from there to start the lookup.
					AudioItem trackItem = playlist.getItem(track);
					if (trackItem != null) {
						pendingItem = trackItem;
						showDialog(GET_TRACK_INFO);
					}
				}
				break;

			case SHARE_ITEM_GROUP:
				if (shareEnabled) {
					String text;
					Intent shareIntent = null;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(track);
						if (audioItem != null) {
							text = nowPlayingText(audioItem);
							if (text.length() == 0) text =
								//noinspection ConstantConditions
								getString(R.string.listening_to, AppInfo.getAppName(this, appAccentColor));

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) startActivity(shareIntent);
				}
				break;

			// Download, then play when done.
			//
			case 11: {
				// Download, then play: a PLAY intent for this track with the playlist id, the
				// manager action prefix, the title and a PendingIntent that loads the saved
				// playlist is wrapped in a PendingIntent. The cache service fires it once the
				// download ends. Request codes come from IdGenerator so each PendingIntent is
				// distinct instead of matching an earlier one with the same code.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(track);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						int requestCode = IdGenerator.nextId();
						Playlist currentPlaylist = this.playlist;
						String itemTitle = audioItem.title;

						Intent playIntent = new Intent("com.lordezo.meriam.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.lordezo.meriam.extra.TRACK_INDEX", track);
						playIntent.putExtra("com.lordezo.meriam.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.lordezo.meriam.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.lordezo.meriam.extra.PLAYLIST_MANAGER_PREFIX",
							Audio301665_PlaylistManager.getActionPrefix());
						if (itemTitle != null && !itemTitle.isEmpty()) {
							playIntent.putExtra("com.lordezo.meriam.extra.TITLE", itemTitle);
						}

						Intent loadIntent = Audio301665_PlaylistManager.createLoadIntent(this, "Audio301665_playlist.json");
						playIntent.putExtra("com.lordezo.meriam.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

						if (pendingIntent != null) {
							// A bound cache service is called directly; otherwise the same
							// download, with autoplay and the play intent, is sent to it as a
							// DOWNLOAD action.
							if (audioCacheService != null) {
								audioCacheService.requestDownload(audioItem.uri, false, true, pendingIntent);
							}
							else {
								Intent downloadIntent = new Intent("com.lordezo.meriam.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.lordezo.meriam.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.lordezo.meriam.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.lordezo.meriam.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}
							eventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}

			// Queue a download.
			//
			case 12: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(track);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Queues without autoplay, through the DOWNLOAD action when the cache
						// service is not bound, or through enqueueDownload when it is.
						if (audioCacheService == null) {
							Intent downloadIntent = new Intent("com.lordezo.meriam.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.lordezo.meriam.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.lordezo.meriam.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						else {
							audioCacheService.enqueueDownload(audioItem.uri);
						}
					}
				}
				break;
			}

			// Cancel a download.
			//
			case 13: {
				// Cancelling needs the bound cache service; without it the entry does nothing.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(track);
					if (audioItem != null) {
						this.audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}

			// Play the track.
			//
			case 14:
			case 15: {
				playTrack(track);
				eventName();
				getActivityTitleForAnalytics();
				break;
			}

			// Pause the track.
			//
			case 16: {
				// Acts only when the row is the current track of the playlist the service holds;
				// for any other row the entry does nothing.
				if (audioService == null || playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || !playlist.isCurrentIndex(track)) {
					break;
				}
				audioService.startPosition = 0;
				audioService.setAutoStart(false);
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
				break;
			}

			// Stop the track.
			//
			case 17: {
				if (audioService == null || playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || !playlist.isCurrentIndex(track)) {
					break;
				}
				audioService.startPosition = 0;
				audioService.setAutoStart(false);
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
				break;
			}

			// Restart the track from the beginning.
			//
			case 18:
				// For the service's current track this also seeks playback to 0. For any other row
				// only the stored cache progress is reset, which needs the bound cache service.
				// Rows are redrawn only when something changed.
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null) audioCacheService.setProgress(playlist.getUri(track), 0);
						changed = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(track), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;

			// Delete the download.
			//
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(track);
					if (audioItem != null) {
						// Deletes through the DELETE action when the cache service is not bound,
						// otherwise through deleteDownload.
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent("com.lordezo.meriam.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.lordezo.meriam.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
						else {
							audioCacheService.deleteDownload(audioItem.uri);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		// Every recognised group reports the item as handled, even when its checks let nothing
		// happen.
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PICK_RINGTONE:
				if (grantResults.length > 0
				    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case PICK_NOTIFICATION_SOUND:
				if (grantResults.length > 0
				    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case PICK_ALARM_SOUND:
				if (grantResults.length > 0
				    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Set up the service infrastructure.
		//
		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			Intent startIntent = new Intent("com.lordezo.meriam.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.lordezo.meriam.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("com.lordezo.meriam.AudioCache.action.START", null, this, AudioCacheService.class),
				cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Listen for broadcasts from the services.
		//
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lordezo.meriam.broadcast.STATE_CHANGED");
			filter.addAction("com.lordezo.meriam.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lordezo.meriam.broadcast.POSITION_CHANGED");
			filter.addAction("com.lordezo.meriam.broadcast.TRACK_CHANGED");
			filter.addAction("com.lordezo.meriam.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lordezo.meriam.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.lordezo.meriam.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lordezo.meriam.Audio301665.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.lordezo.meriam.Audio301665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.lordezo.meriam.Audio301665.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.lordezo.meriam.Audio301665.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.lordezo.meriam.Audio301665.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Synchronize UI with current state.
		//
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio301665_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Unregister broadcast receivers
		//
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clear service state.
		//
		titleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.onRestart();
			PlaylistStatus status = Audio301665_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) expandPlaylist();
			else if (status == PlaylistStatus.SAVED) loadPlaylist(MILLISECONDS_IN_A_DAY);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		// Save the track info.
		//
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save the current UI status.
		//
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	// Playlist manager support.
	//
	private final static long MILLISECONDS_IN_A_DAY = 86400000L;

	/**
	 * The playlist goes to the manager through its static setCurrentPlaylist before the SAVE
	 * action starts, because the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.lordezo.meriam.Audio301665.PlaylistManager.action.SAVE", null, this, Audio301665_PlaylistManager.class);
		saveIntent.putExtra("com.lordezo.meriam.PlaylistManager.extra.FILENAME", "Audio301665_playlist.json");
		Audio301665_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes
	 * PlaylistManagerReceiver call expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent("com.lordezo.meriam.Audio301665.PlaylistManager.action.LOAD", null, this, Audio301665_PlaylistManager.class);
		loadIntent.putExtra("com.lordezo.meriam.PlaylistManager.extra.FILENAME", "Audio301665_playlist.json");
		loadIntent.putExtra("com.lordezo.meriam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Gives the manager a new playlist shell with the fixed id and the resolved modes, plus the
	 * four resource array ids, and asks it to save after expanding. The refresh spinner runs until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.lordezo.meriam.Audio301665.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio301665_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio301665/playlist_3";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = resolveShuffleMode();
		expander.repeatMode = resolveRepeatMode();
		expander.className = this.getClass().getName();

		Audio301665_PlaylistManager.setCurrentPlaylist(expander.build());

		expandIntent.putExtra("com.lordezo.meriam.PlaylistManager.extra.FILES_RES_ID", R.array.Audio301665_track_files);
		expandIntent.putExtra("com.lordezo.meriam.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio301665_track_titles);
		expandIntent.putExtra("com.lordezo.meriam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio301665_track_descriptions);
		expandIntent.putExtra("com.lordezo.meriam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio301665_track_types);
		expandIntent.putExtra("com.lordezo.meriam.PlaylistManager.extra.FILENAME", "Audio301665_playlist.json");
		expandIntent.putExtra("com.lordezo.meriam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);
		startRefreshProgress();
	}

	// Carries the service's current track over to a newly loaded playlist and hands it to the service.
	//
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing without a service or a new playlist. A service with no playlist simply
		// receives the new one.
		if (audioService == null || newPlaylist == null) return;

		Playlist oldList = audioService.getPlaylist();
		if (oldList != null) {
			Playlist.prepareSync();

			// When the service's list does not match the current local one, the new list must be
			// the same playlist, or the service is left alone. The current track is the old index
			// if that entry is still the service's current item; otherwise the service's item is
			// searched in the new list, first as an item and then by its uri. An index that is not
			// valid in the new list is not applied.
			if (!oldList.matches(playlist)) {
				if (!oldList.isSamePlaylist(newPlaylist)) return;

				int currentIndex = oldList.getCurrentIndex();
				if (currentIndex == -1 || !AudioItem.areSameTrack(oldList.getItem(currentIndex), audioService.getCurrentItem())) {
					AudioItem item = audioService.getCurrentItem();
					if (item != null) {
						currentIndex = newPlaylist.indexOf(item);
						if (currentIndex == -1) {
							currentIndex = newPlaylist.indexOfUri(item.uri);
						}
					}
					else {
						currentIndex = -1;
					}
				}
				if (newPlaylist.isValidIndex(currentIndex)) newPlaylist.setCurrentIndex(currentIndex);
			}
			// The new list takes the service's playback state so it describes what is actually
			// playing.
			newPlaylist.playerState = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.startPosition = 0;
	}

	@Override
	public void onClick(View v) {
		if (v == null) return;

		int viewId = v.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.lordezo.meriam.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.lordezo.meriam.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				eventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (viewId == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (viewId == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				// Switch in and advance to the next requested track.
				//
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else {
				// Advance the track shown in the UI.
				//
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (viewId == R.id.indicator_shuffle) {
			// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE with a toast.
			Playlist.ShuffleMode mode = resolveShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat) {
			// The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
			// toast at each step.
			Playlist.RepeatMode mode = resolveRepeatMode();
			switch (mode) {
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
	}

	/**
	 * Started by cacheConnection and cancelled in onStop.
	 */
	private Audio301665.CacheSyncTask cacheSyncTask;

	// Incoming reports from the running service.
	//
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Synchronize relevant parts of the UI.
			//
			if (!isPlayingCurrentPlaylist()) return;

			if ("com.lordezo.meriam.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.lordezo.meriam.extra.STATE");
				intent.getIntExtra("com.lordezo.meriam.extra.PLAYER_TYPE", 0);

				// valueOf throws IllegalArgumentException if the state extra is missing or not a
				// PlaybackState name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
					case Preparing:
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;

					// The seek bar may have been cleared in onStop, so it is looked up again. A
					// real title is blanked while stopped, and the no_track text is kept.
					case Stopped:
						if (seekBar == null) seekBar = findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					// A full refresh restarts the progress ticks, which stop on their own whenever
					// playback is not running.
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;

					// Paused makes the current time blink until another state stops it.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) blinker.start();
						break;

					default:
						break;
				}

				// Refresh the list so the rows show the new state.
				//
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}

			else if ("com.lordezo.meriam.broadcast.POSITION_CHANGED".equals(action)) {
				// Positions arriving after onStop, when the seek bar field is null, are ignored.
				if (seekBar == null) return;

				int seekPosition = intent.getIntExtra("com.lordezo.meriam.extra.SEEK_POSITION", 0);
				seekBar.setProgress(seekPosition);
				String currentTime = TimeFormatter.format(seekPosition);
				setCurrentTime(currentTime);
			}

			else if ("com.lordezo.meriam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.lordezo.meriam.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else {
					// Suppresses the track title while stopped.
					//
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			}

			else if (!"com.lordezo.meriam.broadcast.TRACK_CHANGED".equals(action)
				&& "com.lordezo.meriam.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.lordezo.meriam.extra.ERROR_MESSAGE");
				if (text != null) setTrackTitle(text);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.lordezo.meriam.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.lordezo.meriam.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies the manager's results. LOADED and EXPANDED both adopt the manager's playlist with
	 * the resolved modes, sync it into the service, refresh the list and indicators, and give it
	 * to the service when it had none or played this one. LOADED also saves and refreshes the
	 * playback UI; NOT_LOADED starts an expansion; ERROR with ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.lordezo.meriam.Audio301665.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Only hand the playlist to the service if it has none or already plays this one.
				//
				boolean updateService = !(audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

				Playlist newPlaylist = Audio301665_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(resolveShuffleMode());
					updateRepeatIndicator(resolveRepeatMode());

					// Saves the loaded playlist with the modes just applied to it.
					savePlaylist();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlaybackUi();

					if (audioService != null && isPlayingCurrentPlaylist()
						&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) blinker.start();
					}
				}
			}

			else if ("com.lordezo.meriam.Audio301665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}

			else if ("com.lordezo.meriam.Audio301665.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Similar to PLAYLIST_LOADED.
				boolean updateService = !(audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

				Playlist newPlaylist = Audio301665_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(resolveShuffleMode());
					updateRepeatIndicator(resolveRepeatMode());

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Stops the spinner even when the manager returned no playlist.
				stopRefreshProgress();
			}

			else if (!"com.lordezo.meriam.Audio301665.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.lordezo.meriam.Audio301665.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.lordezo.meriam.PlaylistManager.extra.STATUS");
				if (statusString == null) return;

				// valueOf throws IllegalArgumentException for a status that is not a
				// PlaylistStatus name; a missing status already returned above.
				PlaylistStatus status = PlaylistStatus.valueOf(statusString);
				switch (status) {
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;
					default:
						break;
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * One Toast is reused and its text replaced, so quick repeated toggles update a single message
	 * instead of queuing several.
	 */
	private void showToast(String message) {
		if (message == null || message.length() <= 0) return;

		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	private Toast toast = null;

	/**
	 * Devices before Android M report write access as granted; from M on, Settings.System.canWrite
	 * decides.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;

		return Settings.System.canWrite(this);
	}

	/**
	 * Confirming opens the system write-settings screen for this package; the outcome is checked
	 * in onActivityResult under MODIFY_SETTINGS_RESULT.
	 */
	private void requestWriteSettings(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		//noinspection ConstantConditions
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case Dialog.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.lordezo.meriam"));
							startActivityForResult(intent, MODIFY_SETTINGS_RESULT);
							break;
						case Dialog.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The permission is checked again instead of relying on the result code. When granted, the
		// stored request moves on to the storage step; otherwise it is dropped.
		if (requestCode == MODIFY_SETTINGS_RESULT) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) ensureStorageThenSet(pendingRequestCode, pendingTrackIndex);
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * These flags decide which row menu entries are added and whether the matching actions run;
	 * share also depends on shareMenuEnabled for the options menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Storage counts as available only when its state is exactly MEDIA_MOUNTED, so read-only media
	 * fail this check.
	 */
	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// Builds the share text for an item.
	//
	private String nowPlayingText(AudioItem audioItem) {
		// For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)". With
		// isRemote, a space and the URL follow. Without a title, the URL alone is used.
		String trackTitle = "";

		if (audioItem != null) {
			if (audioItem.title != null && audioItem.title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean validArtist = (artist != null && artist.length() > 0);
				boolean validAlbum = (album != null && album.length() > 0);
				boolean validYear = (year != null && year.length() > 0);

				trackTitle = audioItem.title;

				// Only valid parts go inside the parentheses, separated by commas: artist and year
				// give "A, 1999", album alone gives "B", and with none of the three no parentheses
				// are added.
				if ((validArtist || validAlbum || validYear)) {
					trackTitle += " (";
					if (validArtist) {
						trackTitle += artist;
						if (validAlbum) {
							trackTitle += ", " + album;
						}
						if (validYear) {
							trackTitle += ", " + year;
						}
					}
					else if (validAlbum) {
						trackTitle += album;
						if (validYear) {
							trackTitle += ", " + year;
						}
					}
					else if (validYear) {
						trackTitle += year;
					}
					trackTitle += ")";
				}
				if (audioItem.isRemote()) {
					if (trackTitle.length() > 0) trackTitle += " ";
					trackTitle += audioItem.uri;
				}
			}
			else {
				if (audioItem.uri != null && audioItem.uri.length() > 0) {
					trackTitle = audioItem.uri;
				}
			}
		}

		//noinspection ConstantConditions
		return getString(R.string.listening_to, trackTitle);
	}

	/**
	 * Runs on a background thread with owner set before execute. For each tracked item in the
	 * playlist it clears the complete flag when isConnected is false or the local file is missing,
	 * and settles DOWNLOADED entries as complete or NONE. With a bound service it also requeues
	 * QUEUED downloads, marks stale PLAYING or STREAMING entries STOPPED, and copies the service's
	 * state onto the current item. It returns whether any row changed.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio301665 owner;

		@Override
		protected void onCancelled() {}

		@Override
		protected Object doInBackground(Object[] params) {
			boolean notifyDataSetChanged = false;
			if (owner.playlist != null && owner.audioCacheService != null) {
				// When NetworkUtils.isConnected() is false, complete items are marked partial,
				// just as when their file is missing.
				boolean onWifi = NetworkUtils.isConnected();
				boolean canDownload = NetworkUtils.isDownloadAllowed();

				if (owner.audioService != null) {
					// See if a track has started playing.
					//
					boolean playingCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// When the service plays another playlist, the empty item is used so no row
					// counts as the current track.
					AudioItem currentItem = playingCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

					int playlistLength = owner.playlist.size();
					AudioItem item;

					for (int index = 0; index < playlistLength && !this.isCancelled(); index++) {
						item = owner.playlist.getItem(index);
						if (item == null) continue;

						String key = item.uri;
						boolean matchesCurrentItem = item.isSameTrack(currentItem);

						// Items the cache does not track are skipped for the file checks but can
						// still take the playing state below.
						if (owner.audioCacheService.isTracked(key)) {

							CacheItem cacheItem = owner.audioCacheService.getCacheItem(key);

							if (cacheItem.complete) {
								// An item keeps its complete flag only if the cache is allowed,
								// its localFileName is non-empty and the file exists.
								if (!onWifi || owner.audioCacheService == null || cacheItem.localFileName == null || cacheItem.localFileName.length() <= 0 || !new File(owner.audioCacheService.getLocalPath(cacheItem.localFileName)).exists()) {
									// The file has disappeared from the cache. Mark it as a partial download.
									//
									owner.audioCacheService.setComplete(key, false);
									notifyDataSetChanged = true;
								}
							}
							else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
								if (!onWifi || owner.audioCacheService == null || cacheItem.localFileName == null || cacheItem.localFileName.length() <= 0 || !new File(owner.audioCacheService.getLocalPath(cacheItem.localFileName)).exists()) {
									// The file has disappeared from the cache.
									//
									owner.audioCacheService.setStatus(key, CacheItem.CacheItemStatus.NONE);
								}
								else {
									owner.audioCacheService.setComplete(key, true);
								}
								notifyDataSetChanged = true;
							}

							// Re-enqueue queued downloads when downloading is allowed.
							//
							CacheItem.CacheItemStatus state = cacheItem.status;
							// QUEUED entries are re-enqueued only when isDownloadAllowed is true
							// and the item is a downloadable non-live track.
							if (canDownload && state == CacheItem.CacheItemStatus.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									owner.audioCacheService.enqueueDownload(item.uri);
								}
							}

							// Mark items as stopped that are no longer the one being played.
							//
							else if (state == CacheItem.CacheItemStatus.PLAYING || state == CacheItem.CacheItemStatus.STREAMING) {
								if (!playingCurrentPlaylist || !matchesCurrentItem) {
									owner.audioCacheService.setStatus(key, CacheItem.CacheItemStatus.STOPPED);
									notifyDataSetChanged = true;
								}
							}
						}

						// Update the audio item with the state of the audio service whenever it's playing.
						//
						if (playingCurrentPlaylist && matchesCurrentItem) {
							if (owner.audioService.isPlaying()) {
								if (owner.audioService.isStreaming())
									owner.audioCacheService.setStatus(key, CacheItem.CacheItemStatus.STREAMING);
								else
									owner.audioCacheService.setStatus(key, CacheItem.CacheItemStatus.PLAYING);
								notifyDataSetChanged = true;
							}
							else if (owner.audioService.isPaused()) {
								owner.audioCacheService.setStatus(key, CacheItem.CacheItemStatus.PAUSED);
								notifyDataSetChanged = true;
							}
						}
					}
				}

				else {
					// Without a bound service, only the file checks run; playing statuses are left
					// as they are.
					int playlistLength = owner.playlist.size();

					for (int index = 0; index < playlistLength && !this.isCancelled(); index++) {
						AudioItem item = owner.playlist.getItem(index);
						if (item == null) continue;

						String key = item.uri;

						if (owner.audioCacheService.isTracked(key)) {

							CacheItem cacheItem = owner.audioCacheService.getCacheItem(key);

							if (cacheItem.complete) {
								if (!onWifi || owner.audioCacheService == null || cacheItem.localFileName == null || cacheItem.localFileName.length() <= 0 || !new File(owner.audioCacheService.getLocalPath(cacheItem.localFileName)).exists()) {
									// The file has disappeared from the cache. Mark it as a partial download.
									//
									owner.audioCacheService.setComplete(key, false);
									notifyDataSetChanged = true;
								}
							}
							else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
								if (!onWifi || owner.audioCacheService == null || cacheItem.localFileName == null || cacheItem.localFileName.length() <= 0 || !new File(owner.audioCacheService.getLocalPath(cacheItem.localFileName)).exists()) {
									// The file has disappeared from the cache.
									//
									owner.audioCacheService.setStatus(key, CacheItem.CacheItemStatus.NONE);
								}
								else {
									owner.audioCacheService.setComplete(key, true);
								}
								notifyDataSetChanged = true;
							}
						}
					}
				}
			}

			else if (owner.playlist != null) {
				AudioCacheService cacheService = owner.audioCacheService;
			}
			return notifyDataSetChanged;
		}

		@Override
		protected void onPostExecute(Object result) {
			// Refresh the list when cache states changed.
			//
			boolean notifyDataSetChanged = (Boolean) result;
			// A cancelled task, or a pass that changed nothing, leaves the list alone.
			if (!this.isCancelled() && notifyDataSetChanged && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onRowClick(int position) {
		if (position < 0) return;
		playTrack(position);
		eventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The local current index moves even when no service is bound, but playback starts only when
	 * the adapter returns an item and a service is bound. The title view is dropped so the next
	 * update finds it again, and the same play intent is used to bind when the connection is not
	 * up yet.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
		AudioItem selectedItem = adapter != null ? adapter.getItem(position) : null;
		if (selectedItem == null || audioService == null) return;

		audioService.setPlaylist(playlist);
		audioService.startPosition = 0;
		audioService.setAutoStart(false);
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.lordezo.meriam.extra.TRACK_INDEX", position);
		startService(intent);
		titleView = null;
		if (!serviceBound) {
			bindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			refreshPlaybackUi();
		}
	}

	@Override
	public void onCreateRowContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(GET_TRACK_INFO_GROUP, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasPhone())
				menu.add(SET_RINGTONE_GROUP, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(SET_NOTIFICATION_SOUND_GROUP, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(SET_ALARM_SOUND_GROUP, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(SHARE_ITEM_GROUP, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}
}
