/*
 * Runs when a tag read for one item finishes, with trackInfo null when nothing could be read;
 * title and path always come from the item, and comment is always blank.
 */
package com.prilato.OneDirection.popularsong;

/**
 * Fills the owner's info fields for one item, then replaces dialog 3 with dialog 2.
 */
final class Audio592129_TagsCallback implements TrackInfoCallback {
	final AudioItem item;
	final Audio592129 owner;
	Audio592129_TagsCallback(final Audio592129 owner_, final AudioItem item_) {
		owner = owner_;
		item = item_;
	}
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed and infoTask nulled first, so the finished read no longer counts as
		// running.
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.infoTitle = item.title;
		// Without track info these fields are blanked, so no values from an earlier item remain.
		if (trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoGenre = trackInfo.genre;
		}
		else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		owner.infoComment = "";
		owner.infoPath = item.uri;
		owner.trackInfoScrollY = 0;
		// Set only after every info field is assigned.
		owner.trackInfoShown = true;	
		owner.pendingItem = null;
		owner.showDialog(2);
	}
}
