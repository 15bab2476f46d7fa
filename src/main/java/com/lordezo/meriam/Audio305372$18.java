package com.lordezo.meriam;

final class Audio305372$18 implements Runnable {
    final Audio305372 this$0;
    final AudioItem val$item;

    Audio305372$18(Audio305372 audio305372, AudioItem audioItem) {
        this.this$0 = audio305372;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfoFields();
        this.this$0.updatePlaybackUi();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
