package com.lordezo.meriam;

/**
 * Told of each change of a cache item's status or complete flag.
 */
public interface AudioCacheStatusListener
{
    void onStatusChanged(String uri, CacheItem.CacheItemStatus status);
}
