package com.lordezo.meriam;

final class Audio305374TrackTagsListener implements MediaMetadataListener {
	final Audio305374 owner;
	final AudioItem item;
	
	Audio305374TrackTagsListener(Audio305374 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onMetadataReceived(AudioItem metadata) {
		owner.removeDialog(Audio305374.DIALOG_TRACK_INFO_PROGRESS);
		owner.hideProgress();
		owner.trackInfoTitle = item.title;
		// A null result still opens the details dialog, with artist, album and year blanked so
		// an earlier track's values never show.
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showTrackInfoDescription();
		owner.showingTrackInfo = true;
		owner.updatePlayerUi();
		owner.showDialog(2); // Track details
	}
}
