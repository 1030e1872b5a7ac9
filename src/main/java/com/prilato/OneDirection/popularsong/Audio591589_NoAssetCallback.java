/*
 * Runnable built by newNoAssetCallback for one item; it writes the activity's info fields directly
 * and clears infoTask and pendingItem so no request stays marked as running.
 */
package com.prilato.OneDirection.popularsong;

final class Audio591589_NoAssetCallback
  implements Runnable
{
  final Audio591589 audio;
  final AudioItem item;

  Audio591589_NoAssetCallback(Audio591589 audio, AudioItem item)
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
    // removeDialog drops dialog 3 entirely, so a later showDialog(3) creates it anew.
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
