package com.prilato.OneDirection.popularsong;

/**
 * A callback tied to one Audio592151 and one item. A successful download shows track info for that
 * item.
 */
final class Audio592151$16
        implements
        Downloader.DownloadCallback
{
    Audio592151$16(
            final Audio592151 $this0,
            final AudioItem item)
    {
        audio = $this0;
        this.item = item;
    }

    @Override
    public final void onDownloaded(final DownloadResult result )
    {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onDownloadError(final String message, final int status)
    {
        // Only statuses -3 and -1 keep the message in lastBadHtml. All other errors are ignored.
        if ((status == -3) || (status == -1)) {
            audio.lastBadHtml = message;
        }
    }

    final Audio592151 audio;
    final AudioItem item;
}
