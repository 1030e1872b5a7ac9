package com.prilato.OneDirection.popularsong;

/**
 * Download callback for one track. A result is passed on for display, and only some failures are
 * kept.
 */
final class Audio592149$16 implements Downloader.DownloadCallback {
    final Audio592149 owner;
    final AudioItem item;

    Audio592149$16(Audio592149 audio592149, AudioItem audioItem) {
        owner = audio592149;
        item = audioItem;
    }

    @Override
    public final void onDownloaded(DownloadResult downloadResult) {
        owner.showTrackInfo(item, downloadResult);
    }

    @Override
    public final void onDownloadError(String s, int i) {
        // Only codes -3 and -1 store the text in lastBadHtml. Any other code is ignored.
        if (i == -3 || i == -1)
            owner.lastBadHtml = s;
    }
}
