package com.prilato.OneDirection.popularsong;

final class Audio592018$18 implements Runnable {
    final Audio592018 audio;
    private final AudioItem item;

    Audio592018$18(Audio592018 Audio592018, AudioItem AudioItem) {
        this.audio = Audio592018;
        this.item = AudioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio592018.access$5300(this.audio);
        Audio592018.access$5500(this.audio);
        this.audio.title = this.item.title;
        this.audio.artist = "";
        this.audio.album = "";
        this.audio.genre = "";
        this.audio.composer = "";
        this.audio.url = this.item.uri;
        Audio592018.access$5100(this.audio);
        this.audio.infoLoaded = true;
        this.audio.showDialog(2);
    }
}
