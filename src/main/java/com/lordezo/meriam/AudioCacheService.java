/*
 * Runs an Android service that tracks audio files in an AudioCacheMap for the current cache file
 * name, starts their downloads through a separate downloader service, and saves and loads the map
 * through saver, loader and updater services. Clients either bind and call the
 * AudioCacheController methods or send action intents to onStartCommand; both paths change the
 * current map, and its status listener stamps lastChangeTime and rebroadcasts each change. Helper
 * results come back as local broadcasts to four inner receivers registered in onCreate, which
 * update the map, the pending-download set and a foreground counter. Each download that ends
 * lowers the counter, and when it reaches zero the service saves if anything changed and leaves
 * the foreground. A static registry keyed by file name holds the maps, so a saved or loaded map
 * can be found again by name.
 */
package com.lordezo.meriam;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get this instance through a LocalBinder typed as AudioCacheController, and started
 * clients reach it through action intents. The receivers are registered with
 * LocalBroadcastManager, so their onReceive calls run on the main thread.
 */
public class AudioCacheService extends Service implements AudioCacheController
{
    /**
     * Capacity passed to every new cache map.
     */
    static int defaultCacheSize()
    {
        // Returns MAX_CACHE_FILES (1024), the capacity used by the constructor, selectCache and
        // onCreate whenever a fresh map is built.
        return MAX_CACHE_FILES;
    }

    /*
     * The cache map of the current cache file.
     */
    private AudioCacheMap cacheMap;

    /*
     * While downloads are in progress the service runs in the foreground with
     * an ongoing progress notification.
     */
    private NotificationManager notificationManager;

    /**
     * Built once by getNotificationBuilder and then reused, so text and progress set on it for one
     * download stay on it until they are overwritten.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Raised once per started download in showForegroundNotification and lowered when a download
     * is downloaded, cancelled or fails, or when the updater reports on it. It is clamped at zero,
     * and reaching zero triggers saveIfChanged and stopForeground.
     */
    private int foregroundCount;

    /*
     * The URIs of the downloads started by this service that have not finished
     * yet. It is null when there are none.
     */
    private Set<String> pendingDownloads;

    /*
     * The file name of the current cache.
     */
    private String currentFileName = "";

    /*
     * A cache file that is loaded once the pending save has finished.
     */
    private String queuedFileName = "";

    /*
     * Times of the last change to the cache and of the last completed save.
     */
    private long lastChangeTime;

    /**
     * Set only when the saver reports SAVED for savingFileName, to the time that save started.
     */
    private long lastSaveTime;

    /**
     * Set by startSaver when a save is launched and copied into lastSaveTime only when that save
     * reports SAVED.
     */
    private long saveStartTime;

    /*
     * Optional listener for status changes of cache items.
     */
    private AudioCacheStatusListener statusListener;

    /*
     * Receivers for the broadcasts of the helper services and the file names
     * they are currently working on.
     */
    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Name of the save in flight, or "" when there is none. startSaver skips a second save of the
     * same name, and saver broadcasts for any other name are ignored.
     */
    private String savingFileName;

    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Name of the load in flight, or "" when there is none. startLoading skips a repeat of it, and
     * loader CANCELLED, FILE_NOT_FOUND and ERROR results count only for this name.
     */
    private String loadingFileName;

    /**
     * Receives the results of AudioCacheUpdater, which is started for downloads whose cache file
     * was no longer current when they finished.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /*
     * Local broadcasts that report the state of the cache to the activities.
     */
    LocalBroadcastManager localBroadcastManager;

    // Counts the downloads that keep the service in the foreground.
    private void showForegroundNotification(Notification notification)
    {
        // The counter is raised before startForeground, so every call here needs exactly one
        // matching decrement from a receiver.
        this.foregroundCount += 1;
        // Every download uses the same notification id, so several downloads share one
        // notification and a later call only replaces it.
        startForeground(R.id.audio_download_notification, notification);
    }

    /*
     * A registry of caches by file name, shared with other components. It is
     * static and created lazily (without lock).
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * A null map removes the entry, and an empty or null name is ignored. The null checks matter
     * because ConcurrentHashMap throws on null keys and values.
     */
    public static void registerCache(String fileName, AudioCacheMap map)
    {
        if (fileName == null || fileName.length() <= 0)
            return;

        if (cacheRegistry == null)
            cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();

        if (cacheRegistry == null)
            return;

        if (map != null)
            cacheRegistry.put(fileName, map);
        else
            cacheRegistry.remove(fileName);
    }

    /**
     * Returns null for an empty name, before any registration, and for unknown names. selectCache
     * reads null as "not in memory" and starts a load.
     */
    public static AudioCacheMap getCache(String fileName)
    {
        if (fileName == null || fileName.length() <= 0)
            return(null);

        if (cacheRegistry == null)
            return null;

        return cacheRegistry.get(fileName);
    }

    // Remembers in the preferences that a cache file is not to be merged again
    private static void markNotFound(Context context, String fileName)
    {
        // Writes the flag "notfound_" + fileName into the private preferences file
        // "AudioCacheService". apply() writes it asynchronously, and nothing in this class ever
        // clears the flag.
        if (fileName == null || fileName.length() <= 0)
            return;

        SharedPreferences sharedPref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sharedPref == null)
            return;

        SharedPreferences.Editor editor = sharedPref.edit();
        if (editor == null)
            return;

        editor.putBoolean("notfound_" + fileName, true);
        editor.apply();
    }
    /**
     * Reads the flag written by markNotFound and defaults to false, so a name that was never
     * marked can be merged.
     */
    private static boolean isNotFound(Context context, String fileName)
    {
        if (fileName == null || fileName.length() <= 0)
            return(false);

        SharedPreferences sharedPref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sharedPref == null)
            return(false);

        return(sharedPref.getBoolean("notfound_" + fileName, false));
    }

    /**
     * The deleteCallback field is already set here, because instance field initializers run after
     * super() and before the rest of the constructor. The status listener is attached only in
     * onCreate.
     */
    public AudioCacheService() {
        super();

        this.cacheMap = new AudioCacheMap(defaultCacheSize(), this.deleteCallback);
    }

    /**
     * Registers the outgoing map under its name and writes it to its file, so it can be found
     * through getCache after setCurrentFile switches away from it.
     */
    private void registerCurrentCache()
    {
        registerCache(this.currentFileName, this.cacheMap);
        saveCache(this.currentFileName);
    }

    private boolean hasUnsavedChanges()
    {
        // Uses a strict comparison, and both times start at 0. For example, a change at 1000
        // followed by a save started at 1200 that reports SAVED gives 1000 > 1200, which is false,
        // so nothing is unsaved. A change at 1300 made while that save ran is still reported as
        // unsaved.
        return (this.lastChangeTime > this.lastSaveTime);
    }

    /**
     * Called when the foreground counter reaches zero and from onDestroy. It always saves under
     * currentFileName, so it does nothing while that name is empty.
     */
    private void saveIfChanged()
    {
        if (hasUnsavedChanges())
        {
            startSaver(this.currentFileName, this.cacheMap);
        }
    }

    /**
     * Always passes the current map whatever fileName is, so startSaver registers the current map
     * under the given name.
     */
    private void saveCache(String fileName)
    {
        startSaver(fileName, this.cacheMap);
    }

    /**
     * Ignores an empty name or a null map. The saver intent carries only the name, so the map is
     * put in the registry first to make getCache(fileName) return it.
     */
    private void startSaver(String fileName, AudioCacheMap map)
    {
        if (fileName == null || fileName.length() <= 0)
            return;

        if (map == null)
            return;

        // Ignore a save of the file that is already being saved
        if (fileName.equals(this.savingFileName))
            return;

        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(fileName, map);
        intent.putExtra("com.lordezo.meriam.extra.FILENAME", fileName);

        // Both fields are set before the service starts, so that the SAVED broadcast can be
        // matched and the save's start time copied into lastSaveTime.
        this.savingFileName = fileName;
        this.saveStartTime = System.currentTimeMillis();
        // On Android O and later the saver is started as a foreground service; ContextCompat falls
        // back to startService on older releases.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * The loader gets only the file name. Its result reaches AudioCacheLoaderReceiver, which acts
     * on a LOADED broadcast only when the name equals currentFileName.
     */
    final void startLoading(String fileName)
    {
        if (fileName == null || fileName.length() <= 0)
            return;

        // Ignore a load of the file that is already being loaded
        if (fileName.equals(this.loadingFileName))
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.lordezo.meriam.extra.FILENAME", fileName);

        this.loadingFileName = fileName;
        startService(intent);

        // A queued name that is loaded here is dropped from the queue, so the saver receiver does
        // not start the same load a second time.
        if (fileName.equals(this.queuedFileName))
            this.queuedFileName = "";
    }

    /**
     * Like the other broadcast helpers, this sends a local intent with CATEGORY_DEFAULT under the
     * AudioCache.broadcast action prefix, so only receivers inside this process see it.
     */
    final void broadcastSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.lordezo.meriam.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordezo.meriam.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(intent);

    }

    final void broadcastLoaded(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.lordezo.meriam.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordezo.meriam.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(intent);

    }

    /**
     * Carries the source URI and the local path. broadcastAlreadyInCache and broadcastDeleted use
     * the same two extras.
     */
    final void broadcastDownloaded(String uri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.lordezo.meriam.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordezo.meriam.extra.FROM_URI", uri);
        intent.putExtra("com.lordezo.meriam.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);

    }


    final void broadcastDeleted(String uri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.lordezo.meriam.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordezo.meriam.extra.FROM_URI", uri);
        intent.putExtra("com.lordezo.meriam.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);

    }

    final void broadcastCancelled(String fileName)
    {

        Intent intent = new Intent();
        intent.setAction("com.lordezo.meriam.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordezo.meriam.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(intent);

    }

    private void broadcastAlreadyInCache(String uri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.lordezo.meriam.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordezo.meriam.extra.FROM_URI", uri);
        intent.putExtra("com.lordezo.meriam.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);

    }

    /**
     * Sends ERROR with an empty FILE extra and no message, unlike broadcastErrorMessage, which
     * fills in both.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.lordezo.meriam.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.lordezo.meriam.extra.FILE", "");

        this.localBroadcastManager.sendBroadcast(intent);

    }

    final void broadcastErrorMessage(String file, String errorMessage)
    {

        Intent intent = new Intent();
        intent.setAction("com.lordezo.meriam.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.lordezo.meriam.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.lordezo.meriam.extra.FILE", file);

        this.localBroadcastManager.sendBroadcast(intent);

    }

    /**
     * Handles three cases. The same name does nothing. The first name, set while currentFileName
     * is still empty, selects with merge, so items collected in the unnamed map are merged into
     * that file's map if it is registered. Any other switch first saves and registers the old map,
     * then selects without merge. If the map is null, as after onDestroy, the new name is selected
     * without saving.
     */
    public final void setCurrentFile(String filename)
    {
        if (filename.length() <= 0)
        {
            return;
        }

        if (this.cacheMap != null)
        {
            if (filename.equals(this.currentFileName))
                return;

            if (this.currentFileName == null || this.currentFileName.length() <= 0)
            {
                selectCache(filename, true);
                return;
            }

            registerCurrentCache();
        }

        selectCache(filename, false);
    }
    /**
     * Capacity handed to every AudioCacheMap through defaultCacheSize.
     */
    private static final int MAX_CACHE_FILES = 1024;

    /**
     * Returns true when the URI is already pending, already on disk, or a download was started. It
     * returns false when there is no map, the URI is empty, or no network is available.
     */
    public final boolean requestDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent onSuccessIntent)
    {
        // Checked first, so a repeated request for a URI in flight neither starts a second
        // download nor raises foregroundCount a second time.
        if (isPendingDownload(uri))
            return true;

        if (this.cacheMap != null && uri != null && uri.length() > 0)
        {
            // Without overwrite an existing file is only marked READY and
            // reported as already in the cache.
            if (!overwrite && this.cacheMap.isComplete(
                    uri))
            {
                String toPath = this.cacheMap.getPath(
                        uri);

                // The map's complete flag is checked against the disk as well. If the file is
                // gone, the code falls through and downloads it again.
                File file = new File(toPath);
                if (file.exists())
                {
                    this.cacheMap.setStatus(uri,
                            CacheItem.CacheItemStatus.READY);
                    broadcastAlreadyInCache(uri, toPath);
                    return(true);
                }
            }

            // The network is checked only after the in-cache case, so an item already cached is
            // still reported while offline.
            if (NetworkUtils.isNetworkAvailable())
            {
                // Setting QUEUED goes through statusCallback, which stamps lastChangeTime and
                // broadcasts STATUS_CHANGE.
                this.cacheMap.setStatus(uri,
                        CacheItem.CacheItemStatus.QUEUED);

                // The result of mkdirs is not checked, because it also returns false when the
                // directory already exists.
                new File(this.cacheMap.getDirectory()).mkdirs();
                String localName = this.cacheMap.createFileName(uri);
                // The local name is stored before getPath(uri) is read below, so the downloader
                // receives a path inside the cache directory.
                this.cacheMap.setFileName(uri, localName);

                Intent intent = new Intent(this, FileDownloader.class);

                intent.putExtra("com.lordezo.meriam.extra.FROM_URI", uri);
                intent.putExtra("com.lordezo.meriam.extra.TO_PATH", this.cacheMap.getPath(uri));
                intent.putExtra("com.lordezo.meriam.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.lordezo.meriam.extra.AUTOPLAY", autoplay);
                // Records which cache file was current when the download was requested.
                // FileDownloaderReceiver compares it with currentFileName to decide where the
                // result belongs.
                intent.putExtra("com.lordezo.meriam.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                intent.putExtra("com.lordezo.meriam.extra.TIMESTAMP", System.currentTimeMillis());
                if (onSuccessIntent != null)
                    intent.putExtra("com.lordezo.meriam.extra.AUTOPLAY_INTENT", onSuccessIntent);
                intent.putExtra("com.lordezo.meriam.extra.OVERWRITE", false);

                ArrayList<String> unacceptableTypes = new ArrayList<String>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.lordezo.meriam.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

                // The notification text is reset to "" on the shared builder. Any progress bar
                // left by an earlier download stays until the next PROGRESS broadcast replaces it.
                showForegroundNotification(this.getNotificationBuilder().setContentText("").build());
                startService(intent);

                // ArraySet ignores duplicates, so the second add from the DOWNLOADING broadcast
                // does no harm.
                addPendingDownload(uri);
                return(true);
            }
        }

        return(false);
    }

    /**
     * Requests a download without overwrite, without autoplay and without a success intent, and
     * passes on requestDownload's result.
     */
    public final boolean enqueueDownload(String uri)
    {
        return(requestDownload(uri, false, false, null));
    }

    public final String getCachePath()
    {
        if (this.cacheMap == null)
            return("");

        return(this.cacheMap.getDirectory());
    }

    /**
     * Only QUEUED or DOWNLOADING items get a cancel intent. The status change to CANCELLED and the
     * counter decrement happen later, when the downloader broadcasts CANCELLED.
     */
    public final void cancelDownload(String uri)
    {
        if (this.cacheMap == null || uri == null || uri.length() <= 0)
            return;

        CacheItem.CacheItemStatus status = this.cacheMap.getStatus(
                uri);

        if (status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING)
        {
            Intent intent = new Intent("com.lordezo.meriam.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

            intent.putExtra("com.lordezo.meriam.extra.FROM_URI", uri);
            intent.putExtra("com.lordezo.meriam.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.lordezo.meriam.extra.AUDIO_CACHE_FILENAME", this.currentFileName);

            startService(intent);
        }
    }

    /**
     * Returns false when there is no map, the URI is empty, no network is available, or the item
     * is not complete. Otherwise it returns true at once, and the result of the file deletion
     * arrives later as a DELETED or ERROR broadcast.
     */
    public final boolean deleteDownload(final String uri)
    {
        if (this.cacheMap == null || uri == null || uri.length() <= 0 || !NetworkUtils.isNetworkAvailable() || !this.cacheMap.isComplete(uri))
            return(false);

        final String filePath = this.cacheMap.getPath(uri);

        if (filePath != null && filePath.length() > 0)
        {
            File file = new File(filePath);
            if (file.exists())
            {
                // The callback reads the cacheMap field when it runs, so it updates whichever map
                // is current at that moment.
                FileDeleteTask fileDelete = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
                {
                    @Override
                    public void onComplete(boolean result)
                    {
                        if (result)
                        {
                            cacheMap.setComplete(uri, false);
                            cacheMap.setStatus(uri, CacheItem.CacheItemStatus.READY);
                            broadcastDeleted(uri, filePath);
                        }
                        else
                        {
                            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
                        }
                    }
                });
                fileDelete.execute(filePath);
            }
            else
            {
                // If the file is already gone, the item is reset to not complete and READY without
                // sending a DELETED broadcast.
                this.cacheMap.setComplete(uri,
                        false);
                this.cacheMap.setStatus(uri,
                        CacheItem.CacheItemStatus.READY);
            }
        }

        return true;
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no map.
     */
    public final CacheItem getCacheItem(String uri)
    {
        if (this.cacheMap == null)
            return(CacheItem.empty());

        return(this.cacheMap.getItem(uri));
    }

    public final boolean isTracked(String uri)
    {
        if (this.cacheMap == null)
            return(false);

        return(this.cacheMap.contains(uri));
    }

    /**
     * Reports only the map's complete flag and does not check the disk the way requestDownload
     * does.
     */
    public final boolean hasLocalFile(String uri)
    {
        if (this.cacheMap == null)
            return(false);

        return(this.cacheMap.isComplete(uri));
    }

    public final String getLocalPath(String uri)
    {
        if (this.cacheMap == null)
            return("");

        return(this.cacheMap.getPath(uri));
    }

    public final String getCacheKey(String name)
    {
        if (this.cacheMap == null)
            return("");

        return(this.cacheMap.getKey(name));
    }

    /**
     * Listens for the five downloader actions. Registration through LocalBroadcastManager means
     * only broadcasts sent inside this process arrive.
     */
    private FileDownloaderReceiver newDownloaderReceiver()
    {
        IntentFilter intentFilter = new IntentFilter("com.lordezo.meriam.FileDownloader.broadcast.DOWNLOADED");
        intentFilter.addAction("com.lordezo.meriam.FileDownloader.broadcast.DOWNLOADING");
        intentFilter.addAction("com.lordezo.meriam.FileDownloader.broadcast.PROGRESS");
        intentFilter.addAction("com.lordezo.meriam.FileDownloader.broadcast.CANCELLED");
        intentFilter.addAction("com.lordezo.meriam.FileDownloader.broadcast.ERROR");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

        FileDownloaderReceiver receiver = new FileDownloaderReceiver();
        if (receiver != null)
            this.localBroadcastManager.registerReceiver(receiver, intentFilter);

        return(receiver);
    }

    /**
     * Resets savingFileName as well, so a stale name cannot make startSaver skip a save.
     */
    private AudioCacheSaverReceiver newSaverReceiver()
    {
        IntentFilter intentFilter = new IntentFilter("com.lordezo.meriam.AudioCacheSaver.broadcast.SAVED");
        intentFilter.addAction("com.lordezo.meriam.AudioCacheSaver.broadcast.CANCELLED");
        intentFilter.addAction("com.lordezo.meriam.AudioCacheSaver.broadcast.ERROR");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

        AudioCacheSaverReceiver receiver = new AudioCacheSaverReceiver();
        if (receiver != null)
        {
            this.localBroadcastManager.registerReceiver(receiver, intentFilter);
            this.savingFileName = "";
        }

        return(receiver);
    }

    /**
     * Resets loadingFileName as well, so a stale name cannot make startLoading skip a load.
     */
    private AudioCacheLoaderReceiver newLoaderReceiver()
    {
        IntentFilter intentFilter = new IntentFilter("com.lordezo.meriam.AudioCacheLoader.broadcast.LOADED");
        intentFilter.addAction("com.lordezo.meriam.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        intentFilter.addAction("com.lordezo.meriam.AudioCacheLoader.broadcast.CANCELLED");
        intentFilter.addAction("com.lordezo.meriam.AudioCacheLoader.broadcast.ERROR");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

        AudioCacheLoaderReceiver receiver = new AudioCacheLoaderReceiver();
        if (receiver != null)
        {
            this.localBroadcastManager.registerReceiver(receiver, intentFilter);
            this.loadingFileName = "";
        }

        return(receiver);
    }

    /**
     * Listens for the updater's SAVED, CANCELLED and ERROR results, which report downloads written
     * into a cache file that was not current.
     */
    private AudioCacheUpdaterReceiver newUpdaterReceiver()
    {
        IntentFilter intentFilter = new IntentFilter("com.lordezo.meriam.AudioCacheUpdater.broadcast.SAVED");
        intentFilter.addAction("com.lordezo.meriam.AudioCacheUpdater.broadcast.CANCELLED");
        intentFilter.addAction("com.lordezo.meriam.AudioCacheUpdater.broadcast.ERROR");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

        AudioCacheUpdaterReceiver receiver = new AudioCacheUpdaterReceiver();
        if (receiver != null)
            this.localBroadcastManager.registerReceiver(receiver, intentFilter);

        return(receiver);
    }

    /**
     * Builds the notification for the "audio_cache" channel that onCreate creates on Android O and
     * later. It is low-key, ongoing and alerts only once, and later builds reuse the same builder.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (this.notificationBuilder == null)
        {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true).setShowWhen(false);
        }

        return(this.notificationBuilder);
    }

    /**
     * The set is created on first use and set back to null by the receivers once it becomes empty.
     */
    private void addPendingDownload(String uri)
    {
        if (this.pendingDownloads == null)
            this.pendingDownloads = new ArraySet<String>();

        this.pendingDownloads.add(uri);
    }

    /**
     * Returns false for a null URI or when the set does not exist.
     */
    final boolean isPendingDownload(String uri)
    {
        return (this.pendingDownloads != null && uri != null && this.pendingDownloads.contains(uri));
    }

    /**
     * Makes filename current. If no map is registered under it, an empty map is registered and a
     * load is started. When LOADED arrives, this method runs again with merge true and finds the
     * registered map; if it is the same object as cacheMap, the merge is skipped. Otherwise the
     * registered map takes over the callbacks, absorbs the current map when merge is set, and
     * becomes current.
     */
    private void selectCache(String filename, boolean merge)
    {
        AudioCacheMap newCache = getCache(filename);

        if (newCache == null)
        {
            this.cacheMap = new AudioCacheMap(defaultCacheSize(), this.deleteCallback);
            // The fresh map gets statusCallback, so changes made before its load finishes still
            // count as unsaved.
            this.cacheMap.statusListener = this.statusCallback;

            // Register the empty map and load its contents from the file
            registerCache(filename, this.cacheMap);

            startLoading(filename);
        }
        else // must be merged with current cache
        {
            newCache.deleteCallback = this.deleteCallback;
            newCache.statusListener = this.statusCallback;

            if (merge && this.cacheMap != null)
            {
                if (newCache != this.cacheMap)
                {
                    newCache.merge(this.cacheMap);
                }
            }

            this.cacheMap = newCache;
        }

        // The name is set only after the map is in place, so the LOADED handler compares against
        // the new name.
        this.currentFileName = filename;
    }

    /**
     * Given to every map this service builds or adopts, and reports deletions done by the map as
     * DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.AudioCacheDeleteCallback deleteCallback = new AudioCacheMap.AudioCacheDeleteCallback()
    {
        @Override
        public void onDeleteFinished(String uri, String filePath, boolean result)
        {
            if (result)
            {
                broadcastDeleted(uri, filePath);
            }
            else
            {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Every status change on an attached map stamps lastChangeTime, which hasUnsavedChanges
     * compares with lastSaveTime. It then broadcasts STATUS_CHANGE with the enum name and passes
     * the change to statusListener if one is set.
     */
    private AudioCacheStatusListener statusCallback = new AudioCacheStatusListener()
    {
        @Override
        public void onStatusChanged(String uri, CacheItem.CacheItemStatus status)
        {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.lordezo.meriam.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.lordezo.meriam.extra.STATUS", status.name());
            intent.putExtra("com.lordezo.meriam.extra.FILE", uri);

            localBroadcastManager.sendBroadcast(intent);

            if (statusListener != null)
                statusListener.onStatusChanged(uri, status);
        }
    };


    // Return the binder we use to connect to the service
    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new LocalBinder around this instance, typed as AudioCacheController.
        return(new LocalBinder<AudioCacheController>(this));
    }

    @Override
    public void onCreate()
    {
        // localBroadcastManager is fetched first, because the receiver factories below register
        // with it.
        super.onCreate();

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The notification channel is needed on Android O.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Low importance makes the channel silent, and the channel must exist before any
            // notification built on "audio_cache" is shown.
            NotificationChannel notificationChannel =
                    new NotificationChannel("audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);

            // Configure the notification channel.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

            notificationChannel.setShowBadge(false);

            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            this.notificationManager.createNotificationChannel(notificationChannel);
        }

        // Normally the constructor's map is kept. A new one is built only when the field is null
        // or holds the AudioCacheMap.EMPTY object.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY)
            this.cacheMap = new AudioCacheMap(defaultCacheSize(),
                    this.deleteCallback);
        // Attaching the listener here is what makes changes to the initial map stamp
        // lastChangeTime.
        this.cacheMap.statusListener = this.statusCallback;

        // Each receiver is created only if its field is null, so each one is registered once.
        if (this.downloaderReceiver == null)
            this.downloaderReceiver = newDownloaderReceiver();

        if (this.saverReceiver == null)
            this.saverReceiver = newSaverReceiver();

        if (this.loaderReceiver == null)
            this.loaderReceiver = newLoaderReceiver();

        if (this.updaterReceiver == null)
            this.updaterReceiver = newUpdaterReceiver();
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onDestroy()
    {
        // Receivers are removed first, so no broadcast reaches them while the state below is torn
        // down.
        if (this.downloaderReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            // Clearing savingFileName before saveIfChanged keeps the final save from being skipped
            // as a duplicate of a save still in flight.
            this.savingFileName = "";
        }

        if (this.loaderReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }

        if (this.updaterReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // Uses the map and currentFileName as they are, before the map is dropped below.
        saveIfChanged();

        // The map stays reachable in the static registry after the service is gone, so its
        // callbacks are detached to keep it from calling into a destroyed service.
        if (this.cacheMap != null)
        {
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteCallback = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind when clients bind again.
        return(true);
    }

    @Override
    public int onStartCommand(Intent intent,
        int flags, int startId)
    {
        // Dispatches on the action string. Every branch returns START_NOT_STICKY, so the system
        // does not restart the service with a null intent after killing it.
        String action = intent.getAction();

        if (action.equals("com.lordezo.meriam.AudioCache.action.START"))
        {
            // Nothing to do.
            return(START_NOT_STICKY);
        }

        if (action.equals("com.lordezo.meriam.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.lordezo.meriam.extra.FILENAME");

            // An empty or missing FILENAME falls back to the current name. If both are empty,
            // startSaver ignores the request.
            if ((filename == null || filename.length()  == 0) &&
                    (this.currentFileName != null && this.currentFileName.length() > 0))
                filename = this.currentFileName;

            // Without ONLY_IF_CHANGED the save is unconditional. With it, the save runs only when
            // hasUnsavedChanges is true.
            boolean onlyIfChanged = intent.getBooleanExtra("com.lordezo.meriam.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges())
                saveCache(filename);

            return(START_NOT_STICKY);
        }

        if (action.equals("com.lordezo.meriam.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.lordezo.meriam.extra.FILENAME");

            if ((filename == null || filename.length() == 0) &&
                    (this.currentFileName != null && this.currentFileName.length() > 0))
                filename = this.currentFileName;

            // A load of a name other than currentFileName is handled by the loader receiver only
            // when it is a merge, so a plain LOADED for that name is not acted on.
            startLoading(filename);

            return(START_NOT_STICKY);
        }

        // Accepted and answered without any work.
        if (action.equals("com.lordezo.meriam.AudioCache.action.SET_ITEM"))
        {

            return(START_NOT_STICKY);
        }

        if (action.equals("com.lordezo.meriam.AudioCache.action.DOWNLOAD"))
        {
            String uri = intent.getStringExtra("com.lordezo.meriam.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.lordezo.meriam.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.lordezo.meriam.extra.AUTOPLAY", false);
            PendingIntent onSuccessIntent = intent.getParcelableExtra("com.lordezo.meriam.extra.AUTOPLAY_INTENT");

            // The boolean result of requestDownload is not reported back to the sender.
            requestDownload(uri, overwrite, autoplay, onSuccessIntent);

            return(START_NOT_STICKY);
        }

        if (action.equals("com.lordezo.meriam.AudioCache.action.DELETE"))
        {
            String uri = intent.getStringExtra("com.lordezo.meriam.extra.FROM_URI");

            deleteDownload(uri);

            return(START_NOT_STICKY);
        }

        return START_NOT_STICKY;
    }

    /**
     * These four setters write straight into the current map and do nothing once onDestroy has
     * cleared it.
     */
    @Override
    public final void setComplete(String uri, boolean complete)
    {
        if (this.cacheMap == null)
            return;

        this.cacheMap.setComplete(uri, complete);
    }

    @Override
    public final void setProgress(String uri, int progress)
    {
        if (this.cacheMap == null)
            return;

        this.cacheMap.setProgress(uri, progress);
    }

    @Override
    public final void setStatus(String uri, CacheItem.CacheItemStatus status)
    {
        if (this.cacheMap == null)
            return;

        this.cacheMap.setStatus(uri, status);
    }

    @Override
    public final void setProgressAndStatus(String uri, int progress,
        CacheItem.CacheItemStatus status)
    {
        if (this.cacheMap == null)
            return;

        this.cacheMap.setProgressAndStatus(uri, progress, status);
    }

    /**
     * Starts the loader in merge-and-delete mode. loadingFileName is not set, so a merge neither
     * blocks a normal load of the same name nor is matched as one.
     */
    @Override
    public final void scheduleMerge(String fileName)
    {
        if (fileName.length() <= 0)
            return;

        // Avoid scheduling a merge of a file marked as not found
        if (AudioCacheService.isNotFound(this, fileName))
            return;

        // The current file is not merged into itself
        if (fileName.equals(this.currentFileName))
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.lordezo.meriam.extra.FILENAME", fileName);
        // This flag sends the LOADED result into the merge branch of AudioCacheLoaderReceiver
        // instead of the normal branch.
        intent.putExtra("com.lordezo.meriam.extra.MERGE_AND_DELETE", true);

        startService(intent);
    }

    /**
     * Each downloader result is applied only when it belongs to the current file or the current
     * map tracks its URI. Results that are downloaded but not for the current file are also handed
     * to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Whether the download was started for the current cache file.
            // Downloads of other cache files are written to their file by the
            // AudioCacheUpdater.
            String fileName = intent.getStringExtra("com.lordezo.meriam.extra.AUDIO_CACHE_FILENAME");
            // AUDIO_CACHE_FILENAME is the file name that was current when the download was
            // requested. If the current file has changed since, forCurrentFile is false. The current
            // map is then still updated when it tracks the same URI, and a finished download is
            // also handed to AudioCacheUpdater below.
            boolean forCurrentFile = (fileName != null && fileName.equals(currentFileName));

            if ("com.lordezo.meriam.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String uri = intent.getStringExtra("com.lordezo.meriam.extra.FROM_URI");
                if (uri == null || uri.length() <= 0)
                    return;

                // For example, a download requested under "a" that reports after the current file
                // changed to "b" updates b's map only if that map contains the URI; otherwise only
                // the updater step below applies.
                if (forCurrentFile || cacheMap.contains(uri))
                {
                    String path = intent.getStringExtra("com.lordezo.meriam.extra.TO_PATH");

                    cacheMap.setStatus(uri,
                            CacheItem.CacheItemStatus.DOWNLOADING);
                    // Puts the URI back among the pending downloads, so a request arriving during
                    // the download is answered with true and starts nothing.
                    addPendingDownload(uri);

                    broadcastDownloading(uri, path);
                }
            }

            if ("com.lordezo.meriam.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String uri = intent.getStringExtra("com.lordezo.meriam.extra.FROM_URI");
                if (uri == null || uri.length() <= 0)
                    return;

                if (forCurrentFile || cacheMap.contains(uri))
                {
                    String path = intent.getStringExtra("com.lordezo.meriam.extra.TO_PATH");

                    // Marked complete before the status changes, so listeners that see DOWNLOADED
                    // already find the item complete.
                    cacheMap.setComplete(uri, true);
                    cacheMap.setStatus(uri, CacheItem.CacheItemStatus.DOWNLOADED);

                    // The success intent is sent only when autoplay was asked for and an intent
                    // was supplied. An intent that was cancelled in the meantime is ignored.
                    if (intent.getBooleanExtra("com.lordezo.meriam.extra.AUTOPLAY", false))
                    {
                        PendingIntent autoplay = intent.getParcelableExtra("com.lordezo.meriam.extra.AUTOPLAY_INTENT");
                        if (autoplay != null)
                        {
                            try
                            {
                                autoplay.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                            }
                        }
                    }

                    // Computed before the URI is removed, because isPendingDownload would return
                    // false afterwards.
                    boolean clearPending = (forCurrentFile || isPendingDownload(uri));
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(uri, path);

                    if (clearPending)
                    {
                        foregroundCount -= 1;
                        // Clamping to zero keeps extra decrements from making the count negative.
                        // stopForeground(true) also removes the notification.
                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }

                // Trace: if the current map tracked the URI, the branch above already removed it
                // from the pending set and lowered the counter, so the updater's SAVED later finds
                // it not pending and lowers nothing. If the current map did not track it, the URI
                // stays pending and the updater's result does the decrement.
                if (!forCurrentFile)
                {
                    String path = intent.getStringExtra("com.lordezo.meriam.extra.TO_PATH");
                    if (fileName != null && fileName.length() > 0 &&
                            uri != null && uri.length() > 0 &&
                            path != null && path.length() > 0)
                    {
                        Intent updaterIntent = new Intent("com.lordezo.meriam.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);

                        // The updater gets all of the downloader's extras, including any autoplay
                        // intent, plus the target file name, KEY and PATH.
                        if (intent != null)
                            updaterIntent.putExtras(intent.getExtras());
                        updaterIntent.putExtra("com.lordezo.meriam.extra.AUDIO_CACHE_FILENAME", fileName);
                        updaterIntent.putExtra("com.lordezo.meriam.extra.KEY", uri);
                        updaterIntent.putExtra("com.lordezo.meriam.extra.PATH", path);

                        // Started as a foreground service on Android O and later, because the
                        // service may be in the background when a download ends.
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
                return;
            }

            if ("com.lordezo.meriam.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String uri = intent.getStringExtra("com.lordezo.meriam.extra.FROM_URI");
                if (uri == null || uri.length() <= 0)
                    return;

                if (forCurrentFile || cacheMap.contains(uri))
                {
                    long lengthDone = intent.getLongExtra("com.lordezo.meriam.extra.PROGRESS_BYTES", 0L);
                    long lengthTotal = intent.getLongExtra("com.lordezo.meriam.extra.TOTAL_BYTES", 0L);

                    String displayName = "";
                    String path = intent.getStringExtra("com.lordezo.meriam.extra.TO_PATH");
                    if (path != null)
                    {
                        // Keeps only the last path segment for the notification. For example,
                        // "/files/cache/abc.mp3" gives "abc.mp3"; a backslash is tried when there
                        // is no slash, and a path with neither is shown whole.
                        int idx = path.lastIndexOf('/');
                        if (idx < 0)
                            idx = path.lastIndexOf('\\');
                        if (idx >= 0)
                            displayName = path.substring(idx + 1);
                        else
                            displayName = path;
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(displayName)
                            .setProgress((int) lengthTotal, (int) lengthDone, false)
                            .build();
                    // Uses the foreground notification's id, so the same notification is updated
                    // in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }

            if ("com.lordezo.meriam.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String uri = intent.getStringExtra("com.lordezo.meriam.extra.FROM_URI");
                if (uri == null || uri.length() <= 0)
                    return;

                if (forCurrentFile || cacheMap.contains(uri))
                {
                    // The pending entry and the counter are handled the same way as for a finished
                    // download, so a cancel also ends foreground mode when it is the last
                    // download.
                    cacheMap.setStatus(uri,
                            CacheItem.CacheItemStatus.CANCELLED);
                    if (forCurrentFile || isPendingDownload(uri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        foregroundCount -= 1;
                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }

                return;
            }

            if ("com.lordezo.meriam.FileDownloader.broadcast.ERROR".equals(action))
            {
                String uri = intent.getStringExtra("com.lordezo.meriam.extra.FROM_URI");
                if (uri == null || uri.length() <= 0)
                    return;

                if (forCurrentFile || cacheMap.contains(uri))
                {
                    cacheMap.setStatus(uri,
                            CacheItem.CacheItemStatus.ERROR);

                    // A non-empty message is broadcast without a FILE extra. Without a message,
                    // broadcastError sends an empty FILE.
                    String errorMessage = intent.getStringExtra("com.lordezo.meriam.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        broadcastDownloadErrorMessage(errorMessage);
                    }
                    else
                    {
                        broadcastError();
                    }

                    if (forCurrentFile || isPendingDownload(uri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        foregroundCount -= 1;
                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }

                return;
            }
        }

        /**
         * Reports the start of a transfer with the same URI and path extras as DOWNLOADED.
         */
        private void broadcastDownloading(String uri, String path)
        {
            Intent intent = new Intent();
            intent.setAction("com.lordezo.meriam.AudioCache.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.lordezo.meriam.extra.FROM_URI", uri);
            intent.putExtra("com.lordezo.meriam.extra.TO_PATH", path);
            localBroadcastManager.sendBroadcast(intent);

        }

        private void broadcastDownloadErrorMessage(String errorMessage)
        {
            Intent intent = new Intent();
            intent.setAction("com.lordezo.meriam.AudioCache.broadcast.ERROR");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            intent.putExtra("com.lordezo.meriam.extra.ERROR_MESSAGE", errorMessage);

            localBroadcastManager.sendBroadcast(intent);

        }


    }

    /**
     * Each result for the save in flight clears savingFileName before any queued load starts. This
     * is the order that lets a queued load wait until the save is done.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.lordezo.meriam.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileName = intent.getStringExtra("com.lordezo.meriam.extra.FILENAME");
                // Only the result for the file whose save is in flight counts. A later startSaver
                // for another name replaces savingFileName, and the earlier save'action result is then
                // ignored.
                if (fileName != null && fileName.equals(savingFileName))
                {
                    // The time the save started: a change made while it ran may not be in the
                    // file, so hasUnsavedChanges still reports it.
                    lastSaveTime = saveStartTime;
                    // Sent only after lastSaveTime is updated, so a receiver that asks about
                    // changes already sees the saved state.
                    broadcastSaved(fileName);

                    savingFileName = "";

                    // Starts a load that was waiting for this save; startLoading itself clears the
                    // queued name when it matches.
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }

                return;
            }

            // A cancelled or failed save leaves lastSaveTime unchanged, so the changes stay
            // unsaved and the next saveIfChanged tries again.
            if ("com.lordezo.meriam.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.lordezo.meriam.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName))
                {
                    broadcastCancelled(fileName);

                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }

            if ("com.lordezo.meriam.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.lordezo.meriam.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName))
                {
                    broadcastError();

                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * A plain LOADED for the current name adopts the loaded map. A LOADED in merge mode folds the
     * current map into the loaded file's map and retires that file. Failure and cancel results
     * count only for loadingFileName, and failures in merge mode never reach the activities as an
     * error.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.lordezo.meriam.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.lordezo.meriam.extra.FILENAME");
                if (fileName == null || fileName.length() <= 0)
                    return;

                // Merge mode: the loaded file'action map absorbs the current map and becomes the
                // current map under currentFileName. The loaded file is then deleted, flagged as
                // not found and dropped from the registry, so it is not merged again.
                if (intent.getBooleanExtra("com.lordezo.meriam.extra.MERGE_AND_DELETE", false))
                {
                    // Stays false when the name is current or no map was registered under it, and
                    // then no LOADED broadcast is sent.
                    boolean success = false;

                    if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName))
                    {
                        AudioCacheMap loadedMap = AudioCacheService.getCache(fileName);
                        if (loadedMap != null)
                        {
                            if (loadedMap != null)
                            {
                                loadedMap.deleteCallback = deleteCallback;
                                loadedMap.statusListener = statusCallback;

                                if (loadedMap != cacheMap)
                                {
                                    if (cacheMap != null)
                                        loadedMap.merge(cacheMap);
                                }

                                cacheMap = loadedMap;
                                // The merged map replaces the registry entry for the current name,
                                // so later saves and getCache calls use it.
                                registerCache(currentFileName, cacheMap);
                            }

                            // The merged cache file is deleted
                            File cacheFile = getFileStreamPath(fileName);
                            // The file lives in the app's private files directory. Its deletion
                            // runs asynchronously, and the result is ignored.
                            final String filePath = cacheFile.getAbsolutePath();
                            if (cacheFile.exists())
                            {
                                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
                                {
                                    @Override
                                    public void onComplete(boolean result)
                                    {
                                    }
                                });

                                deleteTask.execute(filePath);
                            }

                            // Flagging the name makes scheduleMerge refuse it from now on, even if
                            // the file deletion fails.
                            markNotFound(AudioCacheService.this, fileName);

                            // Removes the retired name from the registry so a later selectCache of
                            // that name cannot find the merged map under it.
                            if (fileName != null && fileName.length() > 0 && cacheRegistry != null)
                                cacheRegistry.remove(fileName);

                            success = true;
                        }
                    }

                    if (success)
                    {
                        // Stamping the change time makes the next saveIfChanged write the merged
                        // content under the current name.
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(fileName);
                    }
                }
                else if (fileName.equals(currentFileName))
                {
                    // We set the filename then broadcast the load event
                    selectCache(fileName, true);

                    // A load that was queued for this name is now done, so it is removed from the
                    // queue.
                    if (fileName.equals(queuedFileName))
                        queuedFileName = "";

                    // This also counts as a change, so the next saveIfChanged writes the map back
                    // even if nothing else changed.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(fileName);

                    // Cleared last, so a repeat startLoading of this name is still ignored while
                    // the map is being adopted above.
                    loadingFileName = "";
                }

                return;
            }

            if ("com.lordezo.meriam.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.lordezo.meriam.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastCancelled(fileName);

                    loadingFileName = "";
                }
                return;
            }

            if ("com.lordezo.meriam.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String fileName = intent.getStringExtra("com.lordezo.meriam.extra.FILENAME");

                // In merge and delete mode, mark the file as not found so no
                // further merge of it is scheduled.
                if (intent.getBooleanExtra("com.lordezo.meriam.extra.MERGE_AND_DELETE", false))
                {
                    // In merge mode a missing file is only flagged and not reported, so
                    // scheduleMerge will skip this name later.
                    markNotFound(AudioCacheService.this, fileName);
                    return;
                }

                // Outside merge mode a missing file for the load in flight is reported as a plain
                // error and ends that load.
                if (fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastError();

                    loadingFileName = "";
                }
                return;
            }

            if ("com.lordezo.meriam.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.lordezo.meriam.extra.FILENAME");

                // Errors of merges are ignored
                if (intent.getBooleanExtra("com.lordezo.meriam.extra.MERGE_AND_DELETE", false))
                {
                    return;
                }

                // Only the load in flight is reported and cleared; errors for other names leave
                // loadingFileName as it is.
                if (fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastError();

                    loadingFileName = "";
                }
                return;
            }
        }
    }

    /**
     * Finishes the bookkeeping for downloads that were written into a cache file other than the
     * current one. Each result releases the download's pending entry and foreground slot if the
     * URI is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.lordezo.meriam.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.lordezo.meriam.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;

                String path = intent.getStringExtra("com.lordezo.meriam.extra.PATH");

                // Sends the success intent here, because the downloader receiver sends it only
                // when the current map tracked the URI.
                if (intent.getBooleanExtra("com.lordezo.meriam.extra.AUTOPLAY", false))
                {
                    PendingIntent autoplay = intent.getParcelableExtra("com.lordezo.meriam.extra.AUTOPLAY_INTENT");
                    if (autoplay != null)
                    {
                        try
                        {
                            autoplay.send();
                        }
                        catch (PendingIntent.CanceledException e)
                        {
                        }
                    }
                }

                // Computed before the removal below for the same reason as in
                // FileDownloaderReceiver. A URI already released by the downloader receiver is no
                // longer pending, so nothing is decremented twice.
                boolean clearPending = (isPendingDownload(key));

                if (pendingDownloads != null)
                {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                }

                // Reports the download even when the current map does not track it, using the KEY
                // and PATH the updater sent back.
                broadcastDownloaded(key, path);

                if (clearPending)
                {
                    foregroundCount -= 1;
                    if (foregroundCount <= 0)
                    {
                        foregroundCount = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                }
                return;
            }

            if ("com.lordezo.meriam.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.lordezo.meriam.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;

                // A cancelled update releases its pending slot without broadcasting anything to
                // the activities.
                boolean clearPending = (isPendingDownload(key));
                if (clearPending)
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;

                    }

                    foregroundCount -= 1;
                    if (foregroundCount <= 0)
                    {
                        foregroundCount = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                }
                return;
            }

            if ("com.lordezo.meriam.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.lordezo.meriam.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;

                // A failed update is handled like a cancelled one and is not reported as an error
                // broadcast.
                boolean clearPending = (isPendingDownload(key));
                if (clearPending)
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    foregroundCount -= 1;
                    if (foregroundCount <= 0)
                    {
                        foregroundCount = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            }
        }
    }
}
