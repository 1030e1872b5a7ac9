/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, driven by intents whose actions are built from ACTION_PREFIX. Each step records its
 * progress as a PlaylistStatus, both in a field and in a private SharedPreferences file, so static
 * helpers such as readStatus and isLoadingOrExpanding can report it to any caller. A loaded or
 * expanded playlist becomes the static currentPlaylist, is passed to AudioService, and is
 * announced with a local broadcast carrying the filename and playlist id. Failures send an error
 * broadcast that carries the persisted status name. A cancel request arrives through
 * onStartCommand, which sets volatile flags that the worker checks after its long-running steps.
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

/**
 * <p/>
 * This service loads, expands and saves the Playlist in the background.
 */
public class Audio592149_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name in this class starts with this prefix, which getActionPrefix
     * exposes so receivers can match those names.
     */
    private static final String ACTION_PREFIX = "com.prilato.OneDirection.popularsong.Audio592149.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";


    /**
     * Broadcasts are sent only through the LocalBroadcastManager with the default category, so
     * they reach receivers in this process only.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
            + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
            + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // Arguments for actions.
    private static final String ARG_FILENAME = "com.prilato.OneDirection.popularsong.PlaylistManager.extra.FILENAME";
    /**
     * Age limit in milliseconds for a loaded file. A value of 0 or less turns the age check off,
     * and a missing extra means 24 hours.
     */
    private static final String ARG_MAX_AGE_MILLISECS =
            "com.prilato.OneDirection.popularsong.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String ARG_FILES_RES_ID =
            "com.prilato.OneDirection.popularsong.PlaylistManager.extra.FILES_RES_ID";
    private static final String ARG_TITLES_RES_ID =
            "com.prilato.OneDirection.popularsong.PlaylistManager.extra.TITLES_RES_ID";
    private static final String ARG_DESCRIPTIONS_RES_ID =
            "com.prilato.OneDirection.popularsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String ARG_TRACK_TYPES_RES_ID =
            "com.prilato.OneDirection.popularsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Only the EXPAND action reads this extra, and it is ignored when the filename is an empty
     * string.
     */
    private static final String ARG_SAVE_AFTER_EXPANDING =
            "com.prilato.OneDirection.popularsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Arguments for broadcasts.
    private static final String ARG_STATUS = "com.prilato.OneDirection.popularsong.PlaylistManager.extra.STATUS";
    /**
     * Carries the playlist id in the loaded, expanded and error broadcasts.
     */
    private static final String ARG_PLAYLIST_ID =
            "com.prilato.OneDirection.popularsong.PlaylistManager.extra.PLAYLIST_ID";
    // Name of SharedPreference file to store the status.
    private static final String STATUS_FILE = "com.prilato.OneDirection.popularsong.Audio592149.PlaylistManager";

    // Keys for values to be stored in the SharedPreference.
    private static final String KEY_STATUS = "STATUS";

    // Our BroadcastManager.
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    // The current Playlist (if it has been loaded).
    private static Playlist currentPlaylist;

    // Object that loads or saves the Playlist file.
    private volatile Playlist.PlaylistLoader loader;
    // Object that expands the Playlist(if we are expanding).
    private volatile Playlist.PlaylistExpander expander;

    // Last status.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // If cancelled.
    private volatile boolean cancelled;


    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio592149_PlaylistManager() {
        super("Audio592149_PlaylistManager");
    }

    /**
     * Max age 0 turns off the freshness check in loadPlaylist, so the file is read whatever its
     * timestamp.
     */
    static Intent createLoadIntent(Context context, String loadFilename) {
        // Intent for the PlaylistManager service to read in the playlist.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio592149_PlaylistManager.class);
        intent.putExtra(ARG_FILENAME, loadFilename);
        intent.putExtra(ARG_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * This method is static so that callers outside the service can learn its progress from the
     * persisted value. It returns UNKNOWN when nothing is stored yet, and a stored string that is
     * not a PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences =
                context.getSharedPreferences(STATUS_FILE, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(KEY_STATUS)) {
                result = PlaylistStatus.valueOf(
                        preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * commit writes synchronously, so once setStatus returns, readStatus from another component
     * sees the new value.
     */
    private void putStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences preferences = getSharedPreferences(STATUS_FILE, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Keeps the in-memory status, which is read by the broadcast builders, and the persisted
     * status in step. Callers must set the status before broadcasting, because broadcasts read
     * this field.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatus(KEY_STATUS, status);
    }

    /**
     * EXPANDING counts as loading here, and also as saving in isSavingOrExpanding.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Either status means the playlist may be about to be written, because an expansion can end in
     * a save.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * The playlist is static, so it outlives a service instance. The worker replaces it after a
     * successful load or expansion, and SAVE writes out whatever it holds.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Loads the Playlist from the file unless it is older than maxAge milliseconds
     * (no age limit if maxAge is not positive).
     */
    private Playlist loadPlaylist(final String playlistFilename, final long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is taken before the load and compared with the file's stored timestamp. With
                // the default max age of 86,400,000 and a timestamp 90,000,000 ms old, age exceeds
                // maxAge, so the status becomes STALE and null is returned. A timestamp ahead of
                // the clock gives a negative age, which also counts as stale unless maxAge is 0 or
                // less.
                final long now = System.currentTimeMillis();
                loader.load(this, playlistFilename);
                // If the loader was cancelled or reports failure, no status is set here and null
                // is returned, so the caller's LOADING status stays.
                if ((!loader.isCancelled()) && (!loader.hasFailed())) {
                    long age = now - loader.timestamp;
                    if ((maxAge <= 0L) || ((age >= 0L) && (age <= maxAge))) {
                        // Only a fresh file is read. AudioService learns of it before
                        // onHandleIntent stores it and broadcasts.
                        result = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (final FileNotFoundException e) {
                // This catch must stay ahead of the IOException catch, because
                // FileNotFoundException is a subclass of IOException. A missing file gets its own
                // NOT_FOUND status instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
        // broadcast, and storage is not touched.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The save reuses the loader field. onDestroy skips cancelling it while the status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (final IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The status extra is the current field value, so the error reported is whatever status the
     * caller set just before. The filename and id extras are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(ARG_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(ARG_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(ARG_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastSaved(final String filename) {
        // Broadcast an Intent to notify that we've saved the Playlist.
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(ARG_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Lifecycle method.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it must be set here before onHandleIntent
        // runs.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Lifecycle method.
     */
    @Override
    public void onDestroy() {
        // Marks an unfinished loader as cancelled and cancels a pending or running expander,
        // except that a loader in use while the status is SAVING is left alone.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This method runs in a background thread.
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD: validate the filename, load it subject to the age limit, then send a loaded,
            // not-loaded or cancelled error broadcast.
            if (ACTION_LOAD.equals(action)) {
                Playlist playlist;
                setStatus(PlaylistStatus.LOADING);
                // First get the filename.
                final String filename = intent.getStringExtra(ARG_FILENAME);
                // Get the maximum age.
                final long maxAge = intent.getLongExtra(ARG_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                // If we have all the parameters we need ...
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked three ways: the flag set by onStartCommand, the
                    // loader state it sets, and a cancelled expander. Any of these wins over a
                    // loaded result.
                    if (cancelled || ((loader != null) && (loader.isCancelled())) ||
                            ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            // Broadcast an Intent to say that the Playlist is loaded.
                            if (playlist != null) {
                                final Intent broadcastLoadedIntent = new Intent();
                                broadcastLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is assigned before sending the broadcast, so
                                // receivers that call getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                broadcastLoadedIntent.putExtra(ARG_FILENAME, filename);
                                broadcastLoadedIntent.putExtra(ARG_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastLoadedIntent);
                            }
                        } else {
                            // Broadcast an Intent to say that the Playlist is not loaded.
                            final Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why loading failed: STALE, NOT_FOUND or
                            // ERROR_LOADING. It stays LOADING when the loader was cancelled or
                            // failed without throwing.
                            notLoadedIntent.putExtra(ARG_STATUS, status.name());
                            notLoadedIntent.putExtra(ARG_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist;
                // EXPAND: rebuild the current playlist with extra tracks from four string-array
                // resources, store and announce it, and optionally save it.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist current = currentPlaylist;
                String playlistId = null;
                if (current != null) {
                    playlistId = current.id;
                    // The four resource ids are required. The default of 0 is not a valid resource
                    // id, so getStringArray would throw Resources.NotFoundException.
                    final int filesResId =
                            intent.getIntExtra(ARG_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(ARG_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(ARG_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(ARG_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(ARG_FILENAME);
                    // For a null filename, !"".equals(null) is true, so save follows the flag
                    // alone and savePlaylist then reports ERROR_SAVING.
                    final boolean save = ((!"".equals(filename)) &&
                            (intent.getBooleanExtra(ARG_SAVE_AFTER_EXPANDING, false)));
                    // A cancel that arrived before this point stops the work before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else if (current != null) {
                        playlist = null;
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(current.id, current.name);
                            if (expander != null) {
                                // The four arrays are handed to addTracks together as parallel
                                // lists of files, titles, descriptions and track types.
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = current.description;
                                expander.category = current.category;
                                expander.author = current.author;
                                expander.folder = current.folder;
                                // The expander starts from the current playlist's id and name and
                                // copies its description, category, author and folder, so the
                                // expanded playlist keeps that metadata.
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    } else {
                        playlist = null;
                    }
                    // If expansion was cancelled ...
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            // Order on success: status EXPANDED, notify AudioService, replace
                            // currentPlaylist, broadcast, then optionally save. The save moves the
                            // status on to SAVING, then SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            // Broadcast an Intent to say that the Playlist is expanded.
                            if (playlist != null) {
                                final Intent broadcastExpandedIntent = new Intent();
                                broadcastExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastExpandedIntent.putExtra(ARG_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastExpandedIntent);
                            }
                            // If requested then save the Playlist after expanding.
                            if (save) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // There is no current playlist to expand, so the error broadcast carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // This saves whatever playlist is current when the request is handled.
                // savePlaylist reports ERROR_SAVING if none has been loaded or the filename is
                // missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(ARG_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // We'll handle this in onStartCommand().
            }
        }
    }

    /**
     * Lifecycle method.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This method runs in a separate thread from onHandleIntent so it can be notified when
        // we are cancelled while onHandleIntent is loading the new Playlist.
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel takes effect here: it sets the flag, marks the active loader as cancelled,
            // cancels the expander and asks the service to stop. The worker sees the flags after
            // its current step.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The superclass still queues every intent, including CANCEL, for onHandleIntent, which
        // takes no action for it.
        return super.onStartCommand(intent, flags, startId);
    }

}
