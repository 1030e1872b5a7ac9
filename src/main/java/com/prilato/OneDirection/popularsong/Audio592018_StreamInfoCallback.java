/*
 * Listener for one item's download: a finished result goes to showTrackInfo with that item, and an
 * error may record the failing URI in the activity's lastBadUri.
 */
package com.prilato.OneDirection.popularsong;

final class Audio592018_StreamInfoCallback implements Downloader.DownloadCallback {
	private final Audio592018 audio;
	private final AudioItem item;

	Audio592018_StreamInfoCallback(Audio592018 audio, AudioItem item) {
		this.audio = audio;
        this.item = item;
    }

	@Override
    public final void onDownloaded(DownloadResult downloadResult) {
        this.audio.showTrackInfo(this.item, downloadResult);
    }

	/**
	 * Only codes -3 and -1 keep the URI in lastBadUri. Every other code is ignored.
	 */
	@Override
	public final void onDownloadError(String uri, int code) {
	    switch (code) {
	        case -3:
	        case -1:
	            // The latest such URI overwrites any earlier one.
	            this.audio.lastBadUri = uri;
	            return;
	        default:
	            return;
	    }
	}
}
