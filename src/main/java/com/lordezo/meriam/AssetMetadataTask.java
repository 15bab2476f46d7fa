package com.lordezo.meriam;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track. The task closes the file descriptor that it is given.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, AudioItem> {

    private final MediaMetadataListener listener;

    public AssetMetadataTask(MediaMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioItem doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever, null, AudioItem.TrackType.ASSET);
        }
        catch (RuntimeException e) {
            // Not a media file that the retriever can read.
            return null;
        }
        finally {
            release(retriever);
            try {
                file.close();
            }
            catch (IOException e) {
                // The tags are read already.
            }
        }
    }

    @Override
    protected void onPostExecute(AudioItem metadata) {
        listener.onMetadataReceived(metadata);
    }
}
