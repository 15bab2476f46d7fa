/*
 * An IntentService that loads, expands and saves M3U playlists on its worker thread and reports
 * each outcome through local broadcasts. Each step records a PlaylistStatus in a field and in
 * private SharedPreferences, so other components can query progress through the static helpers
 * without a service instance. The loaded or expanded playlist sits in a static field shared by the
 * load, expand and save actions. Cancel intents are handled in onStartCommand on the main thread,
 * which sets volatile flags and cancels the loader or expander that the worker may be running.
 */
package com.lordezo.meriam;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio301665_PlaylistManager extends IntentService
{
	/**
	 * Besides prefixing actions and broadcasts, this value without its trailing dot names the
	 * SharedPreferences file used by getStatus and saveStatus; extra keys use their own literal
	 * prefix instead.
	 */
	private static final String ACTION_PREFIX =
		"com.lordezo.meriam.Audio301665.PlaylistManager.";
	
	private static final String ACTION_LOAD =
		ACTION_PREFIX + "action.LOAD";
	
	private static final String ACTION_EXPAND =
		ACTION_PREFIX + "action.EXPAND";
	
	private static final String ACTION_SAVE =
		ACTION_PREFIX + "action.SAVE";
	
	private static final String ACTION_CANCEL =
		ACTION_PREFIX + "action.CANCEL";
	
	private static final String EXTRA_FILENAME =
		"com.lordezo.meriam.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.lordezo.meriam.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_FILES_RES_ID =
		"com.lordezo.meriam.PlaylistManager.extra.FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID =
		"com.lordezo.meriam.PlaylistManager.extra.TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.lordezo.meriam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.lordezo.meriam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.lordezo.meriam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_STATUS =
		"com.lordezo.meriam.PlaylistManager.extra.STATUS";
	
	private static final String EXTRA_PLAYLIST_ID =
		"com.lordezo.meriam.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String BROADCAST_PLAYLIST_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	private static final String BROADCAST_ERROR =
		ACTION_PREFIX + "broadcast.ERROR";
	
	private static final String BROADCAST_PLAYLIST_SAVED =
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	/**
	 * Key under which setStatus stores the status enum's name.
	 */
	private static final String PREF_STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because onStartCommand and onDestroy on the main thread cancel these while the
	 * worker thread uses them; each load, save or expand replaces the instance.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set by a cancel intent in onStartCommand; the worker reads it after a load finishes and
	 * before an expansion starts.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status written by setStatus; broadcastError and the not-loaded
	 * broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so the playlist outlives this service instance; written after a successful load or
	 * expansion and read by the expand and save actions.
	 */
	private static Playlist currentPlaylist;
	
	public Audio301665_PlaylistManager()
	{
		super("Audio301665_PlaylistManager");
	}
	
	/**
	 * Creates an Intent to load a playlist.
	 * 
	 * @param context the context of the activity Intent
	 * @param m3uFileName the name of the M3U file from which to load
	 * the playlist
	 * @return the load Intent
	 */
	static Intent createLoadIntent(Context context, String m3uFileName)
	{
		final Intent result = new Intent(ACTION_LOAD,
			null, context, Audio301665_PlaylistManager.class);
		
		result.putExtra(EXTRA_FILENAME, m3uFileName);
		// A max age of 0 makes loadPlaylist accept the file however old it is; without this extra,
		// onHandleIntent defaults to one day.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return result;
	}
	
	/**
	 * Reads the header first and compares its timestamp with the start time. For example, with a
	 * max age of 86,400,000 and a file age of 90,000,000, the result is STALE and null. A negative
	 * age, meaning a future timestamp, is also STALE unless the max age is 0 or less. If the
	 * header read is cancelled or failed, no status is set and null is returned, so the status
	 * stays LOADING.
	 */
	private Playlist loadPlaylist(String m3uFileName, long maxAgeMilliseconds)
	{
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		PlaylistStatus errorStatus = null;
		
		if(loader != null)
			try
			{
				// Taken before reading, so the time spent reading the header does not count toward
				// the file's age.
				final long timeBeforeLoading = System.currentTimeMillis();
				
				loader.readHeader(this, m3uFileName);
				
				if(!loader.isCancelled() && !loader.isFailed())
				{
					final long fileAgeMilliseconds =
						(timeBeforeLoading) - loader.timestamp;
					
					// && binds tighter than ||, so a non-positive max age skips the age range
					// check entirely.
					if(maxAgeMilliseconds <= 0
						|| fileAgeMilliseconds >= 0
							&& fileAgeMilliseconds <= maxAgeMilliseconds)
					{
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(result);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
						
						result = null;
					}
				}
			}
			catch(FileNotFoundException e)
			{
				// This catch must come before the IOException one because FileNotFoundException is
				// its subclass; Java rejects the reverse order.
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch(IOException e)
			{
				e.printStackTrace();
				
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
		
		// Applied after the try, so a failed load records exactly one error status.
		if(errorStatus != null)
			setStatus(errorStatus);
		
		return result;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
	 * if the stored string is not an enum name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		// This name must match the one in saveStatus, or readers would never see the written
		// status.
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(
			ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
		
		if(prefs != null && prefs.contains(PREF_STATUS))
			result =
				PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		
		return result;
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty name, skips the write and leads to ERROR_SAVING plus an
	 * error broadcast, as does an IOException. Success moves the status to SAVED and then
	 * broadcasts the file name.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		boolean savingFailed = true;
		
		if(playlist != null && fileName != null && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			
			if(loader == null)
				return;
			
			try
			{
				loader.write(this, fileName);
				savingFailed = false;
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		
		if(savingFailed)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Sets the field before persisting, so a broadcast sent right after carries the new status.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String m3uFileName)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, m3uFileName);
		
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String name, PlaylistStatus value)
	{
		final SharedPreferences prefs = getSharedPreferences(
			ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
		
		if(prefs != null)
		{
			final SharedPreferences.Editor edit = prefs.edit();
			
			if(edit != null)
			{
				edit.putString(name, value.name());
				// commit writes synchronously, so a later getStatus call from another component
				// reads the value just stored.
				edit.commit();
			}
		}
	}

	/**
	 * Receivers tell failures apart by the status name; the file name and playlist id are added
	 * only when non-null.
	 */
	private void broadcastError(String m3uFileName, String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if(m3uFileName != null)
			intent.putExtra(EXTRA_FILENAME, m3uFileName);
		
		if(playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper ctxWrapper)
	{
		return getStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * These helpers read the persisted status, so they reflect the last setStatus call even after
	 * the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper)
	{
		final PlaylistStatus currentStatus = getStatus(ctxWrapper);
		
		return currentStatus == PlaylistStatus.LOADING
			|| currentStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctxWrapper)
	{
		final PlaylistStatus currentStatus = getStatus(ctxWrapper);
		
		return currentStatus == PlaylistStatus.SAVING
			|| currentStatus == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast uses this manager; the framework calls onCreate before any
		// onStartCommand or onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While saving, the loader is left running so the write can finish; otherwise a pending or
		// running loader is marked cancelled.
		if(status != PlaylistStatus.SAVING
			&& loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		if(expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			
			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String m3uFileName =
					intent.getStringExtra(EXTRA_FILENAME);
				
				final long maxAgeMilliseconds = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
				
				if(m3uFileName != null && !"".equals(m3uFileName))
				{
					final Playlist loadedPlaylist = loadPlaylist(m3uFileName,
						maxAgeMilliseconds);
					
					// Checked after loadPlaylist returns, so a cancelled load reports
					// CANCELLED_LOADING and overrides whatever status loadPlaylist set.
					if(cancelled
						|| loader != null && loader.isCancelled()
						|| expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(m3uFileName, null);
					}
					else
					{
						if(loadedPlaylist != null)
						{
							if(loadedPlaylist != null)
							{
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Stored before the broadcast goes out, so receivers that call
								// getCurrentPlaylist get this playlist.
								setCurrentPlaylist(loadedPlaylist);
								
								broadcastIntent.putExtra(EXTRA_FILENAME, m3uFileName);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									loadedPlaylist.id);
								
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							// Reached with a null result and no cancellation; the status sent is
							// STALE, NOT_FOUND, ERROR_LOADING, or still LOADING after a failed
							// header.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, m3uFileName);
							
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(m3uFileName, null);
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				// Expansion needs a playlist already set by a load or an earlier expansion;
				// otherwise it ends with ERROR_EXPANDING and no file name or id.
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist loadedPlaylist =
					getCurrentPlaylist();
				
				if(loadedPlaylist != null)
				{
					final String loadedPlaylistId = loadedPlaylist.id;
					
					// A missing resource id defaults to 0, and getStringArray(0) throws
					// Resources.NotFoundException.
					final int resFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int resTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int resDescrId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int resTrackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String m3uFileName = intent.getStringExtra(EXTRA_FILENAME);
					
					// An empty file name disables saving; a null name passes this test, but
					// savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean saveExpandedPlaylist =
						!"".equals(m3uFileName)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expandedPlaylist = null;
					
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					}
					else if(loadedPlaylist != null)
					{
						final Resources res = getResources();
						
						if(res != null)
						{
							expander = new Playlist.PlaylistExpander(loadedPlaylist.id,
								loadedPlaylist.title);
							
							if(expander != null)
							{
								final String[] remoteFileNames =
									res.getStringArray(resFilesId);
								
								final String[] titles =
									res.getStringArray(resTitlesId);
								
								final String[] descriptions =
									res.getStringArray(resDescrId);
								
								final String[] trackTypes =
									res.getStringArray(resTrackTypesId);
								
								// Copies the loaded playlist's metadata so the built playlist
								// keeps it alongside the added tracks.
								expander.baseUrl = loadedPlaylist.baseUrl;
								expander.localDir = loadedPlaylist.localDir;
								expander.description = loadedPlaylist.description;
								expander.version = loadedPlaylist.version;
								expander.className = loadedPlaylist.className;
								
								// The four resource arrays go to addTracks together, presumably
								// matched by index.
								expandedPlaylist = expander.addTracks(remoteFileNames,
									titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Catches a cancel that arrived from onStartCommand while addTracks or build
					// was running.
					if(expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					}
					else
					{
						if(expandedPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							
							AudioService.onPlaylistExpanded(expandedPlaylist);
							
							if(expandedPlaylist != null)
							{
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// The expanded playlist replaces the loaded one before the
								// broadcast.
								setCurrentPlaylist(expandedPlaylist);
								
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
								
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							
							// Saving happens after the expanded broadcast, so the status moves
							// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
							if(saveExpandedPlaylist)
								savePlaylist(expandedPlaylist, m3uFileName);
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, loadedPlaylistId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				// Saves the static current playlist; if none has been loaded, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(getCurrentPlaylist(),
					intent.getStringExtra(EXTRA_FILENAME));
			}
			else if(ACTION_CANCEL.equals(action))
			{
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a running loader or
	 * expander at once instead of waiting behind the current intent. The super call still queues
	 * the cancel intent, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			
			if(loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			
			if(expander != null)
				expander.cancel();
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
