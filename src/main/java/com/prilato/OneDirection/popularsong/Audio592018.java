/*
 * Audio playlist screen whose playlist state is held by Audio592018_PlaylistManager: the loading,
 * saving and current-playlist overrides forward to its static methods. Its info fields are named
 * title, artist, album, genre, comment and url, and the callbacks made by the factory methods
 * assign them directly before opening dialog 2.
 */
package com.prilato.OneDirection.popularsong;

/**
 * An audio screen whose playlist goes through Audio592018_PlaylistManager and whose track info goes
 * through Audio592018_StreamInfoCallback, _TagsCallback, _NoAssetCallback and _NoItemCallback,
 * which set the fields below.
 */
public class Audio592018 extends AudioPlaylistScreen {

    /**
     * Track info
     */
    String title;
    String artist;
    String album;
    String genre;
    String comment;
    String url;
    /**
     * Set true by the tags and no-asset callbacks just before dialog 2 opens; the base class
     * changes it through setTrackInfoShown.
     */
    boolean trackInfoShown;
    /**
     * The live stream whose status page could not be read last; it is not asked again.
     */
    volatile String lastBadUri;

    public Audio592018() {
        // Screen name, manager class, playlist asset path, title string and the four track arrays
        // are all this screen gives the base class.
        super("Audio592018", Audio592018_PlaylistManager.class, "Audio592018/playlist_2", R.string.Audio592018_activity_title,
                R.array.Audio592018_track_files, R.array.Audio592018_track_titles, R.array.Audio592018_track_descriptions,
                R.array.Audio592018_track_types);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio592018_PlaylistManager.isLoadingOrExpanding(this);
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
        // Order is title, artist, album, genre, comment, url, matching setTrackInfo's parameters.
        return new String[]{title, artist, album, genre, comment, url};
    }

    @Override
    protected void setTrackInfo(String title, String artist, String album, String genre, String comment, String path) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.genre = genre;
        this.comment = comment;
        // The path argument is stored in url, which getTrackInfo returns last.
        this.url = path;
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
        // Each request gets its own callback bound to this activity and the item.
        return new Audio592018_StreamInfoCallback(this, item);
    }

    @Override
    protected TrackInfoCallback newTagsCallback(AudioItem item) {
        return new Audio592018_TagsCallback(this, item);
    }

    @Override
    protected Runnable newNoAssetCallback(AudioItem item) {
        return new Audio592018_NoAssetCallback(this, item);
    }

    @Override
    protected Runnable newNoItemCallback() {
        return new Audio592018_NoItemCallback(this);
    }
}
