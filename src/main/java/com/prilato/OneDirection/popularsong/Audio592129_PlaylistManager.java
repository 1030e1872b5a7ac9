/*
 * An IntentService that loads a saved playlist from internal storage, expands the current playlist
 * with tracks taken from string-array resources, and saves a playlist back to a file, handling one
 * queued intent at a time on its worker thread. onStartCommand sees each intent first on the main
 * thread and handles cancellation at once by setting a flag and cancelling the active loader or
 * expander, while onHandleIntent dispatches load, expand and save work. Each step records a
 * PlaylistStatus through setStatus, which updates the field and persists it to shared preferences
 * so static helpers such as isLoadingOrExpanding can query it without a service instance. Results
 * go out as local broadcasts, and the loaded or expanded playlist is kept in the static
 * currentPlaylist, which expand and save then read.
 */
package com.prilato.OneDirection.popularsong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio592129_PlaylistManager extends IntentService {
    /**
     * Common prefix for the action strings below; getActionPrefix exposes it to other components.
     */
    private static final String ACTION_BASE = "com.prilato.OneDirection.popularsong.Audio592129.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
    /**
     * Name of the private preferences file holding the persisted status under the key STATUS.
     */
    private static final String PLAYLIST_PREFERENCES = "com.prilato.OneDirection.popularsong.Audio592129.PlaylistManager";
    private static final String STATUS = "STATUS";
    private static final String EXTRA_BASE = "com.prilato.OneDirection.popularsong.PlaylistManager.extra.";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    private static final String BROADCAST_BASE = "com.prilato.OneDirection.popularsong.Audio592129.PlaylistManager.broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

    /**
     * Volatile because it is written on the worker thread in onHandleIntent and read on the main
     * thread in onDestroy.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader fileStore;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by onStartCommand and never cleared, so once a cancel arrives every later load, and
     * every later expand that finds a current playlist, handled by this service instance ends as
     * cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives a single service instance and can be reached through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Assigned in onCreate; every broadcast in this class goes through it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public Audio592129_PlaylistManager() {
        super("Audio592129_PlaylistManager");

        // Only the in-memory field starts as UNKNOWN; the persisted value is untouched until the
        // first setStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context packageContext,
                                          String filename) {
        // Create an intent to load the specified playlist file.

        Intent intent = new Intent(ACTION_LOAD, null, packageContext, Audio592129_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 makes loadPlaylist accept the file whatever its age, whereas an
        // intent without this extra gets the one-day default in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only on the FRESH path; cancellation, a failed load, a stale file, a
     * missing file or an I/O error all return null, and in the failed or cancelled cases the
     * caller's LOADING status is left in place.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Stored in the field rather than a local so onStartCommand and onDestroy can cancel the
        // load from the main thread.
        fileStore = new Playlist.PlaylistLoader();
        if (fileStore != null) {
            try {
                // Load the saved file from internal storage unless
                // it is too old.
                long now = System.currentTimeMillis();
                fileStore.load(this, filename);
                if (!fileStore.isCancelled()) {
                    if (!fileStore.hasFailed()) {
                        // The timestamp is compared with the time taken before load, so load
                        // duration does not count toward age; for example now = 10000 and
                        // timestamp = 4000 give fileAge 6000, which is stale for maxAgeMillis 5000
                        // but fresh for 8000. A timestamp later than now gives a negative age,
                        // which is stale whenever maxAgeMillis is positive.
                        long fileAge = now - fileStore.timestamp;
                        // If the maximum file age is greater than zero then check for stale.
                        if (maxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillis)) {
                            playlist = fileStore.read(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is told about the playlist before onHandleIntent stores
                            // it in currentPlaylist and broadcasts it.
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            // File is too old.
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException because it is a subclass; in
                // the other order a missing file would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status so callers need only a context; a missing key yields UNKNOWN, and
     * the stored string must be a PlaylistStatus name, which putStatus guarantees by writing
     * status.name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_PREFERENCES, MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS)) {
            status = Enum.valueOf(PlaylistStatus.class,
                    preferences.getString(STATUS,
                            PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    /**
     * Lets other components supply the playlist that later expand and save intents operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
     * broadcast; a successful save returns early, so the error path is reached only on rejection
     * or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Save the playlist to an internal file, or abort the save operation if
        // the playlist or filename is empty.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // For save-after-expand this moves the status from EXPANDED to SAVING; onDestroy
            // relies on SAVING to leave the loader running.
            setStatus(PlaylistStatus.SAVING);
            // Replaces fileStore so a cancel arriving during the save targets the saver rather
            // than an earlier loader.
            fileStore = new Playlist.PlaylistLoader(playlist);
            if (fileStore == null) {
                return;
            }
            try {
                fileStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field used in broadcasts and the persisted copy read by readStatus, always
     * together.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS, status);
    }

    private void broadcastSaved(String filename) {
        // Broadcast that the playlist was successfully saved.

        // Inform others that the saved playlist can be retrieved.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Pass the result to the receiver.
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The only caller, setStatus, passes the STATUS key.
     */
    private void putStatus(String name, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(
                PLAYLIST_PREFERENCES, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit() writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field, so callers must call setStatus first; the filename and playlist id
     * are attached only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast that there was an error loading, expanding or saving a
        // playlist, including the current status.

        // Inform others that the playlist was not retrieved.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Pass the result and current status to the receiver.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted value, which stays at its last setStatus until the next one,
     * even after the service is destroyed.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here because onCreate runs before any intent reaches onHandleIntent, which needs
        // it for broadcasts.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is left alone while SAVING so a save in progress is not abandoned, while a
     * running expander is cancelled in every state.
     */
    @Override
    public void onDestroy() {
        // Clean-up any threads reading data.

        if (status != PlaylistStatus.SAVING && fileStore != null) {
            if (fileStore.isPending()
                    || fileStore.isRunning()) {
                // Cancels by writing the loader's state directly; the load path checks isCancelled
                // after load returns.
                fileStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isPending()
                    || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, so load, expand and save
     * never overlap within one service instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Load the specified playlist file or expand the current playlist.

        if (intent != null) {
            final String action = intent.getAction();
            // If the action is to load a playlist from an internal file.
            if (ACTION_LOAD.equals(action)) {
                // Persisted before the filename is checked, so isLoadingOrExpanding reports true
                // for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the default maximum age is 86400000 ms, that is 24 hours.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    // Load the playlist from an internal file unless
                    // it is too old.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // The expander check can also match a cancelled expander left over from an
                    // earlier expand intent, since the field keeps its last value.
                    if (cancelled
                            || (fileStore != null && fileStore.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null playlist covers not-found, stale, failed and I/O-error loads; the
                        // NOT_LOADED broadcast carries the status so receivers can tell which, for
                        // example STALE for an old file.
                        if (playlist != null) {
                            if (playlist != null) {
                                // Inform other components that the saved
                                // playlist can be retrieved.
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Stored before the broadcast so receivers calling
                                // getCurrentPlaylist get the newly loaded playlist.
                                currentPlaylist = playlist;

                                // Pass the result to the receivers.
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Inform any interested receivers that the playlist was not loaded.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // A missing or empty filename is reported as a load error without touching
                    // storage.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else // If the action is to expand the current playlist.
                if (ACTION_EXPAND.equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    Playlist playlist = null;
                    // Reads the static once into a local so a concurrent setCurrentPlaylist cannot
                    // change the playlist partway through the expand.
                    Playlist origPlaylist = currentPlaylist;
                    if (origPlaylist != null) {
                        String playlistId = origPlaylist.id;
                        // All four resource ids must be supplied as string arrays; 0 is not a
                        // valid resource id and getStringArray would throw for it.
                        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        final String filename = intent.getStringExtra(EXTRA_FILENAME);
                        // An empty filename disables saving, but a null filename passes this test,
                        // so with the flag set savePlaylist rejects it and broadcasts
                        // ERROR_SAVING.
                        final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, origPlaylist.id);
                            return;
                        } else {
                            // Expand the current playlist using the entries
                            // from the specified resources.
                            if (origPlaylist != null)
                            {
                                Resources resources = getResources();
                                if (resources != null)
                                {
                                    // The builder takes the original id and name, and the metadata
                                    // copied below carries over, so the expanded playlist keeps
                                    // the original's identity with the resource tracks added.
                                    expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.name);
                                    if (expander != null)
                                    {
                                        String[] paths = resources.getStringArray(filesResId);
                                        String[] titles = resources.getStringArray(titlesResId);
                                        String[] descriptions = resources.getStringArray(descriptionsResId);
                                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                                        expander.description = origPlaylist.description;
                                        expander.folder = origPlaylist.folder;
                                        expander.author = origPlaylist.author;
                                        expander.category = origPlaylist.category;
                                        playlist = expander
                                                .addTracks(paths, titles, descriptions, trackTypes)
                                                .build();
                                    }
                                }
                            }
                        }
                        // The expander may have been cancelled from the main thread by
                        // onStartCommand while build was running.
                        if (expander != null && expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        } else if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Called before currentPlaylist is replaced by the expanded one.
                            AudioService.onPlaylistExpanded(playlist);
                            // A save-after-expand always follows this EXPANDED broadcast, and
                            // savePlaylist then sends its own SAVED or error broadcast.
                            if (playlist != null) {
                                // Inform other components that the expanded
                                // playlist can be retrieved.
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Replaced before the broadcast so receivers see the expanded
                                // playlist through getCurrentPlaylist.
                                currentPlaylist = playlist;

                                // Pass the result to the receivers.
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        // Without a current playlist there is nothing to expand, so the error
                        // broadcast carries neither filename nor id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                } else // If the action is to save the current playlist.
                    if (ACTION_SAVE.equals(action)) {
                        // Saves whatever currentPlaylist holds at this moment; a null one ends in
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.SAVING);
                        savePlaylist(currentPlaylist,
                                intent.getStringExtra(EXTRA_FILENAME));
                    } else if (ACTION_CANCEL.equals(action)) {
                        // Cancellation has already been applied in onStartCommand, so a cancel
                        // intent that reaches the queue does nothing here.
                        ;
                    }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
     * effect while the worker is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Stop the service if cancel was requested.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (fileStore != null) {
                    fileStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Requests destruction of the service; onDestroy then cancels any loader or
                // expander still pending or running.
                stopSelf();
            }
        }
        // The cancel intent is still passed to the superclass and queued, where onHandleIntent
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
