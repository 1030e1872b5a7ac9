/*
 * Receives the tags read for one track and copies them, with the item's title and description,
 * into audio's track info fields. It then swaps progress dialog 3 for info dialog 2, so the tags
 * are shown the moment they arrive.
 */
package com.prilato.OneDirection.popularsong;

final class Audio592151_TagsCallback
        implements
        TrackInfoCallback
{
    Audio592151_TagsCallback(
            final Audio592151 audio,
            final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo( final TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown, so only one of them is open.
        audio.removeDialog(3);
        // The task has finished, so nothing remains for a later cancel to stop.
        audio.infoTask = null;
        audio.trackTitle = item.title;
        // A null trackInfo clears artist, album and year, so values from an earlier track are not
        // shown.
        if (trackInfo != null) {
            audio.trackArtist = trackInfo.artist;
            audio.trackAlbum = trackInfo.album;
            audio.trackYear = trackInfo.year;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        // Tags carry no stream status, so this field is always emptied here, whatever an earlier
        // live stream left in it.
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        // All track fields must be set before showDialog(2) reads them.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingItem = null;
        audio.showDialog(2);
    }

    final Audio592151 audio;
    final AudioItem item;
}
