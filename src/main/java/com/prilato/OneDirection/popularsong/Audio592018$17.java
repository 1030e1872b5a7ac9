package com.prilato.OneDirection.popularsong;

final class Audio592018$17 implements TrackInfoCallback {
	final Audio592018 audio;
	final AudioItem item;

	Audio592018$17(Audio592018 Audio592018, AudioItem AudioItem) {
		this.audio = Audio592018;
	    this.item = AudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
	    this.audio.removeDialog(3);
	    Audio592018.access$5300(this.audio);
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
	    this.audio.composer = "";
	    this.audio.url = this.item.uri;
	    Audio592018.access$5100(this.audio);
	    // Set before showDialog(2), so the dialog sees the info as loaded.
	    this.audio.infoLoaded = true;
	    Audio592018.access$5500(this.audio);
	    this.audio.showDialog(2);
	}
}
