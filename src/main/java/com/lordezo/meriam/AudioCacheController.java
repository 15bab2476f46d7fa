package com.lordezo.meriam;

/**
 * The cache item updates that a bound client can make through AudioCacheService.
 */
public interface AudioCacheController
{
    void setComplete(String fileName, boolean result);

    void setProgress2(String fileName, int progress);

    void setStatus(String fileName, CacheItem.CacheItemStatus status);

    void setProgressAndStatus(String fileName, int progress, CacheItem.CacheItemStatus status);

    /**
     * Merges the cache file fileName into the current cache, then deletes it.
     */
    void scheduleMerge(String fileName);
}
