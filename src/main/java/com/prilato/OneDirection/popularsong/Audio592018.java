package com.prilato.OneDirection.popularsong;

/**
 * An audio screen whose playlist goes through Audio592018_PlaylistManager and whose track info goes
 * through Audio592018$16 to $19, which set the fields below.
 */
public class Audio592018 extends AudioPlaylistScreen {

    /**
     * Track info
     */
    String title;
    String artist;
    String album;
    String genre;
    String composer;
    String url;
    boolean infoLoaded;
    /**
     * The live stream whose status page could not be read last; it is not asked again.
     */
    volatile String downloadError;

    public Audio592018() {
        super("Audio592018", Audio592018_PlaylistManager.class, "Audio592018/playlist_2", R.string.Audio592018_activity_title,
                R.array.Audio592018_track_files, R.array.Audio592018_track_titles, R.array.Audio592018_track_descriptions,
                R.array.Audio592018_track_types);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio592018_PlaylistManager.isLoading(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio592018_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audio592018_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio592018_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected String[] getTrackInfo() {
        return new String[]{title, artist, album, genre, composer, url};
    }

    @Override
    protected void setTrackInfo(String title, String artist, String album, String genre, String comment, String path) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.genre = genre;
        this.composer = comment;
        this.url = path;
    }

    @Override
    protected boolean isTrackInfoShown() {
        return infoLoaded;
    }

    @Override
    protected void setTrackInfoShown(boolean shown) {
        infoLoaded = shown;
    }

    @Override
    protected String getStreamError() {
        return downloadError;
    }

    @Override
    protected Downloader.DownloadCallback newStreamInfoCallback(AudioItem item) {
        return new Audio592018$16(this, item);
    }

    @Override
    protected TrackInfoCallback newTagsCallback(AudioItem item) {
        return new Audio592018$17(this, item);
    }

    @Override
    protected Runnable newNoAssetCallback(AudioItem item) {
        return new Audio592018$18(this, item);
    }

    @Override
    protected Runnable newNoItemCallback() {
        return new Audio592018$19(this);
    }

    /**
     * What the $16 to $18 callbacks call: $16 has a stream's info shown; $17 and $18, in this
     * order, drop the finished task, open the dialog at its top and clear the pending item.
     */
    static void access$3300(Audio592018 audio, AudioItem item, DownloadResult result) {
        audio.showTrackInfo(item, result);
    }

    static void access$5300(Audio592018 audio) {
        audio.infoTask = null;
    }

    static void access$5100(Audio592018 audio) {
        audio.trackInfoScrollY = 0;
    }

    static void access$5500(Audio592018 audio) {
        audio.pendingItem = null;
    }
}
