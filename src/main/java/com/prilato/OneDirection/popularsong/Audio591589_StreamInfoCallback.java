/*
 * Listener for one item's download: a result goes to showTrackInfo together with that item.
 */
package com.prilato.OneDirection.popularsong;

/**
 * Hands a ready stream to the activity. Only error codes -3 and -1 store the URI.
 */
final class Audio591589_StreamInfoCallback
  implements Downloader.DownloadCallback
{
  final Audio591589 audio;
  final AudioItem item;

  Audio591589_StreamInfoCallback(Audio591589 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onDownloaded(DownloadResult result)
  {
    this.audio.showTrackInfo(this.item, result);
  }

  @Override
  public final void onDownloadError(String uri, int code)
  {
    // Other codes leave lastBadUri as it was, so an earlier URI stays until -3 or -1 replaces it.
    if ((code == -3) || (code == -1))
      this.audio.lastBadUri = uri;
  }
}
