/*
 * Publishes the tag-read result for one item into the activity, clearing infoTask and pendingItem
 * before dialog 2 opens.
 */
package com.prilato.OneDirection.popularsong;

final class Audio591589_TagsCallback
  implements TrackInfoCallback
{
  final Audio591589 audio;
  final AudioItem item;

  Audio591589_TagsCallback(Audio591589 audio, AudioItem item)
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
    this.audio.infoTask = null;
    // The title always comes from the item, not from the tags; likewise the path is the item's
    // URI.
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
    // Resetting the scroll offset to 0 keeps an offset left from an earlier item from carrying
    // over.
    this.audio.trackInfoScrollY = 0;
    this.audio.trackInfoShown = true;
    this.audio.pendingItem = null;
    this.audio.showDialog(2);
  }
}
