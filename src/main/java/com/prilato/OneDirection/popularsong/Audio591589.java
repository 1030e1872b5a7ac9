package com.prilato.OneDirection.popularsong;

/**
 * An audio screen whose playlist goes through Audio591589_PlaylistManager and whose track info goes
 * through Audio591589$16 to $19, which set the fields below.
 */
public class Audio591589 extends AudioPlaylistScreen {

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

    public Audio591589() {
        super("Audio591589", Audio591589_PlaylistManager.class, "Audio591589/playlist_0", R.string.Audio591589_activity_title,
                R.array.Audio591589_track_files, R.array.Audio591589_track_titles, R.array.Audio591589_track_descriptions,
                R.array.Audio591589_track_types);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio591589_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio591589_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audio591589_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio591589_PlaylistManager.setCurrentPlaylist(playlist);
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
        return new Audio591589$16(this, item);
    }

    @Override
    protected TrackInfoCallback newTagsCallback(AudioItem item) {
        return new Audio591589$17(this, item);
    }

    @Override
    protected Runnable newNoAssetCallback(AudioItem item) {
        return new Audio591589$18(this, item);
    }

    @Override
    protected Runnable newNoItemCallback() {
        return new Audio591589$19(this);
    }

    /**
     * What the $16 to $18 callbacks call: $16 has a stream's info shown; $17 and $18, in this
     * order, drop the finished task, open the dialog at its top and clear the pending item.
     */
    static void access$3300(Audio591589 audio, AudioItem item, DownloadResult result) {
        audio.showTrackInfo(item, result);
    }

    static void access$5300(Audio591589 audio) {
        audio.infoTask = null;
    }

    static void access$5100(Audio591589 audio) {
        audio.trackInfoScrollY = 0;
    }

    static void access$5500(Audio591589 audio) {
        audio.pendingItem = null;
    }
}
