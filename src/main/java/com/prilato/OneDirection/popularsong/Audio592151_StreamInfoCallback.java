/*
 * Ties a live stream's status download back to the screen that asked for it. onDownloaded passes
 * the result, together with the item given at construction, to showTrackInfo. onDownloadError only
 * records the stream URI for codes -3 and -1.
 */
package com.prilato.OneDirection.popularsong;

/**
 * A callback tied to one Audio592151 and one item. A successful download shows track info for that
 * item.
 */
final class Audio592151_StreamInfoCallback
        implements
        Downloader.DownloadCallback
{
    Audio592151_StreamInfoCallback(
            final Audio592151 audio,
            final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDownloaded(final DownloadResult result )
    {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onDownloadError(final String uri, final int code)
    {
        // Only codes -3 and -1 keep the stream URI in lastBadUri. All other errors are ignored.
        if ((code == -3) || (code == -1)) {
            audio.lastBadUri = uri;
        }
    }

    /**
     * Both fields are fixed at construction, so each info request needs a callback of its own.
     */
    final Audio592151 audio;
    final AudioItem item;
}
