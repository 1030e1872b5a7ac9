/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: it loads a playlist
 * from a file, expands the current playlist with tracks taken from string-array resources, and
 * saves it. Each step records a PlaylistStatus in private shared preferences, so the static is...
 * checks can read progress from other components. Each outcome is reported through local
 * broadcasts carrying the file name, the playlist id or the status name. A loaded or expanded
 * playlist replaces the static current playlist, which expand and save then read. A CANCEL action
 * handled in onStartCommand flags cancellation and stops any loader or expander in progress.
 */
package com.prilato.OneDirection.popularsong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio592018_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it is shared with callers outside the service; it is replaced only after a
	 * successful load or expansion.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the value last written to preferences; error and not-loaded broadcasts send its
	 * name, so set it before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the latest loader so that onStartCommand and onDestroy can cancel it.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	
	public Audio592018_PlaylistManager() {
		super("Audio592018_PlaylistManager");
	}
	
	private static final String ACTION_EXPAND = "com.prilato.OneDirection.popularsong.Audio592018.PlaylistManager.action.EXPAND";
	static final String ACTION_LOAD = "com.prilato.OneDirection.popularsong.Audio592018.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.prilato.OneDirection.popularsong.Audio592018.PlaylistManager.action.SAVE";
	
	private static final String BROADCAST_ACTION_ERROR = "com.prilato.OneDirection.popularsong.Audio592018.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_ACTION_NOT_LOADED = "com.prilato.OneDirection.popularsong.Audio592018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_LOADED = "com.prilato.OneDirection.popularsong.Audio592018.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_EXPANDED = "com.prilato.OneDirection.popularsong.Audio592018.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_SAVED = "com.prilato.OneDirection.popularsong.Audio592018.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * 24 h = 86,400,000 ms; this is the maximum age used when a load intent has no max-age extra.
	 */
	static final double MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	
	static final String EXTRA_FILENAME = "com.prilato.OneDirection.popularsong.PlaylistManager.extra.FILENAME";
	static final String EXTRA_STATUS = "com.prilato.OneDirection.popularsong.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.prilato.OneDirection.popularsong.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.prilato.OneDirection.popularsong.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.prilato.OneDirection.popularsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.prilato.OneDirection.popularsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.prilato.OneDirection.popularsong.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.prilato.OneDirection.popularsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = "com.prilato.OneDirection.popularsong.PlaylistManager.extra.PLAYLIST_ID"; 
	
	private static final String SHARED_PREFS_NAME = "com.prilato.OneDirection.popularsong.Audio592018.PlaylistManager";
	
	private static final String SHARED_PREFS_PROPERTY_STATUS = "STATUS";
	
	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio592018_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}
	
	/**
	 * Returns null for a stale, missing, unreadable, cancelled or failed file. Status records
	 * which case applied, except that a cancel or failure without an exception leaves it as set by
	 * the caller.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		if ((playlistFile = new Playlist.PlaylistLoader()) != null) {
			try {
				// Taken before load, so the time spent loading does not count toward the
				// playlist's age.
				final long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					// Example: max age 86,400,000 and a timestamp 90,000,000 ms before now gives
					// STALE and null. A future timestamp gives a negative age, which is also
					// rejected unless the max age is non-positive.
					final long age = now - playlistFile.timestamp;
					// A non-positive maximum age accepts a playlist of any age
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						playlist = playlistFile.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Falls back to UNKNOWN when preferences or the key are absent; valueOf throws if the stored
	 * text is not a constant name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(SHARED_PREFS_PROPERTY_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_PROPERTY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	/**
	 * Common prefix of the action and broadcast constants; the extra keys use a different prefix.
	 */
	public static String getActionPrefix() {
		return "com.prilato.OneDirection.popularsong.Audio592018.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null or empty argument ends in ERROR_SAVING and an error broadcast, with no file name
	 * extra when the name is null.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			if ((playlistFile = new Playlist.PlaylistLoader(playlist)) != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				} 
			}
		}
	}
	
	/**
	 * Every change is written through to preferences so isLoadingOrExpanding and the other checks
	 * see it from outside this service.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatusToPrefs(SHARED_PREFS_PROPERTY_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * commit writes synchronously, so readStatus in another component sees the new status as soon
	 * as setStatus returns.
	 */
	private void saveStatusToPrefs(final String name, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Reads preferences on every call instead of the instance field, so it works without a
	 * reference to the service.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While SAVING, the loader is not marked cancelled; otherwise only a pending or running
		// load is.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending()))
			playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to MAX_AGE_MILLISECS when the extra is absent; createLoadIntent always
				// supplies 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long) MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) { 
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancellation overrides the result, so a playlist loaded just before cancel
					// is discarded and reported as CANCELLED_LOADING.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_ACTION_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending, so receivers calling getCurrentPlaylist see the
							// new playlist.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
					else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_ACTION_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why loading gave no playlist: STALE,
						// NOT_FOUND, ERROR_LOADING, or LOADING when the loader failed without an
						// exception.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static field, so a concurrent setCurrentPlaylist cannot swap the
				// playlist being expanded.
				final Playlist original = currentPlaylist;
				Playlist expanded = null;
				if (original != null) {
					final String originalId = original.id;
					// Each resource id defaults to 0 when its extra is missing.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// With a null file name, !"".equals(null) is true, so only the extra decides;
					// savePlaylist then rejects the null name with ERROR_SAVING.
					final boolean saveAfterExpanding = 
						(!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;
					}
					else if (original != null) {
						final Resources resources = getResources();
						if (resources != null) {
							if ((expander = new Playlist.PlaylistExpander(original.id, original.name)) != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Copies the original's metadata; the id and name already went to
								// the constructor, so the expanded playlist keeps the original's
								// id.
								expander.description = original.description;
								expander.author = original.author;
								expander.category = original.category;
								expander.version = original.version;
								expander.folder = original.folder;
								expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after build, so a cancel during expansion discards the result even
					// if one was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalId);
					}
					else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_ACTION_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the current playlist before broadcasting, as the load path
							// does.
							setCurrentPlaylist(expanded);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// Saving runs after the expanded broadcast, so the status moves EXPANDED,
						// then SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expanded, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again or replaces it with ERROR_SAVING when the
				// playlist or file name is missing.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		} 
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Handled here on the main thread, since onHandleIntent runs jobs one by one and would
		// reach a queued CANCEL only after the current job. The intent still goes to super, where
		// onHandleIntent ignores its action.
		if (intent != null && "com.prilato.OneDirection.popularsong.Audio592018.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
