/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. onHandleIntent picks a job by intent
 * action and hands it to loadPlaylist, expandPlaylist or savePlaylist. Each job records its
 * progress through setStatus, which keeps the status in a field and also writes it to shared
 * preferences, so the static readStatus helpers can check it from any ContextWrapper. The static
 * currPl holds the last playlist that was loaded or expanded, and expand and save requests work on
 * whatever it holds, so a load or setCurrentPlaylist call must come first. ACTION_CANCEL is acted
 * on in onStartCommand on the main thread, so it can reach a job that is still running.
 */
package com.lordezo.meriam;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio302835_PlaylistManager extends IntentService
{
	public static final String ACTION_PREFIX			= "com.lordezo.meriam.Audio302835.PlaylistManager.";
	public static final String ACTION_LOAD				= ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND			= ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE				= ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL			= ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_PREFIX			= ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED		= BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED	= BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED		= BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED		= BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR			= BROADCAST_PREFIX + "ERROR";

	public static final String EXTRA_PREFIX			= "com.lordezo.meriam" + ".PlaylistManager.extra.";
	public static final String EXTRA_STATUS				= EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID		= EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILENAME			= EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_IN_MILLISECS		= EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID   			= EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID  			= EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID    	= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID     	= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING   	= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * Volatile because onDestroy and onStartCommand read it on the main thread while the worker
	 * thread writes it. broadcastError and the not-loaded broadcast copy its name into
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status			= PlaylistStatus.UNKNOWN;
	/**
	 * Holds whichever loader ran last: the reading loader from loadPlaylist or the writing loader
	 * from savePlaylist.
	 */
	private volatile Playlist.PlaylistLoader loader			= null;
	private volatile Playlist.PlaylistExpander expander			= null;
	/**
	 * Set only by ACTION_CANCEL and never cleared in this class, so a later load request queued in
	 * the same instance ends as CANCELLED_LOADING and a later expand request stops before
	 * expanding.
	 */
	private volatile boolean cancelled			= false;
	/**
	 * Static, so the playlist outlives any one service instance and is shared with the static
	 * accessors below.
	 */
	private static Playlist currPl				= null;
	private android.support.v4.content.LocalBroadcastManager lbm;

	public Audio302835_PlaylistManager()
	{
		super("Audio302835_PlaylistManager");
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus currStatus = readStatus(cw);
		return
			(currStatus == PlaylistStatus.LOADING ||
			 currStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper cw)
	{
		PlaylistStatus currStatus = readStatus(cw);
		return (currStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus currStatus = readStatus(cw);
		return
			(currStatus == PlaylistStatus.SAVING ||
			 currStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Reads the value that persistStatus stored with name(), so valueOf turns it back into the
	 * same constant. If no status has been stored yet, the result is UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw)
	{
		PlaylistStatus retStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = cw.getSharedPreferences(
			"com.lordezo.meriam.Audio302835.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			retStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return retStatus;
	}

	/**
	 * Updates the field that broadcasts use and the stored copy that readStatus uses, so both
	 * views stay the same.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		persistStatus("STATUS", status);
	}

	private void persistStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(
			"com.lordezo.meriam.Audio302835.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously, so once setStatus returns, readStatus in another
				// component already sees the new value.
				editor.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist pl)
	{
		currPl = pl;
	}

	static Playlist getCurrentPlaylist()
	{
		return currPl;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		lbm = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While saving, loader holds the save loader from savePlaylist, so it is left alone here and
		// the save is not cut short.
		if (status != PlaylistStatus.SAVING && loader != null)
		{
        		if (loader.isRunning() || loader.isPending())
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
        	if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist (it requires maxAgeInMillisecs
	 * > 0), so the file is read whatever its timestamp. Intents that lack this extra get the
	 * one-day default instead.
	 */
	static Intent createLoadIntent(Context ctx, String filename)
	{
		Intent retIntent = new Intent(ACTION_LOAD, null, ctx, Audio302835_PlaylistManager.class);
		retIntent.putExtra(EXTRA_FILENAME, filename);
        	retIntent.putExtra(EXTRA_MAX_AGE_IN_MILLISECS, 0L);
		return retIntent;
	}

	/**
	 * Runs on the main thread, unlike onHandleIntent, so a cancel can mark the running loader and
	 * expander while a job is still in progress.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				// try to stop the loader and the expander
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// don't wait for onHandleIntent() to finish,
				// just stop right now
				stopSelf();
			}
		}
		// The cancel intent is still passed to super and queued; onHandleIntent reaches it through
		// its empty ACTION_CANCEL branch.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECS, (1000L * 60L * 60L * 24L)); // default: 1 day
				final Playlist pl;
				// A missing or empty filename ends the request as ERROR_LOADING. The error
				// broadcast then has a filename extra only when the filename is not null.
				if (filename != null && !"".equals(filename))
				{
					pl = loadPlaylist(filename, maxAgeInMillisecs);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					pl = null;
					broadcastError(filename, null);
					return;
				}
				// Checks all three cancel sources. expander may still be set from an earlier expand in
				// the same service instance.
				if ((!cancelled && (loader == null || !loader.isCancelled())) && (expander == null || !expander.isCancelled()))
				{
					// A null result means loadPlaylist set STALE, NOT_FOUND or ERROR_LOADING, or
					// left LOADING when the loader failed. The not-loaded broadcast reports that
					// status.
					if (pl != null)
					{
						if (pl != null)
						{
							Intent sIntent = new Intent();
							sIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							sIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currPl is replaced only after a load succeeds, so a failed load
							// keeps the earlier playlist for later expand or save requests.
							currPl = pl;
							sIntent.putExtra(EXTRA_FILENAME, filename);
							sIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							lbm.sendBroadcast(sIntent);
						}
					}
					else
					{
						Intent sIntent = new Intent();
						sIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						sIntent.addCategory(Intent.CATEGORY_DEFAULT);
						sIntent.putExtra(EXTRA_STATUS, status.name());
						sIntent.putExtra(EXTRA_FILENAME, filename);
						lbm.sendBroadcast(sIntent);
                            		}
				}
				else
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist pl;
				// nip this in the bud if there's no playlist to expand
				if (currPl != null)
				{
					pl = currPl;
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					pl = null;
					broadcastError(null, null);
					return;
				}
				// get the resource ids and the filename from the intent
				final String origPlaylistId		= pl.id;
				// All four extras must hold string-array resource ids. A missing one defaults to
				// 0, which getStringArray in expandPlaylist rejects with
				// Resources.NotFoundException.
				int filesResId				= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId				= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId			= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId			= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename				= intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty-string check, so saving can still be requested.
				// savePlaylist then rejects the null name and reports ERROR_SAVING.
				boolean saveAfterExpanding		= !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPl			= null;
                        	// if the task has been cancelled, just stop right away
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, pl.id);
					return;
				}
				else
				{
					// expand the playlist
					expandedPl = expandPlaylist(pl, filesResId, titlesResId, trackTypesResId, descriptionsResId);
				}
				// Only the expander's own flag is checked here. A cancel that arrives during
				// addTracks or build discards the result even when a playlist was built.
				if (
					(expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, origPlaylistId);
				}
				else if (expandedPl != null)
				{
					// AudioService is notified before the broadcast goes out. currPl then becomes
					// the expanded playlist, so a later ACTION_SAVE writes the expanded tracks.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPl);
					if (expandedPl != null)
					{
						Intent sIntent = new Intent();
						sIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						sIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currPl = expandedPl;
						sIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPl.id);
						lbm.sendBroadcast(sIntent);
					}
					// Saving runs inside this same intent, so the status moves from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
					{
						savePlaylist(expandedPl, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, origPlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist, savePlaylist writes nothing and reports ERROR_SAVING.
				Playlist pl = currPl;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(pl, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs)
	{
		Playlist pl = null;
	       	loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			PlaylistStatus errorStatus;
                	try
                	{
				long now = System.currentTimeMillis();
				// Only the header is read first, so the timestamp can be checked before the full
				// playlist is read.
				loader.readHeader(this, filename);
                        	// This is the age of the loaded data. Example: with maxAge 86,400,000
                        	// and data populated two days ago, 172,800,000 > maxAge, so the result
                        	// is STALE. A negative age means the data was written after now; that
                        	// also counts as stale.
                        	long age = now - loader.timestamp;
				// When the loader is cancelled or failed, null is returned and the status is left
				// as LOADING.
				boolean interrupted = loader.isCancelled() || loader.isFailed();
				if (interrupted)
				{
					// no playlist is returned
				}
                        	else if (maxAgeInMillisecs > 0 &&
                                	(age < 0 ||
                                	age > maxAgeInMillisecs))
                        	{
					setStatus(PlaylistStatus.STALE);
                                	pl = null;
                        	}
                        	else
                        	{
                        		// The full playlist is read only when it is fresh enough, or when
                        		// maxAgeInMillisecs is 0 or less and the age check is skipped.
                        		pl = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(pl);
                        	}
				return pl;
			}
			catch (FileNotFoundException fnfe)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to be told apart as NOT_FOUND.
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch(IOException e)
			{
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(errorStatus);
		}
		return pl;
	}

	/**
	 * Builds a new playlist that keeps the id, title and header fields of pl and takes its tracks
	 * from four parallel string arrays. It returns null only when getResources gives null.
	 */
	private Playlist expandPlaylist(Playlist pl, int filesResId, int titlesResId, int trackTypesResId, int descriptionsResId)
	{
		Playlist expandedPl = null;
	       	Resources res = getResources();
        	if (res != null)
		{
			expander = new Playlist.PlaylistExpander(pl.id, pl.title);
			if (expander != null)
			{
				String [] filesArray		= res.getStringArray(filesResId);
				String [] titlesArray		= res.getStringArray(titlesResId);
				String [] descriptionsArray	= res.getStringArray(descriptionsResId);
				String [] trackTypesArray	= res.getStringArray(trackTypesResId);
				expander.version							= pl.version;
				expander.author							= pl.author;
				expander.description							= pl.description;
				expander.created							= pl.created;
				expander.className							= pl.className;
				// addTracks takes descriptions before track types, the reverse of this method's
				// parameter order.
				expandedPl							= expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
			}
		}
		return expandedPl;
	}

	private void savePlaylist(Playlist pl, String filename)
	{
		// Saving needs a playlist and a non-empty filename; otherwise the code falls through to
		// ERROR_SAVING without writing.
		if (pl != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Wraps the playlist in a loader for writing and stores it in the loader field, where
			// onDestroy's SAVING check finds it.
			loader = new Playlist.PlaylistLoader(pl);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// The early return on success keeps the error status and the error broadcast below
				// from being sent.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent sIntent = new Intent();
		sIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		sIntent.addCategory(Intent.CATEGORY_DEFAULT);
		sIntent.putExtra(EXTRA_FILENAME, filename);
		lbm.sendBroadcast(sIntent);
	}

	/**
	 * EXTRA_STATUS comes from the status field at send time, so every caller calls setStatus
	 * first. The filename and playlist id extras are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent sIntent = new Intent();
		sIntent.setAction(BROADCAST_ERROR);
		sIntent.addCategory(Intent.CATEGORY_DEFAULT);
		sIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			sIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			sIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		lbm.sendBroadcast(sIntent);
	}
}
