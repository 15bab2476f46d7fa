package com.lordezo.meriam;

final class Audio305372$16 implements Downloader.DownloadListener {
    final Audio305372 this$0;
    final AudioItem val$item;

    Audio305372$16(Audio305372 audio305372, AudioItem audioItem) {
        this.this$0 = audio305372;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult result) {
        this.this$0.showTrackInfo(this.val$item, result);
    }

    /**
     * Only codes -3 and -1 record the failed stream's URL in lastBadHtml; other error codes are
     * ignored.
     */
    @Override
    public final void onStatus(String html, int code) {
        if (code == -3 || code == -1) {
            this.this$0.lastBadHtml = html;
        }
    }
}
