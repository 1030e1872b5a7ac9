/*
 * Bound to one owner and one item: onDownloaded passes the result with that item to showTrackInfo,
 * and onDownloadError may store the URI in the owner's lastBadUri.
 */
package com.prilato.OneDirection.popularsong;

/**
 * Download callback for one track. A result is passed on for display, and only some failures are
 * kept.
 */
final class Audio592149_StreamInfoCallback implements Downloader.DownloadCallback {
    final Audio592149 owner;
    final AudioItem item;

    Audio592149_StreamInfoCallback(Audio592149 audio592149, AudioItem audioItem) {
        owner = audio592149;
        item = audioItem;
    }

    @Override
    public final void onDownloaded(DownloadResult downloadResult) {
        // The item stored at construction pairs the result with the request that started it.
        owner.showTrackInfo(item, downloadResult);
    }

    @Override
    public final void onDownloadError(String uri, int code) {
        // Only codes -3 and -1 store the URI in lastBadUri. Any other code is ignored.
        if (code == -3 || code == -1)
            owner.lastBadUri = uri;
    }
}
