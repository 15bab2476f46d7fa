package com.lordezo.meriam;

final class Audio305374$18 implements Runnable {
	final Audio305374 owner;
	final AudioItem item;
	
	Audio305374$18(final Audio305374 audio, final AudioItem ai) {
		owner = audio;
		item = ai;
	}
	@Override
	public final void run() {
		owner.removeDialog(3); // Progress dialog
		owner.hideProgress();
		owner.updatePlayerUi();
		// Opens the same details dialog without looked-up data: only the item's own title and
		// description are filled in.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showTrackInfoDescription();
		owner.showingTrackInfo = true;
		owner.showDialog(2); // Track details
	}
}
