/*
 * Runnable that removes the owner's dialog 3, fills the track-info fields with only the item's
 * title and description, sets showingTrackInfo and opens dialog 2.
 */
package com.lordezo.meriam;

final class Audio305372TitleAndDescriptionInfo implements Runnable {
    final Audio305372 owner;
    final AudioItem item;

    Audio305372TitleAndDescriptionInfo(Audio305372 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfoFields();
        owner.updatePlaybackUi();
        owner.trackInfoTitle = item.title;
        // The other fields are blanked so that no earlier track's values appear in the dialog.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
