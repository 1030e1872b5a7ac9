/*
 * Runnable built by newNoAssetCallback for an item whose info cannot be read: it closes dialog 3,
 * clears infoTask and pendingItem, sets title and url from the item, blanks the other four fields
 * and opens dialog 2.
 */
package com.prilato.OneDirection.popularsong;

final class Audio592018_NoAssetCallback implements Runnable {
    final Audio592018 audio;
    private final AudioItem item;

    Audio592018_NoAssetCallback(Audio592018 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.infoTask = null;
        this.audio.pendingItem = null;
        this.audio.title = this.item.title;
        this.audio.artist = "";
        this.audio.album = "";
        this.audio.genre = "";
        this.audio.comment = "";
        this.audio.url = this.item.uri;
        this.audio.trackInfoScrollY = 0;
        this.audio.trackInfoShown = true;
        this.audio.showDialog(2);
    }
}
