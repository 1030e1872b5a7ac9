/*
 * Drives one MediaPlayer through the tracks of one playlist in response to start commands, and
 * reports each change as a local broadcast. onStartCommand dispatches the actions. PLAY either
 * plays at once through play and playCurrent, or, for a playlist the service does not hold,
 * records the request and fires the caller's load intent. The static manager hooks then post the
 * loaded playlist to takePlaylist on the service's handler. playCurrent releases the old player,
 * builds and prepares a new one, and onPrepared, onCompletion and onError move the state on;
 * setState mirrors every state into the held playlist.
 */
package com.prilato.OneDirection.popularsong;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist's tracks with MediaPlayer: assets from the playlist's folder, remote tracks from
 * the audio cache when downloaded, else (as live streams) from their URLs. The screens bind it, hand it their playlist and start it with the
 * PLAY, PAUSE, STOP, PREVIOUS and NEXT actions; it reports by local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from setDataSource until onPrepared; hasTrack counts it as having no track.
     */
    public enum PlayerState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    /**
     * onStartCommand matches actions with equals; an intent with any other action changes only
     * playerType.
     */
    private static final String ACTION_PREFIX = "com.prilato.OneDirection.popularsong.audio.action.";
    static final String ACTION_START = ACTION_PREFIX + "START";
    static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    /**
     * EXTRA_PLAYER_TYPE is read on every start command and echoed in each state broadcast.
     */
    private static final String EXTRA_PREFIX = "com.prilato.OneDirection.popularsong.extra.";
    static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    /**
     * All of these go out through LocalBroadcastManager, so only receivers in this process get
     * them.
     */
    private static final String BROADCAST_PREFIX = "com.prilato.OneDirection.popularsong.broadcast.";
    static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * The cache file the screens make current.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * The running service, for the playlist managers' static hooks.
     */
    private static volatile AudioService instance;

    /**
     * Set to 0 by the screens each time they hand over a playlist or ask for a track.
     */
    public int startIndex;

    /**
     * Bound to the looper of the thread that creates the service, so posted handovers run on that
     * thread in order.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Set by playCurrent: true only for a remote track with no cached file, false for assets and
     * cached files.
     */
    private boolean streaming;
    private String nowPlayingText = "";
    private int playerType;
    /**
     * A PLAY for a playlist the service does not hold waits here for that playlist to be loaded,
     * and plays it then while autoStart holds.
     */
    private boolean autoStart;
    private String pendingPlaylistId;
    /**
     * -1 makes play pick the playlist's current track.
     */
    private int pendingIndex = -1;

    /**
     * Called by a playlist manager that has loaded a playlist.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        updatePlaylist(playlist);
    }

    /**
     * Called by a playlist manager that has expanded a playlist.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        updatePlaylist(playlist);
    }

    private static void updatePlaylist(final Playlist playlist) {
        // Reads the volatile field once, so the null check and the post use the same service even
        // if onDestroy clears it meanwhile.
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist(playlist);
                }
            });
        }
    }

    /**
     * Takes a playlist that the service waits for, or a new copy of the one it holds; the copy
     * keeps the track playing and the modes. Any other playlist, or one without tracks, is left.
     */
    private void takePlaylist(Playlist loaded) {
        // An empty playlist is ignored, so a pending autoStart stays armed for a later load.
        if (loaded.size() == 0) {
            return;
        }
        // For example, after a PLAY for id "x" at index 4, a loaded playlist with id "x" becomes
        // the held one and plays track 4; other ids fall through.
        if (autoStart && loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            autoStart = false;
            pendingPlaylistId = null;
            playlist = loaded;
            play(pendingIndex);
        } else if (loaded.isSameAs(playlist) && loaded != playlist) {
            if (currentItem != null) {
                // Finds the playing track by its uri, since an expansion can move it, say from
                // index 3 to index 5.
                loaded.setCurrentIndex(loaded.indexOfUri(currentItem.uri));
            }
            loaded.shuffleMode = playlist.shuffleMode;
            loaded.repeatMode = playlist.repeatMode;
            // Copies the state now, so the new object is right before the next setState.
            loaded.playerState = state;
            playlist = loaded;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set last, after broadcastManager exists, because the hooks can reach broadcasting code
        // through takePlaylist.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first so the hooks stop posting to a service being destroyed.
        instance = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Keeps the previous player type when the intent carries none.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                // With no index given, -1 makes play use the current track.
                int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
                String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
                // An id that differs from the held playlist's, or any id while none is held, means
                // waiting for a load; with no id the held playlist plays.
                if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                    waitForPlaylist(playlistId, index, intent);
                } else {
                    play(index);
                }
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
                // Stops playback first, then ends the service.
                stopSelf();
            } else if (ACTION_PREVIOUS.equals(action)) {
                // The track is played only when the playlist reports a move; -1 leaves playback as
                // it is.
                if (playlist != null && playlist.previous() != -1) {
                    playCurrent();
                }
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null && playlist.next(Playlist.TrackChangeReason.MANUAL) != -1) {
                    playCurrent();
                }
            }
        }
        // The system does not restart the service on its own after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Asks the playlist's manager to load it with the intent the caller gave; the manager's hook
     * then hands it over.
     */
    private void waitForPlaylist(String playlistId, int index, Intent intent) {
        // The wait is recorded before the load intent is sent, so any handover that follows finds
        // it.
        autoStart = true;
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        String title = intent.getStringExtra(EXTRA_TITLE);
        // The passed title is shown while the playlist loads.
        if (title != null) {
            setNowPlayingText(title);
        }
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // With no load intent the service still waits, for whatever load a manager reports next.
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // The failure is reported, but autoStart stays set.
                broadcastError(e.getMessage());
            }
        }
    }

    /**
     * Plays the track at the index, or the current track for -1; a paused current track resumes.
     */
    private void play(int index) {
        // Without a playlist, or with an empty one, only the error is broadcast and the state
        // stays as it was.
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.player_no_tracks));
            return;
        }
        if (index == -1) {
            // For example, a current index the playlist rejects, such as -1, falls back to track
            // 0.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // Resumes only when the paused player still holds the track at this index; areEqual guards
        // against a changed playlist item at that index.
        if (state == PlayerState.Paused && player != null && index == playlist.getCurrentIndex()
                && AudioItem.areEqual(playlist.getCurrentItem(), currentItem)) {
            player.start();
            setState(PlayerState.Playing);
            return;
        }
        playlist.setCurrentIndex(index);
        // Any other case rebuilds the player from scratch, so a paused track at another index
        // starts from the beginning.
        playCurrent();
    }

    private void playCurrent() {
        // Releasing first keeps at most one MediaPlayer alive.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        // No item at the current index ends playback as STOP does.
        if (currentItem == null) {
            stop();
            return;
        }
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String file = currentItem.uri;
                // For example, folder "songs" and uri "a.mp3" open the asset "songs/a.mp3"; an
                // empty folder opens "a.mp3".
                if (playlist.folder != null && playlist.folder.length() > 0) {
                    file = playlist.folder + "/" + file;
                }
                AssetFileDescriptor asset = getAssets().openFd(file);
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                asset.close();
                streaming = false;
            } else {
                String cached = getCachedPath(currentItem.uri);
                player.setDataSource(cached != null ? cached : currentItem.uri);
                // A cached file counts as local, so only the URL fallback sets streaming.
                streaming = cached == null;
            }
            // State, track and title broadcasts go out before prepareAsync, so listeners see
            // Preparing before onPrepared moves to Playing.
            setState(PlayerState.Preparing);
            broadcastTrackChanged();
            // Falls back to the uri when the title is null or empty.
            setNowPlayingText(currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri);
            player.prepareAsync();
        } catch (IOException e) {
            // A failure to open or set the source goes through onError, which stops playback and
            // broadcasts the error.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    /**
     * The downloaded file of a remote track in the screens' audio cache, or null.
     */
    private static String getCachedPath(String uri) {
        // Uses the cache map the screens make current under the same file name.
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);
        if (cache != null && cache.isCached(uri)) {
            String path = cache.getItemPath(uri);
            // A cache entry whose file is gone counts as not cached, so the track streams from its
            // URL.
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void pause() {
        // Only a playing track pauses; while preparing or already paused the call does nothing.
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        // Release comes before the Stopped broadcast, so listeners never see Stopped while a
        // player is still held.
        releasePlayer();
        currentItem = null;
        setState(PlayerState.Stopped);
        setNowPlayingText("");
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setState(PlayerState.Playing);
    }

    /**
     * At a track's end the playlist says what plays next; with nothing next the player stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // TRACK_ENDED, unlike NEXT's MANUAL, tells the playlist that the track ran out on its own.
        if (playlist != null && playlist.next(Playlist.TrackChangeReason.TRACK_ENDED) != -1) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // The title is read before stop clears currentItem.
        String title = currentItem != null ? currentItem.title : "";
        stop();
        broadcastError(getString(R.string.player_unable_to_play, title));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getTrackTitle() {
        return nowPlayingText;
    }

    /**
     * True while a track is loaded in the player, playing or paused.
     */
    public boolean hasTrack() {
        // Preparing is excluded, so getPosition, getDuration and seekTo wait until onPrepared.
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /**
     * True while playing from a URL rather than from a file.
     */
    public boolean isStreaming() {
        // False while paused, even for a URL track.
        return isPlaying() && streaming;
    }

    /**
     * The position in milliseconds, or -1 with no track.
     */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /**
     * The duration in milliseconds, or -1 with no track.
     */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            // The new position is broadcast right after the seek request, not after the player
            // finishes seeking.
            player.seekTo(position);
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // With no playlist, the defaults are reported and nothing is stored.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // With no playlist, the mode is dropped.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    private void setState(PlayerState newState) {
        state = newState;
        // Keeps the playlist's own copy of the state in step, which takePlaylist relies on when it
        // swaps copies.
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastTrackChanged() {
        Intent intent = newBroadcast(BROADCAST_TRACK_CHANGED);
        // Only called from playCurrent, after the playlist has been checked non-null.
        intent.putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        // Every broadcast carries the default category.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
