package com.lordezo.meriam;

final class Audio305372TrackTagsListener implements MediaMetadataListener {
    final Audio305372 owner;
    final AudioItem item;

    Audio305372TrackTagsListener(Audio305372 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataReceived(AudioItem trackInfo) {
        // A null trackInfo blanks artist, album and year, so values from an earlier track are not
        // shown. Shoutcast is always cleared. The dialog is shown only after every field is set.
        owner.removeDialog(3);
        owner.resetTrackInfoFields();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.updatePlaybackUi();
        owner.showDialog(2);
    }
}
