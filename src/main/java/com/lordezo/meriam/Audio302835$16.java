package com.lordezo.meriam;

final class Audio302835$16 implements Downloader.DownloadListener {
	final Audio302835 owner;
	final AudioItem item;
	
	Audio302835$16(Audio302835 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult dwnr)
	{
		owner.showTrackInfo(item, dwnr);
	}
	
	/**
	 * Only error codes -3 and -1 record the failed path. Any other code is ignored here.
	 */
	@Override
	public final void onStatus(String filePath, int errorCode)
	{
		if(errorCode == -3 || errorCode == -1)
			owner.failedFilePath = filePath;
	}
}
