/*
 * Runnable for an item whose info cannot be read: it removes dialog 3, nulls infoTask and
 * pendingItem, fills the title and description from the item, blanks artist, album, year and
 * shoutcast, and opens dialog 2.
 */
package com.prilato.OneDirection.popularsong;

final class Audio592151_NoAssetCallback
        implements
        Runnable
{

    Audio592151_NoAssetCallback(final Audio592151 audio, final AudioItem item )
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.infoTask = null;
        audio.pendingItem = null;
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }


    /**
     * Declared after the methods, but final and assigned once in the constructor.
     */
    final Audio592151 audio;
    final AudioItem item;
}
