/*
 * Tag-read callback for one item: title and description always come from the item, artist, album
 * and year come from trackInfo when it is not null, and trackInfoShoutcast is always blank.
 */
package com.prilato.OneDirection.popularsong;

/**
 * Shows the track info dialog for an item once lookup completes, replacing the previous values.
 */
final class Audio592149_TagsCallback implements TrackInfoCallback {
    final Audio592149 owner;
    final AudioItem item;

    Audio592149_TagsCallback(Audio592149 audio592149, AudioItem audioItem) {
        owner = audio592149;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and pendingTask nulled before any field changes, so the finished
        // read no longer counts as running.
        owner.removeDialog(3);
        owner.pendingTask = null;
        owner.trackInfoTitle = item.title;
        // A null result clears artist, album and year, so values from an earlier track are not
        // shown.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Scroll reset so an earlier item's offset is not reused.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // All fields are assigned, and the item is no longer pending, before the dialog is shown.
        owner.trackInfoItem = null;
        owner.showDialog(2);
    }
}
