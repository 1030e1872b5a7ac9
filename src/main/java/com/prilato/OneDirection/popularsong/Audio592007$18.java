package com.prilato.OneDirection.popularsong;

final class Audio592007$18
  implements Runnable
{
  final Audio592007 audio;
  final AudioItem item;

  Audio592007$18(Audio592007 audio, AudioItem item)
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
    this.audio.removeDialog(3);
    Audio592007.access$5300(this.audio);
    Audio592007.access$5500(this.audio);
    this.audio.infoTitle = this.item.title;
    this.audio.infoArtist = "";
    this.audio.infoAlbum = "";
    this.audio.infoGenre = "";
    this.audio.infoComment = "";
    this.audio.infoPath = this.item.uri;
    Audio592007.access$5100(this.audio);
    this.audio.trackInfoShown = true;
    this.audio.showDialog(2);
  }
}
