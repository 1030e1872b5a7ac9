/*
 * Audio playlist screen that keeps no playlist of its own: loading, saving and the current
 * playlist are all read and written through static methods of Audio591589_PlaylistManager. The
 * track-info fields are written directly by callback objects from the factory methods, each bound
 * to this activity, and getTrackInfo and setTrackInfo expose them as one six-value group.
 */
package com.prilato.OneDirection.popularsong;

/**
 * An audio screen whose playlist goes through Audio591589_PlaylistManager and whose track info goes
 * through Audio591589_StreamInfoCallback, _TagsCallback, _NoAssetCallback and _NoItemCallback,
 * which set the fields below.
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
    /**
     * Set true by the tags and no-asset callbacks just before they open dialog 2;
     * setTrackInfoShown lets the base class change it.
     */
    boolean trackInfoShown;
    /**
     * The live stream whose status page could not be read last; it is not asked again.
     */
    volatile String lastBadUri;

    public Audio591589() {
        // Everything screen-specific reaches the base class here: name, manager class, playlist
        // asset path, title string and the track files, titles, descriptions and types arrays.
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
        // Order is title, artist, album, genre, comment, path, matching setTrackInfo's parameters,
        // so index 5 holds the path.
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
    protected String getLastBadUri() {
        return lastBadUri;
    }

    @Override
    protected Downloader.DownloadCallback newStreamInfoCallback(AudioItem item) {
        // Each call builds a fresh callback tied to this activity and the given item, so its
        // result is written into these fields.
        return new Audio591589_StreamInfoCallback(this, item);
    }

    @Override
    protected TrackInfoCallback newTagsCallback(AudioItem item) {
        return new Audio591589_TagsCallback(this, item);
    }

    @Override
    protected Runnable newNoAssetCallback(AudioItem item) {
        return new Audio591589_NoAssetCallback(this, item);
    }

    @Override
    protected Runnable newNoItemCallback() {
        return new Audio591589_NoItemCallback(this);
    }
}
