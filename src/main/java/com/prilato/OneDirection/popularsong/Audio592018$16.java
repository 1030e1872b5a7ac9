package com.prilato.OneDirection.popularsong;

final class Audio592018$16 implements Downloader.DownloadCallback {
	private final Audio592018 audio;
	private final AudioItem item;

	Audio592018$16(Audio592018 Audio592018, AudioItem AudioItem) {
		this.audio = Audio592018;
        this.item = AudioItem;
    }

	@Override
    public final void onDownloaded(DownloadResult downloadResult) {
        Audio592018.access$3300(this.audio, this.item, downloadResult);
    }

	/**
	 * Only reasons -3 and -1 keep the message in downloadError. Every other reason is ignored.
	 */
	@Override
	public final void onDownloadError(String errorMessage, int reason) {
	    switch (reason) {
	        case -3:
	        case -1:
	            this.audio.downloadError = errorMessage;
	            return;
	        default:
	            return;
	    }
	}
}
