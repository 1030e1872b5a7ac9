/*
 * Runnable built for an item whose info cannot be read: it removes dialog 3, nulls pendingTask and
 * trackInfoItem, then fills the owner's fields with the title and the item's description.
 */
package com.prilato.OneDirection.popularsong;

/**
 * Shows the track info dialog with only the item's title and description. Artist, album and year
 * are always blank.
 */
final class Audio592149_NoAssetCallback implements Runnable {
    final Audio592149 owner;
    final AudioItem item;

    Audio592149_NoAssetCallback(Audio592149 audio592149, AudioItem audioItem) {
        owner = audio592149;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.pendingTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        // trackInfoShoutcast is blanked as well, so every field not taken from the item is empty.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
