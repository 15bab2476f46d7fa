package com.lordezo.meriam;

final class Audio305372StreamStatsListener implements Downloader.DownloadListener {
    final Audio305372 owner;
    final AudioItem item;

    Audio305372StreamStatsListener(Audio305372 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        owner.showTrackInfo(item, result);
    }

    /**
     * Only codes NOT_STATISTICS_PAGE and FETCH_FAILED record the failed stream's URL in
     * lastBadHtml; other error codes are ignored.
     */
    @Override
    public final void onStatus(String url, int errorCode) {
        if (errorCode == Downloader.NOT_STATISTICS_PAGE || errorCode == Downloader.FETCH_FAILED) {
            owner.lastBadHtml = url;
        }
    }
}
