package com.lordezo.meriam;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track from its uri.
 */
public class StreamMetadataTask extends MetadataTask<String, AudioItem> {

    private final MediaMetadataListener listener;

    public StreamMetadataTask(MediaMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioItem doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The form with headers is the one that reads a remote uri.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever, uris[0], AudioItem.TrackType.REMOTE_FILE);
        }
        catch (RuntimeException e) {
            // Unreachable, or not a media file that the retriever can read.
            return null;
        }
        finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(AudioItem metadata) {
        listener.onMetadataReceived(metadata);
    }
}
