package com.lordezo.meriam;

final class Audio305374$16 implements Downloader.DownloadListener {
	final Audio305374 owner;
	final AudioItem item;

	Audio305374$16(final Audio305374 audio, AudioItem ai) {
		owner = audio;
		item = ai;
	}

	@Override
	public final void onResult(DownloadResult tf) {
		owner.showTrackInfo(item, tf);
	}

	@Override
	public final void onStatus(String html, int flags) {
		// Only flag values -3 and -1 keep the HTML on owner. All other flags are ignored.
		if (flags == -3 || flags == -1) {
			owner.lastBadHtml = html;
		}
	}
}
