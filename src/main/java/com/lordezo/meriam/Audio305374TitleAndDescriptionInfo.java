/*
 * Closes the owner's track-info progress UI and opens the track details dialog, filled only from
 * the item's title and description.
 */
package com.lordezo.meriam;

final class Audio305374TitleAndDescriptionInfo implements Runnable {
	final Audio305374 owner;
	final AudioItem item;
	
	Audio305374TitleAndDescriptionInfo(Audio305374 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void run() {
		owner.removeDialog(Audio305374.DIALOG_TRACK_INFO_PROGRESS);
		owner.hideProgress();
		owner.updatePlayerUi();
		owner.trackInfoTitle = item.title;
		// Blanking these keeps an earlier track's artist, album, year and stream values from
		// showing.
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
