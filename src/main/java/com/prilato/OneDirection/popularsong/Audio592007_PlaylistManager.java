/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Every step's PlaylistStatus goes through setStatus,
 * which keeps it both in a volatile field and in private SharedPreferences, so the static readers
 * can report progress without a service instance. A load reads a file through
 * Playlist.PlaylistLoader, may reject it by age, and then stores the result in the static
 * loadedPlaylist. An expand builds a new playlist from that stored playlist plus four string-array
 * resources, so it depends on an earlier successful load or setCurrentPlaylist, and it can save
 * the result afterwards. CANCEL is intercepted in onStartCommand on the main thread, where it
 * flags the instance and cancels the current loader and expander while the worker may still be
 * busy.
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

public class Audio592007_PlaylistManager extends IntentService {
	/**
	 * These actions are sent only through LocalBroadcastManager, so receivers must register with
	 * it to get them.
	 */
	private static final String BROADCAST_ACTION_PREFIX = "com.prilato.OneDirection.popularsong.Audio592007.PlaylistManager.broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	/**
	 * The extras use a different prefix from the actions, so senders and receivers must use these
	 * constants rather than building keys from ACTION_PREFIX.
	 */
	private static final String EXTRA_PREFIX = "com.prilato.OneDirection.popularsong.PlaylistManager.";
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * The value is in milliseconds. A value of 0 turns the age check in loadPlaylist off, and when
	 * the extra is absent a LOAD uses 86400000, which is one day.
	 */
	private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String ACTION_PREFIX = "com.prilato.OneDirection.popularsong.Audio592007.PlaylistManager.";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * Status is persisted in this preferences file so that readStatus can be called from any
	 * ContextWrapper, even when the service is not running.
	 */
	private static final String STATUS_PREFS_NAME = "com.prilato.OneDirection.popularsong.Audio592007.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	/**
	 * Static, so it outlives a single service instance and is shared with getCurrentPlaylist and
	 * setCurrentPlaylist callers; onHandleIntent replaces it after each successful load or expand.
	 */
	private static Playlist loadedPlaylist = null;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, by onStartCommand, so once an instance is cancelled, later LOAD and
	 * EXPAND requests handled by that instance also report cancellation.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Holds the load loader or, after savePlaylist, the loader that wraps the playlist being
	 * saved.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio592007_PlaylistManager() {
		super("Audio592007_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
	    return loadedPlaylist;
	}

	public static String getActionPrefix() {
	    return ACTION_PREFIX;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; stored values are enum names written by
	 * putStatus, which valueOf turns back into a PlaylistStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    SharedPreferences prefs = contextWrapper.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
	    if (prefs != null && prefs.contains(STATUS_KEY)) {
	        status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
	    }
	    return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
	    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as busy both here and in isSavingOrExpanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
	    PlaylistStatus status = readStatus(contextWrapper);
	    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
	    PlaylistStatus status = readStatus(contextWrapper);
	    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) {
	    loadedPlaylist = playlist;
	}

	/**
	 * A max age of 0 skips the staleness check, so this intent loads the file whatever its age; to
	 * get the age check, a caller has to set EXTRA_MAX_AGE itself.
	 */
	static Intent createLoadIntent(Context context, String filename) {
	    Intent intent = new Intent(ACTION_LOAD, null, context, Audio592007_PlaylistManager.class);
	    intent.putExtra(EXTRA_FILENAME, filename);
	    intent.putExtra(EXTRA_MAX_AGE, 0L);
	    return intent;
	}

	/**
	 * Receivers read the status extra to tell which step failed; the filename and playlist ID
	 * extras are added only when they are known.
	 */
	private void broadcastError(String filename, String playlistId) {
	    Intent intent = new Intent();
	    intent.setAction(BROADCAST_ERROR);
	    intent.addCategory("android.intent.category.DEFAULT");
	    intent.putExtra(EXTRA_STATUS, status.name());
	    if (filename != null) {
	        intent.putExtra(EXTRA_FILENAME, filename);
	    }
	    if (playlistId != null) {
	        intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    }
	    broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
	    Intent intent = new Intent();
	    intent.setAction(BROADCAST_PLAYLIST_SAVED);
	    intent.addCategory("android.intent.category.DEFAULT");
	    intent.putExtra(EXTRA_FILENAME, filename);
	    broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns null when the load is cancelled or failed, or the file is stale, not found or
	 * unreadable; the status tells which. A cancelled or failed load leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
	    Playlist result = null;
	    loader = new Playlist.PlaylistLoader();
	    if (loader != null) {
	        try {
	        	 // The time is taken before loading, so the age is measured from the start of the
	        	 // load.
	        	 long currentTime = System.currentTimeMillis();
	        	 loader .load(this, filename);
	        	 if (!loader.isCancelled() && !loader.hasFailed()) {
	        		 long age = currentTime - loader.timestamp;
	        		 // Example: with a maxAge of 86400000 and a loader timestamp two days old, age
	        		 // is 172800000, which exceeds maxAge, so the status becomes STALE and null is
	        		 // returned. A timestamp in the future gives a negative age and is also
	        		 // treated as stale.
	        		 if (maxAge > 0 && (age < 0 || age > maxAge)) {
	        			 setStatus(PlaylistStatus.STALE);
	        		 } else {
	        			 result = loader.read(this);
	        			 setStatus(PlaylistStatus.FRESH);
	        			 // AudioService is told before onHandleIntent checks for cancellation and
	        			 // before it stores loadedPlaylist.
	        			 AudioService.onPlaylistLoaded(result);
	        		 }
	        	 }
	        } catch (FileNotFoundException ex) {
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException ex) {
	        	ex.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        }
	    }
	    return result;
	}

	@Override
	public void onCreate() {
	    super.onCreate();
	    this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
	    // During SAVING the loader field holds the save loader, so it is left alone; otherwise a
	    // running or pending load is cancelled by setting its state directly.
	    if (this.status != PlaylistStatus.SAVING) {
	        if (this.loader!= null && (this.loader.isRunning() || this.loader.isPending())) {
	        	this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	        }
	    }
	    if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
	        this.expander.cancel();
	    }
	    super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	    // Null intents are ignored.
	    if (intent != null) {
	        String action = intent.getAction();
	        String filename;
	        if (ACTION_LOAD.equals(action)) {
	            // LOADING is set first, so a missing filename moves straight from LOADING to
	            // ERROR_LOADING.
	            setStatus(PlaylistStatus.LOADING);
	            filename = intent.getStringExtra(EXTRA_FILENAME);
	            if (filename == null || "".equals(filename)) {
	                setStatus(PlaylistStatus.ERROR_LOADING);
	                broadcastError(filename, null);
	                return;
	            }
	            Playlist playlist = loadPlaylist(filename, intent.getLongExtra(EXTRA_MAX_AGE, 86400000L));
	            // The cancel flag, a cancelled load, or a cancelled expander from an earlier expand
	            // on this instance all report CANCELLED_LOADING. This holds even if a playlist was
	            // read and AudioService was already told.
	            if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || ((this.expander != null && this.expander.isCancelled())))) {
	                setStatus(PlaylistStatus.CANCELLED_LOADING);
	                broadcastError(filename, null);
	            } else if (playlist == null) {
	                Intent notLoadedIntent = new Intent();
	                notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                notLoadedIntent.addCategory("android.intent.category.DEFAULT");
	                notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
	                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
	                broadcastManager.sendBroadcast(notLoadedIntent);
	            } else if (playlist != null) {
	                Intent loadedIntent = new Intent();
	                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                loadedIntent.addCategory("android.intent.category.DEFAULT");
	                // Stored before broadcasting so receivers calling getCurrentPlaylist see the
	                // new playlist.
	                loadedPlaylist = playlist;
	                loadedIntent.putExtra(EXTRA_FILENAME, filename);
	                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                broadcastManager.sendBroadcast(loadedIntent);
	            }
	        } else if (ACTION_EXPAND.equals(action)) {
	            boolean save;
	            setStatus(PlaylistStatus.EXPANDING);
	            // The static playlist is read once, so a setCurrentPlaylist call during the expand
	            // does not change which playlist is expanded.
	            Playlist loaded = loadedPlaylist;
	            if (loaded != null) {
	            	 save = false;
		                String loadedId = loaded.id;
		                Playlist expanded = null;
		                // All four IDs must be supplied: a missing one reads as 0, which
		                // getStringArray rejects with Resources.NotFoundException.
		                int filenamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		                filename = intent.getStringExtra(EXTRA_FILENAME);
		                // Saving needs the extra set to true and a filename that is not empty. A
		                // null filename passes this test and then ends as ERROR_SAVING inside
		                // savePlaylist.
		                if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
		                    save = true;
		                }
		                // The cancel flag is checked before any resources are read, so a cancelled
		                // request does no work.
		                if (this.cancelled) {
		                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                    broadcastError(null, loaded.id);
		                    return;
		                } else if (loaded != null) {
		                    Resources resources = getResources();
		                    if (resources != null) {
		                        this.expander = new Playlist.PlaylistExpander(loaded.id, loaded.name);
		                        if (this.expander != null) {
		                            String[] filenames = resources.getStringArray(filenamesResId);
		                            String[] titles = resources.getStringArray(titlesResId);
		                            String[] descriptions = resources.getStringArray(descriptionsResId);
		                            String[] types = resources.getStringArray(trackTypesResId);
		                            Playlist.PlaylistExpander currentExpander = this.expander;
		                            currentExpander.folder = loaded.folder;
		                            currentExpander.name = loaded.name;
		                            currentExpander.description = loaded.description;
		                            // The four arrays are passed to addTracks in the same order
		                            // they were read; build then returns the expanded playlist.
		                            expanded = currentExpander.addTracks(filenames, titles, descriptions, types).build();
		                        }
		                    }
		                }
		                // Checked after build, so a cancel that arrives while tracks are being
		                // added throws away the built playlist.
		                if (this.expander != null && this.expander.isCancelled()) {
		                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                    broadcastError(null, loadedId);
		                } else if (expanded != null) {
		                    // The order is: set status, notify AudioService, replace
		                    // loadedPlaylist, broadcast, then save if requested; saving moves the
		                    // status on to SAVING and then SAVED or ERROR_SAVING.
		                    setStatus(PlaylistStatus.EXPANDED);
		                    AudioService.onPlaylistExpanded(expanded);
		                    if (expanded != null) {
		                        Intent expandedIntent = new Intent();
		                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		                        expandedIntent.addCategory("android.intent.category.DEFAULT");
		                        loadedPlaylist = expanded;
		                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
		                        broadcastManager.sendBroadcast(expandedIntent);
		                    }
		                    if (save == true) {
		                        savePlaylist(expanded, filename);
		                    }
		                } else {
		                    setStatus(PlaylistStatus.ERROR_EXPANDING);
		                    broadcastError(null, loadedId);
		                }
	                } else {
	                    // This branch runs when no playlist has been loaded.
	                    setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    broadcastError(null, null);
	                }
	            } else if (ACTION_SAVE.equals(action)) {
	            // A SAVE writes whatever loadedPlaylist currently holds; a null playlist or
	            // filename ends as ERROR_SAVING.
	            setStatus(PlaylistStatus.SAVING);
	            savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
	        } else if (ACTION_CANCEL.equals(action)) {
	            // cancellation is handled in onStartCommand
	        }
	    }
	}

	private void putStatus(String key, PlaylistStatus status) {
	    SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_NAME, MODE_PRIVATE);
	    if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	            editor.putString(key, status.name());
	            // commit writes synchronously, so readStatus sees the new status before the
	            // broadcast that follows it.
	            editor.commit();
	        }
	    }
	}

	/**
	 * success becomes true only when save returns without an IOException. A null playlist, a null
	 * filename, an empty filename or an IOException all end with ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
	    boolean success = false;
	    if (!(playlist == null || filename == null)) {
	        if (!"".equals(filename)) {
	            setStatus(PlaylistStatus.SAVING);
	            // This replaces the loader field, which is why onDestroy skips cancelling the
	            // loader while the status is SAVING.
	            loader = new Playlist.PlaylistLoader(playlist);
	            if (loader != null) {
		            try {
		            	loader.save(this, filename);
		            	success = true;
		            	setStatus(PlaylistStatus.SAVED);
		            	broadcastPlaylistSaved(filename);
		            } catch (IOException e) {
		            	e.printStackTrace();
		            	}
	            }
	        }
	    }
	    if (!success) {
	    	setStatus(PlaylistStatus.ERROR_SAVING);
	    	broadcastError(filename, null);
	    }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    // This runs on the main thread before the intent is queued, so a CANCEL takes effect while
	    // the worker is still busy. The intent is still passed to super, so it later reaches
	    // onHandleIntent, where it does nothing.
	    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
	        this.cancelled = true;
	        if (this.loader != null) {
	            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	        }
	        if (this.expander != null) {
	            this.expander.cancel();
	        }
	        stopSelf();
	    }
	    return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Every status change goes through here, which keeps the field and the persisted value in
	 * step.
	 */
	private void setStatus(PlaylistStatus status) {
	    this.status = status;
	    putStatus(STATUS_KEY, status);
	}
}
