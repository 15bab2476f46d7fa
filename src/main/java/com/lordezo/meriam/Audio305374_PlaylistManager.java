/*
 * An IntentService that loads a playlist from a file, expands the current playlist with tracks
 * taken from resource string arrays, and saves it, reporting each outcome through local
 * broadcasts. Load, expand and save intents run one at a time on the worker thread in
 * onHandleIntent, while onStartCommand catches cancel intents on the main thread and marks the
 * running loader or expander cancelled. The static currentPlaylist is shared state: successful
 * load and expand broadcasts replace it, and expand and save read it. setStatus has to run before
 * any broadcast, because the broadcasts copy the status field and other components read the
 * persisted copy.
 */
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
 * An {@link IntentService} subclass to manage the Playlist.
 * this service runs in a background thread that can called
 * by an Activity when it is not imperative that the operation
 * finish before user moves away from the Activity.
 */
public class Audio305374_PlaylistManager extends IntentService {

    /**
     * Used for both the action and broadcast names; extras use the separate EXTRA_PREFIX below, so
     * receivers must use these exact constants.
     */
    public static String getActionPrefix() { return "com.lordezo.meriam.Audio305374.PlaylistManager." ; }

    private static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";

    private static final String EXTRA_PREFIX =
            "com.lordezo.meriam.PlaylistManager.";

    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";


    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANSION =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";


    private static final String BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR =
            getActionPrefix() + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Volatile because it is written on the worker thread and read on the main thread in
     * onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN ;

    /**
     * Written by the worker and cancelled from the main thread in onStartCommand and onDestroy. A
     * save replaces this loader with a writer, so a later cancel targets whichever operation ran
     * last.
     */
    private volatile Playlist.PlaylistLoader storage ;
    private volatile Playlist.PlaylistExpander expander ;
    private volatile boolean cancelled ;
    private LocalBroadcastManager broadcaster ;
    /**
     * Static, so it outlives each service instance and is visible to callers through the accessors
     * below.
     */
    private static Playlist currentPlaylist ;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio305374_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist. The one-day default in
     * onHandleIntent applies only to load intents built without this extra.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent launchIntent = new Intent(ACTION_LOAD,
                null, context, Audio305374_PlaylistManager.class);
        launchIntent.putExtra(EXTRA_FILENAME, fileName);
        launchIntent.putExtra(EXTRA_MAX_AGE, 0L);
        return launchIntent;
    }

    public Audio305374_PlaylistManager() {
        super("Audio305374_PlaylistManager");
    }

    /***
     * method which actually loads the playlist from serialized
     * data to a playlist object, on a background thread
     */
    private Playlist loadPlaylist(String playlistFilename,
                                  long maxPlaylistAge) {
        // Returns null for a stale file, a missing file, an I/O error, or a header read that
        // reports cancelled or failed; the status recorded tells these apart.
        Playlist playlist = null ;
        storage = new Playlist.PlaylistLoader() ;
        if (storage != null) {
            try {
                // The time is taken before the header is read, so slow I/O does not inflate the
                // computed age.
                long now = System.currentTimeMillis();
                storage.readHeader(this, playlistFilename);

                // If the header read is cancelled or failed, no status is set here and LOADING
                // remains.
                if (!storage.isCancelled() && !storage.isFailed()) {
                    long age = now - storage.timestamp;
                    // Example: with maxPlaylistAge 86,400,000 (one day) and a timestamp two days
                    // old, age is 172,800,000, so the playlist is STALE and its body is never
                    // read. A negative age, from a timestamp in the future, is also stale.
                    if (maxPlaylistAge > 0L) {
                        if (age < 0 || age > maxPlaylistAge) {
                            setStatus(PlaylistStatus.STALE);
                            return playlist;
                        }
                    }
                    playlist = storage.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService receives the playlist before onHandleIntent broadcasts it, and
                    // even if a cancel is detected afterwards.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist ;
    }

    /**
     * Reads the value that persistStatus writes under the same preferences name and key, so both
     * names must stay in step. valueOf throws IllegalArgumentException if the stored string is not
     * an enum constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN ;
        SharedPreferences sharedPref = contextWrapper.getSharedPreferences(
                "com.lordezo.meriam.Audio305374.PlaylistManager",
                ContextWrapper.MODE_PRIVATE
        ) ;
        if (sharedPref != null && sharedPref.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status ;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper) ;
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING)) ;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper) ;
        // EXPANDING counts as both loading and saving, because an expansion may be followed by a
        // save.
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING)) ;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper) ;
        return (status == PlaylistStatus.EXPANDING) ;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in use while the status is SAVING is not cancelled on destroy.
        if ((status != PlaylistStatus.SAVING) && (storage != null)) {
            if (storage.isPending() || storage.isRunning()) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) &&
                (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOADING is persisted first so isLoading reports true while the file is read.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
                // A null or empty file name fails at once, without touching storage.
                if ((fileName == null) || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxPlaylistAge) ;
                // Cancellation wins over a successfully read playlist, so a playlist loaded just
                // before a cancel gets CANCELLED_LOADING instead of a loaded broadcast.
                if (cancelled || (storage != null && storage.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                }
                else if (playlist != null) {
                    broadcastPlaylistLoaded(fileName, playlist);
                }
                else {
                    // The not-loaded broadcast carries the current status: STALE, NOT_FOUND,
                    // ERROR_LOADING, or LOADING when the header read reported failure.
                    broadcastPlaylistNotLoaded(fileName);
                }
                return;
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the shared static playlist, not from anything
                // carried in the intent.
                Playlist playlist = currentPlaylist ;
                String currentPlaylistId = null ;
                Playlist newPlaylist = null ;
                if (playlist != null) {
                    currentPlaylistId = playlist.id;
                    // Each resource id defaults to 0 when absent, and all four are passed to
                    // getStringArray.
                    int fileArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titleArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typeArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing file name is null, which passes this check. With the save flag
                    // set, savePlaylist then rejects the null name and reports ERROR_SAVING after
                    // the expansion succeeds.
                    boolean saveAfter = (!"".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANSION, false);
                    // Checks a cancel that arrived before any resources were read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }

                    Resources resources = getResources();

                    if (resources != null) {
                        // The expander takes only id and title here, so the other metadata is
                        // copied across below to keep it in the expanded playlist.
                        expander = new Playlist.PlaylistExpander(
                                playlist.id, playlist.title );
                        if (expander != null) {
                            String[] fileArray = resources.getStringArray(fileArrayId);
                            String[] titleArray = resources.getStringArray(titleArrayId);
                            String[] descArray = resources.getStringArray(descArrayId);
                            String[] typeArray = resources.getStringArray(typeArrayId);

                            expander.description = playlist.description ;

                            expander.author = playlist.author ;
                            expander.category = playlist.category ;
                            expander.coverArt = playlist.coverArt ;
                            expander.className = playlist.className ;
                            // The four arrays are passed in the same order as their resource ids.
                            newPlaylist = expander.addTracks(fileArray, titleArray, descArray, typeArray
                            ).build() ;
                        }
                    }

                    // Catches a cancel from onStartCommand that arrived while tracks were being
                    // added.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    }


                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then the broadcast replaces currentPlaylist.
                        // Any save follows, so receivers see the expanded broadcast before the
                        // saved one.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        broadcastPlaylistExpanded(newPlaylist) ;
                        if (saveAfter) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }

                }
                else {
                    // With no current playlist, currentPlaylistId is still null, so the error
                    // broadcast carries no playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);

                }
                return;
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is current at handling time; if it is null, savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlist = currentPlaylist ;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
                return;
            }
            else if (ACTION_CANCEL.equals(action)) {
                // By now the cancel has already been applied in onStartCommand; the queued copy
                // only needs to be consumed.
                return;
            }
        }

    }

    /**
     * Shared by SAVE and by EXPAND with save-after. On an IOException it falls through to the
     * error path; the early return on success keeps that path from running.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) ||
                (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Needed on the expand path, where the status is EXPANDED when this method is entered.
        setStatus(PlaylistStatus.SAVING);
        storage = new Playlist.PlaylistLoader(playlist) ;
        if (storage == null) return ;

        try {
            storage.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
            return ;
        } catch (IOException e) {
            e.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * The field feeds the broadcast extras, and the persisted copy feeds readStatus for callers
     * outside this service.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status ;
        persistStatus("STATUS", status);
    }

    private void broadcastSaved(String filename) {
        Intent local = new Intent();
        local.setAction(BROADCAST_PLAYLIST_SAVED);
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(local);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPref = getSharedPreferences(
                "com.lordezo.meriam.Audio305374.PlaylistManager",
                ContextWrapper.MODE_PRIVATE
        ) ;
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * currentPlaylist is set before sending, so receivers that call getCurrentPlaylist get the new
     * playlist.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent local = new Intent();
            local.setAction(BROADCAST_PLAYLIST_LOADED);
            local.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist ;
            local.putExtra(EXTRA_FILENAME, filename);
            local.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(local);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent local = new Intent();
        local.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra(EXTRA_STATUS, status.name() );
        local.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(local);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent local = new Intent();
            local.setAction(BROADCAST_PLAYLIST_EXPANDED);
            local.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist ;
            local.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(local);
        }
    }

    /**
     * Filename and playlist id are optional extras; only those that are non-null are attached.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent local = new Intent();
        local.setAction(BROADCAST_PLAYLIST_ERROR);
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra(EXTRA_STATUS, status.name() );
        if (filename != null)
            local.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            local.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(local);
    }

    // cancel is handled here so it takes effect while a queued task is still running
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before super queues the intent. It sets the flag, marks any
        // loader and expander cancelled, and stops the service. The flag is never cleared, so
        // every later check in this instance sees it.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true ;
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }


}
