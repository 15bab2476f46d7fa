package com.lordezo.meriam;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A background service that loads, expands, and saves playlists (in another
 * thread).
 * <p>
 * It receives these kinds of Intents:
 * <ul>
 * <li>{@link #ACTION_LOAD}: Loads a given playlist and returns it back in a
 * broadcast.</li>
 * <li>{@link #ACTION_EXPAND}: Expands the current playlist and returns it back
 * in a broadcast.</li>
 * <li>{@link #ACTION_SAVE}: Saves the current playlist to a file.</li>
 * <li>{@link #ACTION_CANCEL}: Cancels the running and the queued work.</li>
 * </ul>
 * </p>
 * <p>
 * The results are sent as local broadcasts with these actions:
 * <ul>
 * <li>{@link #BROADCAST_PLAYLIST_LOADED}: Playlist is loaded and ready.</li>
 * <li>{@link #BROADCAST_PLAYLIST_NOT_LOADED}: Playlist is not loaded.</li>
 * <li>{@link #BROADCAST_PLAYLIST_EXPANDED}: Expanded playlist ready</li>
 * <li>{@link #BROADCAST_PLAYLIST_SAVED}: Playlist data saved.</li>
 * <li>{@link #BROADCAST_ERROR}: Loading, expanding or saving failed or was
 * cancelled.</li>
 * </ul>
 * </p>
 * <p>
 * The important keys below allow extracting data from the Intent:
 * <ul>
 * <li>{@code FILENAME}: path and file name of a playlist</li>
 * <li>{@code FILES_RES_ID}: ID of a string-array resource containing the file
 * names of the segments of a playlist</li>
 * <li>{@code TITLES_RES_ID}: ID of a string-array resource containing the
 * titles of the segments of a playlist</li>
 * <li>{@code DESCRIPTIONS_RES_ID}: ID of a string-array resource containing the
 * descriptions of the segments of a playlist</li>
 * <li>{@code TRACK_TYPES_RES_ID}: ID of a string-array resource containing the
 * track-types of the segments of a playlist</li>
 * <li>{@code SAVE_AFTER_EXPANDING}: Whether an expanded playlist gets saved to
 * {@code FILENAME} (Boolean).</li>
 * <li>{@code PLAYLIST_ID}: The ID of the playlist</li>
 * <li>{@code MAX_AGE_MILLISECS}: The maximum age of the saved data (Long;
 * milliseconds). "0" or less means data of any age is accepted.</li>
 * <li>{@code STATUS}: See {@link PlaylistStatus}</li>
 * </ul>
 * </p>
 * 
 * @see android.content.Context#registerReceiver
 */
public class Audio305372_PlaylistManager extends IntentService {
	/**
	 * Prefix shared by the public action and broadcast names. The extra keys below use a different
	 * prefix, so the two sets of names never collide.
	 */
	private static final String ACTION_PREFIX = "com.lordezo.meriam.Audio305372.PlaylistManager.";
	/**
	 * Name of the {@link SharedPreferences} file holding the status.
	 */
	private static final String PREFS_NAME = "com.lordezo.meriam.Audio305372.PlaylistManager";
	/**
	 * Key of the status in {@link SharedPreferences}.
	 */
	private static final String KEY_STATUS = "STATUS";
	/**
	 * Extras are looked up by exact string, so senders and readers of the same intent must use
	 * these exact values.
	 */
	private static final String PLAYLIST_FILENAME = "com.lordezo.meriam.PlaylistManager.extra.FILENAME";
	private static final String MAX_AGE_MILLISECS = "com.lordezo.meriam.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.lordezo.meriam.PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_ID = "com.lordezo.meriam.PlaylistManager.extra.PLAYLIST_ID";
	private static final String FILES_RES_ID = "com.lordezo.meriam.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID = "com.lordezo.meriam.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = "com.lordezo.meriam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = "com.lordezo.meriam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING = "com.lordezo.meriam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Prefix for actions and broadcasts of this class.
	 */
	public static String getPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * "Load" action for {@link android.content.Intent}s meant for this class.
	 * <p>
	 * The important keys are described in the
	 * {@link Audio305372_PlaylistManager Audio305372_PlaylistManager class documentation}.
	 * </p>
	 * 
	 * @see #loadPlaylist
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX
			+ "action.LOAD";
	/**
	 * "Expand" action for {@link android.content.Intent}s meant for this class.
	 */
	public static final String ACTION_EXPAND = ACTION_PREFIX
			+ "action.EXPAND";
	/**
	 * "Save" action for {@link android.content.Intent}s meant for this class.
	 */
	public static final String ACTION_SAVE = ACTION_PREFIX
			+ "action.SAVE";
	/**
	 * "Cancel" action for {@link android.content.Intent}s meant for this class.
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX
			+ "action.CANCEL";
	/**
	 * "Loaded" broadcast.
	 * <p>
	 * The important keys are described in the {@link Audio305372_PlaylistManager
	 * Audio305372_PlaylistManager class documentation}.
	 * </p>
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	/**
	 * "Not_loaded" broadcast.
	 * <p>
	 * The important keys are described in the {@link Audio305372_PlaylistManager
	 * Audio305372_PlaylistManager class documentation}.
	 * </p>
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * "Expanded" broadcast.
	 * <p>
	 * The important keys are described in the {@link Audio305372_PlaylistManager
	 * Audio305372_PlaylistManager class documentation}.
	 * </p>
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	/**
	 * "Saved" broadcast.
	 * <p>
	 * The important keys are described in the {@link Audio305372_PlaylistManager
	 * Audio305372_PlaylistManager class documentation}.
	 * </p>
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	/**
	 * "Error" broadcast.
	 * <p>
	 * The important keys are described in the {@link Audio305372_PlaylistManager
	 * Audio305372_PlaylistManager class documentation}.
	 * </p>
	 */
	public static final String BROADCAST_ERROR = ACTION_PREFIX
			+ "broadcast.ERROR";
	/**
	 * Reference to the current playlist in memory.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The loader or saver that was used last, if any.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * The expander that was used last, if any.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Sends the result broadcasts.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * For communicating with other parts of the app. Also stored in
	 * {@link SharedPreferences}.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * For thread communication. If there are queued actions, this can be set to
	 * {@code true}, and cancel them.
	 */
	private volatile boolean cancelled;

	/**
	 * Creates an "Intent" to load a playlist in the background.
	 * 
	 * @return Intent
	 */
	static Intent createLoadIntent(Context ctx, final String filename) {
		// An age limit of 0 accepts saved data of any age. Without this extra, onHandleIntent
		// falls back to 86,400,000 ms (24 * 60 * 60 * 1000, one day).
		Intent i = new Intent(ACTION_LOAD, null, ctx,
				Audio305372_PlaylistManager.class);
		i.putExtra(PLAYLIST_FILENAME, filename);
		i.putExtra(MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Creates an object only (doesn't run).
	 */
	public Audio305372_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(Audio305372_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Loads a playlist from the given file, unless the saved data is too old.
	 * 
	 * @param filename
	 *            Filename and path for loading this playlist from.
	 * @param maxAge
	 *            Maximum age of the saved data in milliseconds; 0 or less
	 *            accepts any age.
	 * @return {@code null} if the playlist can't be loaded (not found, error,
	 *         too old, or cancelled). Otherwise, the loaded playlist.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		// Kept in a field so onStartCommand and onDestroy can cancel it from the main thread while
		// it runs on the worker thread.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		Playlist p = null;
		try {
			// Taken before loading, so the time spent reading does not add to the measured age.
			final long now = System.currentTimeMillis();
			loader.readHeader(this, filename);
			// cancelled or failed: nothing to return
			if (loader.isCancelled() || loader.isFailed()) {
				return null;
			}
			// Example: now 10,000 and lastModified 4,000 give an age of 6,000, accepted when
			// maxAge is at least 6,000. A negative age (modified in the future) is accepted only
			// when maxAge is 0 or less.
			final long fileAge = now - loader.timestamp;
			if (maxAge <= 0 || fileAge >= 0 && fileAge <= maxAge) {
				p = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// currentPlaylist is not set here. onHandleIntent sets it after this returns.
				AudioService.onPlaylistLoaded(p);
			} else {
				setStatus(PlaylistStatus.STALE);
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException must stay ahead of IOException, its superclass, or the
			// compiler rejects the later catch as unreachable.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		// Still null for stale, missing or unreadable data. The status set above tells these cases
		// apart.
		return p;
	}

	/**
	 * Reads the status stored under {@link #KEY_STATUS}.
	 * 
	 * @param cw
	 *            To get the {@link SharedPreferences}.
	 * @return The stored status, or {@link PlaylistStatus#UNKNOWN} if none is
	 *         stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (sp != null && sp.contains(KEY_STATUS)) {
			// Enum.valueOf throws IllegalArgumentException if the stored text is not the name of a
			// current constant, for example after a constant is renamed.
			s = PlaylistStatus.valueOf(sp.getString(KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}

	/**
	 * Sets {@link #currentPlaylist}. May be null.
	 * 
	 * @param p
	 *            The new current playlist.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/**
	 * Saves the given playlist to a file.
	 * 
	 * @param p
	 *            Playlist to save.
	 * @param filename
	 *            Filename and path for saving playlist at.
	 */
	private void savePlaylist(final Playlist p, final String filename) {
		// A null playlist, or a null or empty filename, is reported as ERROR_SAVING without
		// touching the disk.
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// Set before saving because onDestroy checks for SAVING to leave a running save alone.
		// onStartCommand cancels the loader whatever the status.
		setStatus(PlaylistStatus.SAVING);
		// The loader field doubles as the saver, so the cancel paths see it too.
		loader = new Playlist.PlaylistLoader(p);
		if (loader == null) {
			return;
		}
		try {
			loader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
			// Success returns here. Any IOException falls through to the error broadcast below.
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Returns the current playlist in memory.
	 * 
	 * @return {@code null} if there is no playlist at the moment, or the
	 *         current playlist in memory.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Sets {@link #status} and stores it.
	 * 
	 * @param s
	 *            The new status.
	 */
	private void setStatus(PlaylistStatus s) {
		// The field feeds this process's broadcasts. The stored copy is what the static is* checks
		// read.
		status = s;
		storeStatus(KEY_STATUS, s);
	}

	/**
	 * Checks if the service is expanding a playlist.
	 * 
	 * @param cw
	 *            Any Context Wrapper.
	 * @return {@code true} if the status is {@link PlaylistStatus#EXPANDING}.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		// Reads only the stored status, so it reflects the last setStatus call even from another
		// component.
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks if the service is loading a playlist.
	 * 
	 * @param cw
	 *            Any Context Wrapper.
	 * @return {@code true} if the status is {@link PlaylistStatus#LOADING} or
	 *         {@link PlaylistStatus#EXPANDING}.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus s = readStatus(cw);
		// EXPANDING counts as busy for both isLoading and isSaving.
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks if the service is busy saving data to disk.
	 * 
	 * @param cw
	 *            Any Context Wrapper.
	 * @return {@code true} if the status is {@link PlaylistStatus#SAVING} or
	 *         {@link PlaylistStatus#EXPANDING}.
	 */
	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus s = readStatus(cw);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Initializes {@link #broadcastManager}.
	 * </p>
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper depends on this. onCreate runs before any intent reaches
		// onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * If the service is being destroyed, this cancels the running loading
	 * (but not saving) and expanding.
	 * </p>
	 */
	@Override
	public void onDestroy() {
		// Relies on SAVING having been stored before loader.write starts.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Reads an action to load, expand, or save playlist data. Sends a broadcast
	 * at the end. See {@link Audio305372_PlaylistManager Audio305372_PlaylistManager class
	 * description}.
	 * 
	 * @param i
	 *            Intent
	 */
	@Override
	protected void onHandleIntent(Intent i) {
		// The platform may pass null when the service is restarted. There is nothing to do then.
		if (i == null) {
			return;
		}
		final String action = i.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Stored before the filename check, so isLoading reports busy for the whole request.
			setStatus(PlaylistStatus.LOADING);
			final String pathAndFilename = i
					.getStringExtra(PLAYLIST_FILENAME);
			// A missing extra means 86,400,000 ms (24 h). createLoadIntent sends 0 to accept any
			// age.
			final long maxAge = i.getLongExtra(MAX_AGE_MILLISECS,
					DateUtils.DAY_IN_MILLIS);
			if (pathAndFilename == null || "".equals(pathAndFilename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(pathAndFilename, null);
				return;
			}
			Playlist p = loadPlaylist(pathAndFilename, maxAge);
			// Cancellation takes precedence: even a successfully loaded playlist is dropped and
			// reported as CANCELLED_LOADING.
			if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(pathAndFilename, null);
			} else if (p == null) {
				// Not loaded.
				Intent result = new Intent();
				result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				result.addCategory(Intent.CATEGORY_DEFAULT);
				// The status name lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart.
				result.putExtra(EXTRA_STATUS, status.name());
				result.putExtra(PLAYLIST_FILENAME, pathAndFilename);
				broadcastManager.sendBroadcast(result);
			} else {
				// Done. Tell the world.
				if (p != null) {
					Intent result = new Intent();
					result.setAction(BROADCAST_PLAYLIST_LOADED);
					result.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before the broadcast, so receivers calling getCurrentPlaylist get
					// the new playlist.
					currentPlaylist = p;
					result.putExtra(PLAYLIST_FILENAME, pathAndFilename);
					result.putExtra(PLAYLIST_ID, p.id);
					broadcastManager.sendBroadcast(result);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Works only on the in-memory playlist. Without an earlier load or setCurrentPlaylist,
			// expanding ends with ERROR_EXPANDING.
			Playlist p = currentPlaylist;
			Playlist expanded = null;
			if (p == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = p.id;
			// All four resource IDs are required. A missing one reads as 0, which
			// Resources.getStringArray rejects with NotFoundException.
			final int filesResId = i.getIntExtra(FILES_RES_ID, 0);
			final int titlesResId = i.getIntExtra(TITLES_RES_ID, 0);
			final int descriptionsResId = i.getIntExtra(DESCRIPTIONS_RES_ID, 0);
			final int typesResId = i.getIntExtra(TRACK_TYPES_RES_ID, 0);
			final String pathAndFilename = i
					.getStringExtra(PLAYLIST_FILENAME);
			// An empty filename disables saving.
			final boolean saveWhenDone = !"".equals(pathAndFilename)
					&& i.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, p.id);
				return;
			} else {
				if (p != null) {
					final Resources r = getResources();
					if (r != null) {
						expander = new Playlist.PlaylistExpander(p.id,
								p.title);
						if (expander != null) {
							final String[] files = r
									.getStringArray(filesResId);
							final String[] titles = r.getStringArray(titlesResId);
							final String[] descriptions = r
									.getStringArray(descriptionsResId);
							final String[] trackTypes = r.getStringArray(typesResId);
							// The expander gets the loaded playlist's supplier settings.
							expander.baseUrl = p.baseUrl;
							expander.supplierScriptName = p.supplierScriptName;
							expander.supplierFilesName = p.supplierFilesName;
							expander.supplierVariableSegmentsId = p.supplierVariableSegmentsId;
							expander.className = p.className;
							expanded = expander.addTracks(files,
									titles, descriptions, trackTypes).build();
						}
					}
				}
			}
			// build() runs synchronously on this worker thread, so a cancel from onStartCommand
			// is seen only after it returns.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expanded != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expanded);
				// Done. Tell the world.
				if (expanded != null) {
					Intent result = new Intent();
					result.setAction(BROADCAST_PLAYLIST_EXPANDED);
					result.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before the broadcast, so receivers calling getCurrentPlaylist get
					// the expanded playlist.
					currentPlaylist = expanded;
					result.putExtra(PLAYLIST_ID, expanded.id);
					broadcastManager.sendBroadcast(result);
				}
				// The expanded broadcast has already gone out, and saving reports separately with
				// SAVED or ERROR. A null filename gets this far and ends as ERROR_SAVING.
				if (saveWhenDone) {
					savePlaylist(expanded, pathAndFilename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever is in memory. With no current playlist or no filename, the result is
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, i.getStringExtra(PLAYLIST_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) { 
			// Cancelling is handled in onStartCommand.
		}
	}

	/**
	 * Handles the "cancel" action.
	 */
	@Override
	public int onStartCommand(Intent i, int flags, int startId) {
		// Runs on the main thread. A cancel queued for onHandleIntent would only arrive after the
		// running work had finished.
		if (i != null && ACTION_CANCEL.equals(i.getAction())) {
			// Makes later queued loads report cancellation and skips queued expansions.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// The intent is still passed to super below, so it is queued and later reaches
			// onHandleIntent, where it does nothing.
			stopSelf();
		}
		return super.onStartCommand(i, flags, startId);
	}

	/**
	 * Writes a message about the unsuccessful completion of something in the
	 * background.
	 * 
	 * @param filename
	 *            The {@code FILENAME} key, if the filename is available.
	 * @param playlistId
	 *            The {@code PLAYLIST_ID} key, if the playlist ID is available.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent result = new Intent();
		result.setAction(BROADCAST_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is always sent. Filename and ID are added only when known, so receivers
		// can test them with hasExtra.
		result.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			result.putExtra(PLAYLIST_FILENAME, filename);
		}
		if (playlistId != null) {
			result.putExtra(PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(result);
	}

	/**
	 * Writes a message about a playlist being saved to disk successfully.
	 */
	private void broadcastSaved(final String filename) {
		Intent result = new Intent();
		result.setAction(BROADCAST_PLAYLIST_SAVED);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(PLAYLIST_FILENAME, filename);
		broadcastManager.sendBroadcast(result);
	}

	/**
	 * Stores the name of a status in {@link SharedPreferences}.
	 * 
	 * @param key
	 *            Key name.
	 * @param value
	 *            Status to store.
	 */
	private void storeStatus(final String key, final PlaylistStatus value) {
		SharedPreferences sp = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit() writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}
}
