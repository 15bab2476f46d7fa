package com.lordezo.meriam;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of one cache file, by track URI, with their local copies in one cache
 * directory. It is saved to and loaded from a file in the app's files. The methods are
 * synchronized because the helper services read and write maps on their worker threads.
 */
public class AudioCacheMap
{
    /**
     * Stands for "no map"; AudioCacheService replaces it by a new map.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /*
     * The directory of every local copy, set by init.
     */
    private static String directory;

    /**
     * Called once by MeriamApplication.onCreate.
     */
    static void init(Context context)
    {
        directory = new File(context.getCacheDir(), "audio").getAbsolutePath();
    }

    public interface AudioCacheDeleteCallback
    {
        void onDeleteFinished(String uri, String filePath, boolean result);
    }

    /*
     * Told of each change of an item's status or complete flag.
     */
    AudioCacheStatusListener statusListener;

    /*
     * Told of the result when the map deletes the local copy of an item it drops.
     */
    AudioCacheDeleteCallback deleteCallback;

    /*
     * The most items the map holds. Adding one more drops the oldest item and its local copy.
     */
    private final int capacity;

    /*
     * In insertion order, so the first item is the oldest.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(int capacity, AudioCacheDeleteCallback deleteCallback)
    {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    public String getDirectory()
    {
        return(directory);
    }

    public synchronized boolean contains(String key)
    {
        return(this.items.containsKey(key));
    }

    /**
     * The item of key, or an empty item that is not in the map.
     */
    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = this.items.get(key);
        if (item == null)
            return(CacheItem.empty());

        return(item);
    }

    /**
     * The path of the local copy. The screens pass the local file name itself, so a name that is
     * no key is taken as a file name in the cache directory.
     */
    public synchronized String getPath(String key)
    {
        CacheItem item = this.items.get(key);

        return(new File(directory, item != null ? item.localFileName : key).getPath());
    }

    /**
     * The key of the item whose local copy has this name; the name itself when it is a key.
     */
    public synchronized String getKey(String name)
    {
        if (this.items.containsKey(name))
            return(name);

        for (Map.Entry<String, CacheItem> entry : this.items.entrySet())
        {
            if (entry.getValue().localFileName.equals(name))
                return(entry.getKey());
        }

        return("");
    }

    /**
     * The same name for the same key, so a new download of a track replaces its old copy.
     */
    public String createFileName(String key)
    {
        return("track_" + Integer.toHexString(key.hashCode()));
    }

    public synchronized boolean isComplete(String key)
    {
        CacheItem item = this.items.get(key);

        return(item != null && item.complete);
    }

    public synchronized CacheItem.CacheItemStatus getStatus(String key)
    {
        return(getItem(key).status);
    }

    public synchronized void setFileName(String key, String localName)
    {
        item(key).localFileName = localName;
    }

    public synchronized void setProgress(String key, int progress)
    {
        item(key).progress = progress;
    }

    public synchronized void setStatus(String key, CacheItem.CacheItemStatus status)
    {
        CacheItem item = item(key);
        if (item.status == status)
            return;

        item.status = status;
        statusChanged(key, item);
    }

    public synchronized void setComplete(String key, boolean complete)
    {
        CacheItem item = item(key);
        if (item.complete == complete)
            return;

        item.complete = complete;
        statusChanged(key, item);
    }

    public synchronized void setProgressAndStatus(String key, int progress, CacheItem.CacheItemStatus status)
    {
        item(key).progress = progress;
        setStatus(key, status);
    }

    /**
     * Takes in the items of other; where both hold a key, the item of other wins.
     */
    public synchronized void merge(AudioCacheMap other)
    {
        this.items.putAll(other.copyItems());
    }

    private synchronized Map<String, CacheItem> copyItems()
    {
        return(new LinkedHashMap<String, CacheItem>(this.items));
    }

    private void statusChanged(String key, CacheItem item)
    {
        if (this.statusListener != null)
            this.statusListener.onStatusChanged(key, item.status);
    }

    /*
     * The item of key, added when missing. At capacity the oldest item is dropped first.
     */
    private CacheItem item(String key)
    {
        CacheItem item = this.items.get(key);
        if (item == null)
        {
            if (this.capacity > 0 && this.items.size() >= this.capacity)
                drop(this.items.keySet().iterator().next());

            item = new CacheItem();
            this.items.put(key, item);
        }

        return(item);
    }

    private void drop(final String key)
    {
        final String filePath = getPath(key);
        this.items.remove(key);

        if (new File(filePath).isFile())
        {
            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
            {
                @Override
                public void onComplete(boolean result)
                {
                    if (deleteCallback != null)
                        deleteCallback.onDeleteFinished(key, filePath, result);
                }
            }).execute(filePath);
        }
    }

    /**
     * Writes the items to fileName in the app's files, as a JSON array.
     */
    public synchronized void save(Context context, String fileName) throws IOException, JSONException
    {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet())
        {
            CacheItem item = entry.getValue();
            array.put(new JSONObject()
                    .put("key", entry.getKey())
                    .put("localFileName", item.localFileName)
                    .put("complete", item.complete)
                    .put("status", item.status.name())
                    .put("progress", item.progress));
        }

        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try
        {
            out.write(array.toString().getBytes("UTF-8"));
        }
        finally
        {
            out.close();
        }
    }

    /**
     * Reads a map written by save. A missing file throws FileNotFoundException.
     */
    public static AudioCacheMap load(Context context, String fileName) throws IOException, JSONException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(fileName);
        try
        {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                bytes.write(buffer, 0, count);
        }
        finally
        {
            in.close();
        }

        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        JSONArray array = new JSONArray(bytes.toString("UTF-8"));
        for (int i = 0; i < array.length(); i++)
        {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = map.item(object.getString("key"));
            item.localFileName = object.getString("localFileName");
            item.complete = object.getBoolean("complete");
            item.status = CacheItem.CacheItemStatus.valueOf(object.getString("status"));
            item.progress = object.getInt("progress");
        }

        return(map);
    }
}
