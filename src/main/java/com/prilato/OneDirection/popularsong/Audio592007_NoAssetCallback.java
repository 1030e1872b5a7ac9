/*
 * Runnable built by newNoAssetCallback for one item; it fills the activity's fields directly and
 * clears infoTask and pendingItem so no request stays marked as running.
 */
package com.prilato.OneDirection.popularsong;

final class Audio592007_NoAssetCallback
  implements Runnable
{
  final Audio592007 audio;
  final AudioItem item;

  Audio592007_NoAssetCallback(Audio592007 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  /**
   * Fallback with no track info: only title and path are filled, the rest blanked, then dialog 2
   * shown.
   */
  @Override
  public final void run()
  {
    // removeDialog discards dialog 3 rather than hiding it, so the next showDialog(3) builds it
    // again.
    this.audio.removeDialog(3);
    this.audio.infoTask = null;
    this.audio.pendingItem = null;
    this.audio.infoTitle = this.item.title;
    this.audio.infoArtist = "";
    this.audio.infoAlbum = "";
    this.audio.infoGenre = "";
    this.audio.infoComment = "";
    this.audio.infoPath = this.item.uri;
    this.audio.trackInfoScrollY = 0;
    this.audio.trackInfoShown = true;
    this.audio.showDialog(2);
  }
}
