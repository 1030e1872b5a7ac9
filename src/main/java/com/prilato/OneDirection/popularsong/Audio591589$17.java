package com.prilato.OneDirection.popularsong;

final class Audio591589$17
  implements TrackInfoCallback
{
  final Audio591589 audio;
  final AudioItem item;

  Audio591589$17(Audio591589 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  /**
   * Fills the info fields, blanking artist, album and genre when no info came back. Comment is
   * always blank. Dialog 3 closes before dialog 2 opens.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    Audio591589.access$5300(this.audio);
    this.audio.infoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.audio.infoArtist = trackInfo.artist;
      this.audio.infoAlbum = trackInfo.album;
      this.audio.infoGenre = trackInfo.genre;
    }
    else
    {
      this.audio.infoArtist = "";
      this.audio.infoAlbum = "";
      this.audio.infoGenre = "";
    }
    this.audio.infoComment = "";
    this.audio.infoPath = this.item.uri;
    Audio591589.access$5100(this.audio);
    this.audio.trackInfoShown = true;
    Audio591589.access$5500(this.audio);
    this.audio.showDialog(2);
  }
}
