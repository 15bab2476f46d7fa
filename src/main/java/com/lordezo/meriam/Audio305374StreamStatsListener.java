package com.lordezo.meriam;

final class Audio305374StreamStatsListener implements Downloader.DownloadListener {
	final Audio305374 owner;
	final AudioItem item;

	Audio305374StreamStatsListener(Audio305374 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onStatus(String url, int errorCode) {
		// Only NOT_STATISTICS_PAGE and FETCH_FAILED keep the URL on owner. All other codes are ignored.
		if (errorCode == Downloader.NOT_STATISTICS_PAGE || errorCode == Downloader.FETCH_FAILED) {
			owner.lastBadHtml = url;
		}
	}
}
