package com.lordezo.meriam;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a remote file, a live stream or a remote M3U
 * playlist, named by its uri.
 */
public class AudioItem implements Parcelable {

    /**
     * What an item is. The playlists' track type arrays hold these names.
     */
    public enum TrackType {
        ASSET,
        REMOTE_FILE,
        LIVE_STREAM,
        REMOTE_PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.REMOTE_FILE);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isRemote() {
        return type != TrackType.ASSET;
    }

    /**
     * Only a remote file can be kept in the audio cache; a live stream has no end.
     */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE_FILE;
    }

    public boolean isSameTrack(AudioItem other) {
        return other != null && type == other.type
                && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    public static boolean areSameTrack(AudioItem first, AudioItem second) {
        return first == second || (first != null && first.isSameTrack(second));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
