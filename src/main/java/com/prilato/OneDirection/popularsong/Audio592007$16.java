package com.prilato.OneDirection.popularsong;

/**
 * Hands a ready stream to the activity. Only error codes -3 and -1 store the message.
 */
final class Audio592007$16
  implements Downloader.DownloadCallback
{
  final Audio592007 audio;
  final AudioItem item;

  Audio592007$16(Audio592007 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onDownloaded(DownloadResult result)
  {
    Audio592007.access$3300(this.audio, this.item, result);
  }

  @Override
  public final void onDownloadError(String message, int code)
  {
    if ((code == -3) || (code == -1))
      this.audio.streamErrorMessage = message;
  }
}
