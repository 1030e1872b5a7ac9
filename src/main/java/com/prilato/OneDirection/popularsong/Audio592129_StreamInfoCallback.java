/*
 * Built per item by newStreamInfoCallback; a finished download goes to showTrackInfo, and an error
 * may set lastBadUri.
 */
package com.prilato.OneDirection.popularsong;

/**
 * Download listener for one item. Results are passed on to the owner together with that item.
 */
final class Audio592129_StreamInfoCallback implements Downloader.DownloadCallback {
	final AudioItem item;
	final Audio592129 owner;
	Audio592129_StreamInfoCallback(final Audio592129 owner_, final AudioItem item_) {
		owner = owner_;
		item = item_;
	}
	@Override
	public final void onDownloaded(final DownloadResult result) {
		// The item captured at construction is passed along, so the result is paired with the
		// request that started it.
		owner.showTrackInfo(item, result);
	}
	@Override
	public final void onDownloadError(final String uri, final int code) {
		// Only codes -3 and -1 keep the URI as the owner's last bad URI.
		if (code == -3 || code == -1) owner.lastBadUri = uri;
	}
}
