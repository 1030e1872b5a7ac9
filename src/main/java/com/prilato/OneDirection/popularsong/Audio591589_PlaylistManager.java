/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * chosen by the intent action. Each step records a PlaylistStatus both in a volatile field and in
 * a private SharedPreferences file, so other components can poll progress through the static
 * readStatus helpers. Each outcome is announced through LocalBroadcastManager. The static
 * currentPlaylist is filled by a successful LOAD or by setCurrentPlaylist; when it is null, EXPAND
 * ends in ERROR_EXPANDING and SAVE ends in ERROR_SAVING. A CANCEL intent is intercepted in
 * onStartCommand and flags the running loader or expander.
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

public class Audio591589_PlaylistManager extends IntentService
{
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  /**
   * Loader and expander are volatile because onStartCommand and onDestroy cancel them on the main
   * thread while the worker thread is using them. Each new request replaces them.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only by a CANCEL intent and never reset, so it aborts every later LOAD or EXPAND that this
   * service instance handles.
   */
  private volatile boolean cancelled;
  /**
   * Static, so it outlives a service instance and is shared with code that calls
   * getCurrentPlaylist and setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;

  public Audio591589_PlaylistManager()
  {
    super("Audio591589_PlaylistManager");
  }

  /**
   * Returns the parsed playlist, or null when the load is cancelled or fails, or the file is
   * stale, missing or unreadable. Each of these cases sets its own status except a cancelled or
   * failed load, which leaves the status as it was.
   */
  private Playlist loadPlaylist(String fileName, long maxAge)
  {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader == null)
      return playlist;
    try
    {
      long now = System.currentTimeMillis();
      this.loader.load(this, fileName);
      if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
      {
        // The clock is read before loading, so the age counts from the start of the load. With the
        // default one-day maxAge, a timestamp two days old gives an age above 86400000 ms and is
        // reported as STALE; a maxAge of 0 turns the check off.
        long age = now - this.loader.timestamp;
        // a positive max age rejects playlists that are too old or dated in the future
        if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
        {
          setStatus(PlaylistStatus.STALE);
          return playlist;
        }
        playlist = this.loader.read(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(playlist);
      }
      return playlist;
    }
    catch (FileNotFoundException notFound)
    {
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException ioException)
    {
      ioException.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  /**
   * A null playlist, a null or empty file name, or an IOException from the loader ends in
   * ERROR_SAVING plus an error broadcast. Only a completed save sets SAVED and sends
   * PLAYLIST_SAVED.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(fileName);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  private void setStatus(PlaylistStatus newStatus)
  {
    // The field supplies the STATUS extra of later broadcasts from this instance, while the stored
    // copy is what readStatus sees from other components.
    this.status = newStatus;
    writeStatus("STATUS", newStatus);
  }

  /**
   * commit writes synchronously, so the status is stored before this call returns.
   */
  private void writeStatus(String key, PlaylistStatus value)
  {
    SharedPreferences prefs = getSharedPreferences("com.prilato.OneDirection.popularsong.Audio591589.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        editor.commit();
      }
    }
  }

  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Must name the same preference file as writeStatus. A stored name that is not a
    // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
    SharedPreferences prefs = wrapper.getSharedPreferences("com.prilato.OneDirection.popularsong.Audio591589.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS")))
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  private void broadcastSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.prilato.OneDirection.popularsong.Audio591589.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.prilato.OneDirection.popularsong.PlaylistManager.extra.FILENAME", fileName);
    this.broadcastManager.sendBroadcast(intent);
  }

  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.prilato.OneDirection.popularsong.Audio591589.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.prilato.OneDirection.popularsong.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.prilato.OneDirection.popularsong.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.prilato.OneDirection.popularsong.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.prilato.OneDirection.popularsong.Audio591589.PlaylistManager.action.LOAD", null, context, Audio591589_PlaylistManager.class);
    intent.putExtra("com.prilato.OneDirection.popularsong.PlaylistManager.extra.FILENAME", fileName);
    // A max age of 0 turns off the staleness check in loadPlaylist, unlike the one-day default
    // used when the extra is missing.
    intent.putExtra("com.prilato.OneDirection.popularsong.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * These three helpers read the stored status, so they reflect the last setStatus call, even from
   * another component or after this service has stopped.
   */
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus status = readStatus(wrapper);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus status = readStatus(wrapper);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // The loader also performs saves, so it is marked cancelled here only when the status is not
    // SAVING, which lets a save in progress finish.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending())))
      this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;
    String action = intent.getAction();
    if ("com.prilato.OneDirection.popularsong.Audio591589.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.prilato.OneDirection.popularsong.PlaylistManager.extra.FILENAME");
      long maxAge = intent.getLongExtra("com.prilato.OneDirection.popularsong.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((fileName != null) && (!"".equals(fileName)))
      {
        Playlist playlist = loadPlaylist(fileName, maxAge);
        // The expander check can see an expander left over from an earlier EXPAND in this
        // instance, because the field is not cleared between requests.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        if (playlist != null)
        {
          Intent loadedIntent = new Intent();
          loadedIntent.setAction("com.prilato.OneDirection.popularsong.Audio591589.PlaylistManager.broadcast.PLAYLIST_LOADED");
          loadedIntent.addCategory("android.intent.category.DEFAULT");
          // currentPlaylist is replaced before the broadcast is sent, so receivers that call
          // getCurrentPlaylist get the new playlist.
          currentPlaylist = playlist;
          loadedIntent.putExtra("com.prilato.OneDirection.popularsong.PlaylistManager.extra.FILENAME", fileName);
          loadedIntent.putExtra("com.prilato.OneDirection.popularsong.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          this.broadcastManager.sendBroadcast(loadedIntent);
          return;
        }
        // Reached when loadPlaylist returned null without being cancelled. The STATUS extra then
        // gives the reason, such as STALE or NOT_FOUND, or it is still LOADING when the loader
        // failed without throwing.
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction("com.prilato.OneDirection.popularsong.Audio591589.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
        notLoadedIntent.putExtra("com.prilato.OneDirection.popularsong.PlaylistManager.extra.STATUS", this.status.name());
        notLoadedIntent.putExtra("com.prilato.OneDirection.popularsong.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(notLoadedIntent);
        return;
      }
      setStatus(PlaylistStatus.ERROR_LOADING);
      broadcastError(fileName, null);
      return;
    }
    if ("com.prilato.OneDirection.popularsong.Audio591589.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist source = currentPlaylist;
      if (source != null)
      {
        String playlistId = source.id;
        boolean saveAfterExpanding = false;
        // Each resource id defaults to 0 when its extra is absent. All four arrays are read with
        // getStringArray and passed together to addTracks, so the caller must supply valid array
        // ids.
        int filesResId = intent.getIntExtra("com.prilato.OneDirection.popularsong.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.prilato.OneDirection.popularsong.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.prilato.OneDirection.popularsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.prilato.OneDirection.popularsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String fileName = intent.getStringExtra("com.prilato.OneDirection.popularsong.PlaylistManager.extra.FILENAME");
        // Saving afterwards needs the SAVE_AFTER_EXPANDING flag and a file name that is not empty;
        // savePlaylist still rejects a null name with ERROR_SAVING.
        if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.prilato.OneDirection.popularsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
          saveAfterExpanding = true;
        Playlist expanded;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, source.id);
          return;
        }
        else if (source != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            this.expander = new Playlist.PlaylistExpander(source.id, source.name);
            if (this.expander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              // Copies metadata from the source so that build can carry over its description,
              // author, category, version and folder, while the tracks come from the resource
              // arrays.
              Playlist.PlaylistExpander currentExpander = this.expander;
              currentExpander.description = source.description;
              currentExpander.author = source.author;
              currentExpander.category = source.category;
              currentExpander.version = source.version;
              currentExpander.folder = source.folder;
              expanded = currentExpander.addTracks(files, titles, descriptions, trackTypes).build();
            }
            else
            {
              expanded = null;
            }
          }
          else
          {
            expanded = null;
          }
        }
        else
        {
          expanded = null;
        }
        // Checked after building, so a cancel that arrives during addTracks or build discards the
        // result even when expanded is not null.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expanded != null)
        {
          // The EXPANDED broadcast is sent before the optional save, so listeners learn of the
          // expansion even if the save then fails.
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expanded);
          Intent expandedIntent = new Intent();
          expandedIntent.setAction("com.prilato.OneDirection.popularsong.Audio591589.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          expandedIntent.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = expanded;
          expandedIntent.putExtra("com.prilato.OneDirection.popularsong.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
          this.broadcastManager.sendBroadcast(expandedIntent);
          if (saveAfterExpanding)
          {
            savePlaylist(expanded, fileName);
            return;
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
        return;
      }
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, null);
      return;
    }
    if ("com.prilato.OneDirection.popularsong.Audio591589.PlaylistManager.action.SAVE".equals(action))
    {
      // savePlaylist sets SAVING again and reports ERROR_SAVING for a null current playlist or
      // file name.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra("com.prilato.OneDirection.popularsong.PlaylistManager.extra.FILENAME"));
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // CANCEL is handled here because onStartCommand runs at once on the main thread.
    // onHandleIntent works through its queue in order and would see the intent only after the
    // running request ends.
    if ((intent != null) && ("com.prilato.OneDirection.popularsong.Audio591589.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      // stopSelf leads to onDestroy. The intent is still passed to super, but onHandleIntent has
      // no branch for CANCEL and does nothing with it.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Actions, broadcasts and the preference file share this prefix. Extras use the different prefix
   * "com.prilato.OneDirection.popularsong.PlaylistManager.extra.".
   */
  public static String getActionPrefix()
  {
    return "com.prilato.OneDirection.popularsong.Audio591589.PlaylistManager.";
  }
}
