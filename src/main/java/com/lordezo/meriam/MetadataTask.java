package com.lordezo.meriam;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track-info lookup: the work runs off the main thread and the task's listener is called on the
 * main thread with the result. A cancelled task calls no listener.
 *
 * @param <Params> what the lookup reads
 * @param <Result> what it finds
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * The title, artist, album and year tags of the retriever's data source, as an item of the
     * given uri and type; null when the source holds none of them.
     */
    static AudioItem readTags(MediaMetadataRetriever retriever, String uri, AudioItem.TrackType type) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (title == null && artist == null && album == null && year == null) {
            return null;
        }
        AudioItem metadata = new AudioItem(uri, title, null, type);
        metadata.artist = artist;
        metadata.album = album;
        metadata.year = year;
        return metadata;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        }
        catch (IOException e) {
            // Nothing is left to read from it either way.
        }
    }
}
