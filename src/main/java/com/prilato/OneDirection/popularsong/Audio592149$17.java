package com.prilato.OneDirection.popularsong;

/**
 * Shows the track info dialog for an item once lookup completes, replacing the previous values.
 */
final class Audio592149$17 implements TrackInfoCallback {
    final Audio592149 owner;
    final AudioItem item;

    Audio592149$17(Audio592149 audio592149, AudioItem audioItem) {
        owner = audio592149;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.createTrackInfoDialog();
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
        owner.adjustTrackInfoLayoutParams();
        owner.showingTrackInfo = true;
        // All fields are assigned before the dialog is updated and shown.
        owner.updateTrackInfoDialog();
        owner.showDialog(2);
    }
}
