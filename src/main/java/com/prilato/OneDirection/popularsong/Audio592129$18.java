package com.prilato.OneDirection.popularsong;

/**
 * Shows dialog 2 with only the item's title and path. Every other info field is blanked so no
 * earlier values remain.
 */
final class Audio592129$18 implements Runnable {
	final AudioItem item;
	final Audio592129 owner;
	Audio592129$18(final Audio592129 owner_, final AudioItem item_) {
		owner = owner_;
		item = item_;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio592129.access$5300(owner);
		Audio592129.access$5500(owner);
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoPath = item.uri;
		Audio592129.access$5100(owner);
		owner.infoReady = true;
		owner.showDialog(2);
	}
}
