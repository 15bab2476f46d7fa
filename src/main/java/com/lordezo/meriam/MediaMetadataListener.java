package com.lordezo.meriam;

/**
 * Receives the tags that an AssetMetadataTask or a StreamMetadataTask read.
 */
public interface MediaMetadataListener {

    /**
     * Called on the main thread with the tags (title, artist, album and year; the rest is null),
     * or with null when the track could not be read or holds none of these tags.
     */
    void onMetadataReceived(AudioItem metadata);
}
