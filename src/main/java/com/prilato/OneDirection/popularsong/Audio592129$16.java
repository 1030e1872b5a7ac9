package com.prilato.OneDirection.popularsong;

/**
 * Download listener for one item. Results are passed on to the owner together with that item.
 */
final class Audio592129$16 implements Downloader.DownloadCallback {
	final AudioItem item;
	final Audio592129 owner;
	Audio592129$16(final Audio592129 owner_, final AudioItem item_) {
		owner = owner_;
		item = item_;
	}
	@Override
	public final void onDownloaded(final DownloadResult result) {
		Audio592129.access$3300(owner, item, result);
	}
	@Override
	public final void onDownloadError(final String message, final int cause) {
		// Only causes -3 and -1 keep the message as the owner's last error.
		if (cause == -3 || cause == -1) owner.lastErrorMessage = message;
	}
}
