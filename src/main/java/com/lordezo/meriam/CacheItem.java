package com.lordezo.meriam;

/**
 * The cache state of one track, kept in an AudioCacheMap under the track's URI.
 */
public class CacheItem
{
    public enum CacheItemStatus
    {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /*
     * The name of the local copy in the cache directory, "" before one is chosen.
     */
    public String localFileName = "";

    /*
     * True when the local copy holds the whole track.
     */
    public boolean complete;

    public CacheItemStatus status = CacheItemStatus.NONE;

    public int progress;

    /**
     * An item that is not in any map.
     */
    static CacheItem empty()
    {
        return(new CacheItem());
    }
}
