package com.prilato.OneDirection.popularsong;

/**
 * An audio screen whose playlist goes through Audio592129_PlaylistManager and whose track info goes
 * through Audio592129$16 to $19, which set the fields below.
 */
public class Audio592129 extends AudioPlaylistScreen {

    /**
     * Track info
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    boolean infoReady;
    /**
     * The live stream whose status page could not be read last; it is not asked again.
     */
    volatile String lastErrorMessage;

    public Audio592129() {
        super("Audio592129", Audio592129_PlaylistManager.class, "Audio592129/playlist_3", R.string.Audio592129_activity_title,
                R.array.Audio592129_track_files, R.array.Audio592129_track_titles, R.array.Audio592129_track_descriptions,
                R.array.Audio592129_track_types);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio592129_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio592129_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audio592129_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio592129_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected String[] getTrackInfo() {
        return new String[]{infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath};
    }

    @Override
    protected void setTrackInfo(String title, String artist, String album, String genre, String comment, String path) {
        this.infoTitle = title;
        this.infoArtist = artist;
        this.infoAlbum = album;
        this.infoGenre = genre;
        this.infoComment = comment;
        this.infoPath = path;
    }

    @Override
    protected boolean isTrackInfoShown() {
        return infoReady;
    }

    @Override
    protected void setTrackInfoShown(boolean shown) {
        infoReady = shown;
    }

    @Override
    protected String getStreamError() {
        return lastErrorMessage;
    }

    @Override
    protected Downloader.DownloadCallback newStreamInfoCallback(AudioItem item) {
        return new Audio592129$16(this, item);
    }

    @Override
    protected TrackInfoCallback newTagsCallback(AudioItem item) {
        return new Audio592129$17(this, item);
    }

    @Override
    protected Runnable newNoAssetCallback(AudioItem item) {
        return new Audio592129$18(this, item);
    }

    @Override
    protected Runnable newNoItemCallback() {
        return new Audio592129$19(this);
    }

    /**
     * What the $16 to $18 callbacks call: $16 has a stream's info shown; $17 and $18, in this
     * order, drop the finished task, open the dialog at its top and clear the pending item.
     */
    static void access$3300(Audio592129 audio, AudioItem item, DownloadResult result) {
        audio.showTrackInfo(item, result);
    }

    static void access$5300(Audio592129 audio) {
        audio.infoTask = null;
    }

    static void access$5100(Audio592129 audio) {
        audio.trackInfoScrollY = 0;
    }

    static void access$5500(Audio592129 audio) {
        audio.pendingItem = null;
    }
}
