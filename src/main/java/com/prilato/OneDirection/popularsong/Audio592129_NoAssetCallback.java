/*
 * Runnable built by newNoAssetCallback; before filling the fields it removes dialog 3 and nulls
 * infoTask and pendingItem, so no request stays marked as running.
 */
package com.prilato.OneDirection.popularsong;

/**
 * Shows dialog 2 with only the item's title and path. Every other info field is blanked so no
 * earlier values remain.
 */
final class Audio592129_NoAssetCallback implements Runnable {
	final AudioItem item;
	final Audio592129 owner;
	Audio592129_NoAssetCallback(final Audio592129 owner_, final AudioItem item_) {
		owner = owner_;
		item = item_;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.pendingItem = null;
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoPath = item.uri;
		// Scroll offset back to 0 for the new item.
		owner.trackInfoScrollY = 0;
		owner.trackInfoShown = true;
		owner.showDialog(2);
	}
}
