package com.prilato.OneDirection.popularsong;

/**
 * An audio screen whose playlist goes through Audio592007_PlaylistManager and whose track info goes
 * through Audio592007$16 to $19, which set the fields below.
 */
public class Audio592007 extends AudioPlaylistScreen {

    /**
     * Track info
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    boolean trackInfoShown;
    /**
     * The live stream whose status page could not be read last; it is not asked again.
     */
    volatile String streamErrorMessage;

    public Audio592007() {
        super("Audio592007", Audio592007_PlaylistManager.class, "Audio592007/playlist_1", R.string.Audio592007_activity_title,
                R.array.Audio592007_track_files, R.array.Audio592007_track_titles, R.array.Audio592007_track_descriptions,
                R.array.Audio592007_track_types);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio592007_PlaylistManager.isLoading(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio592007_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audio592007_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio592007_PlaylistManager.setCurrentPlaylist(playlist);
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
        return trackInfoShown;
    }

    @Override
    protected void setTrackInfoShown(boolean shown) {
        trackInfoShown = shown;
    }

    @Override
    protected String getStreamError() {
        return streamErrorMessage;
    }

    @Override
    protected Downloader.DownloadCallback newStreamInfoCallback(AudioItem item) {
        return new Audio592007$16(this, item);
    }

    @Override
    protected TrackInfoCallback newTagsCallback(AudioItem item) {
        return new Audio592007$17(this, item);
    }

    @Override
    protected Runnable newNoAssetCallback(AudioItem item) {
        return new Audio592007$18(this, item);
    }

    @Override
    protected Runnable newNoItemCallback() {
        return new Audio592007$19(this);
    }

    /**
     * What the $16 to $18 callbacks call: $16 has a stream's info shown; $17 and $18, in this
     * order, drop the finished task, open the dialog at its top and clear the pending item.
     */
    static void access$3300(Audio592007 audio, AudioItem item, DownloadResult result) {
        audio.showTrackInfo(item, result);
    }

    static void access$5300(Audio592007 audio) {
        audio.infoTask = null;
    }

    static void access$5100(Audio592007 audio) {
        audio.trackInfoScrollY = 0;
    }

    static void access$5500(Audio592007 audio) {
        audio.pendingItem = null;
    }
}
