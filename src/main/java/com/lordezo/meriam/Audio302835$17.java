package com.lordezo.meriam;

final class Audio302835$17 implements TrackInfoCallback {
	final Audio302835 owner;
	final AudioItem item;
	Audio302835$17(Audio302835 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti)
	{
		owner.removeDialog(3);
		Audio302835.access$5500(owner);
		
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
		owner.infoUrl = item.url;
		
		Audio302835.access$5300(owner);
		
		// The ready flag is set before showDialog so the dialog sees complete info.
		owner.trackInfoReady = true;
		Audio302835.access$5700(owner);
		owner.showDialog(2);
	}
}
