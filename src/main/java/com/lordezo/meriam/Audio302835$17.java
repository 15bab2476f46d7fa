package com.lordezo.meriam;

final class Audio302835$17 implements MediaMetadataListener {
	final Audio302835 owner;
	final AudioItem item;
	Audio302835$17(Audio302835 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataReceived(AudioItem ti)
	{
		owner.removeDialog(3);
		owner.hideProgress();
		
		owner.infoTitle = item.title;
		
		// Without track info, artist, album and year are blanked so the dialog shows no values
		// from the previous track.
		if(ti != null)
		{
			owner.infoArtist = ti.artist;
			owner.infoAlbum = ti.album;
			owner.infoYear = ti.year;
		}
		else
		{
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		
		owner.infoComment = "";
		owner.infoUrl = item.uri;
		
		owner.showTrackInfoDescription();
		
		// The ready flag is set before showDialog so the dialog sees complete info.
		owner.trackInfoReady = true;
		owner.updatePlayerUi();
		owner.showDialog(2);
	}
}
