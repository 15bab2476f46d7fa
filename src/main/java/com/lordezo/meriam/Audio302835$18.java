package com.lordezo.meriam;

final class Audio302835$18 implements Runnable {
	final Audio302835 owner;
	final AudioItem item;
	Audio302835$18(Audio302835 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Fallback path: fills only the title and URL, clearing the other fields so stale values are
	 * not shown.
	 */
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.hideProgress();
		owner.updatePlayerUi();
		
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoComment = "";
		owner.infoUrl = item.uri;
		
		owner.showTrackInfoDescription();
		
		// The flag is set before showDialog so the dialog sees filled fields.
		owner.trackInfoReady = true;
		owner.showDialog(2);
	}
}
