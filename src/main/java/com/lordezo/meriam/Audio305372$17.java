package com.lordezo.meriam;

final class Audio305372$17 implements MediaMetadataListener {
    final Audio305372 this$0;
    final AudioItem val$item;

    Audio305372$17(Audio305372 audio305372, AudioItem audioItem) {
        this.this$0 = audio305372;
        this.val$item = audioItem;
    }

    @Override
    public final void onMetadataReceived(AudioItem trackInfo) {
        // A null trackInfo blanks artist, album and year, so values from an earlier track are not
        // shown. Shoutcast is always cleared. The dialog is shown only after every field is set.
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfoFields();
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this$0.refreshTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.updatePlaybackUi();
        this$0.showDialog(2);
    }
}
