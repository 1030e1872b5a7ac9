/*
 * Publishes a tag-read result for one item: title and url always come from the item, artist, album
 * and genre from the tags or blank when the result is null, and comment is always blank.
 */
package com.prilato.OneDirection.popularsong;

final class Audio592018_TagsCallback implements TrackInfoCallback {
	final Audio592018 audio;
	final AudioItem item;

	Audio592018_TagsCallback(Audio592018 audio, AudioItem item) {
		this.audio = audio;
	    this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
	    this.audio.removeDialog(3);
	    this.audio.infoTask = null;
	    this.audio.title = this.item.title;
	    if (trackInfo != null) {
	        this.audio.artist = trackInfo.artist;
	        this.audio.album = trackInfo.album;
	        this.audio.genre = trackInfo.genre;
	    } else {
	        this.audio.artist = "";
	        this.audio.album = "";
	        this.audio.genre = "";
	    }
	    this.audio.comment = "";
	    this.audio.url = this.item.uri;
	    // Scroll offset reset so an offset from an earlier item is not reused.
	    this.audio.trackInfoScrollY = 0;
	    // Set before showDialog(2), so the dialog sees the info as shown.
	    this.audio.trackInfoShown = true;
	    this.audio.pendingItem = null;
	    this.audio.showDialog(2);
	}
}
