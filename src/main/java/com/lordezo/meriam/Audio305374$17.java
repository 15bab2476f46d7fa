package com.lordezo.meriam;

final class Audio305374$17 implements MediaMetadataListener {
	final Audio305374 owner;
	final AudioItem item;
	
	Audio305374$17(final Audio305374 audio, final AudioItem ai) {
		owner = audio;
		item = ai;
	}
	@Override
	public final void onMetadataReceived(AudioItem t) {
		owner.removeDialog(3); // Progress dialog
		owner.hideProgress();
		owner.trackInfoTitle = item.title;
		// A null result still opens the details dialog, with artist, album and year blanked so
		// an earlier track's values never show.
		if (t != null) {
			owner.trackInfoArtist = t.artist;
			owner.trackInfoAlbum = t.album;
			owner.trackInfoYear = t.year;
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
