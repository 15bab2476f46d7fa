package com.lordezo.meriam;

/**
 * The cache item updates that a bound client can make through AudioCacheService.
 */
public interface AudioCacheController
{
    void setComplete(String uri, boolean complete);

    void setProgress(String uri, int progress);

    void setStatus(String uri, CacheItem.CacheItemStatus status);

    void setProgressAndStatus(String uri, int progress, CacheItem.CacheItemStatus status);

    /**
     * Merges the cache file fileName into the current cache, then deletes it.
     */
    void scheduleMerge(String fileName);
}
