/*
 * Keeps one in-memory audio cache map as the current one, tied to a cache file name, and hands all
 * disk and network work to other services. Those are the loader, saver, updater and file
 * downloader, each started by an intent. Four inner receivers take those services' local
 * broadcasts, update the shared state, and send AudioCache broadcasts to the rest of the app. The
 * shared state is the current, loading, saving and queued file names, the pending download set and
 * active download counter, and the change and save timestamps. A static registry passes cache maps
 * to other classes by file name. onCreate must run before any other call, because it sets up the
 * broadcast manager, the notification channel and the receivers.
 */
package com.prilato.OneDirection.popularsong;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Central service to mediate between Audio download, save and deletion operations and their corresponding background services
 */

public class AudioCacheService extends Service implements AudioCacheApi
{

    /**
     * Handles results from AudioCacheSaver. A result counts only when its file name equals
     * savingFileName, so results for any other file are ignored. Each outcome clears
     * savingFileName and then starts a load that was queued behind the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String filename = null;
            String action = intent.getAction();

            if ("com.prilato.OneDirection.popularsong.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                filename = intent.getStringExtra("com.prilato.OneDirection.popularsong.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName))
                {
                    // hasUnsavedChanges compares lastChangeTime with this value. Any status change
                    // stamped before this moment therefore counts as saved until a newer change
                    // arrives.
                    lastSaveTime = System.currentTimeMillis();

                    // notify other activities that save is done, so that they can read the file

                    Intent saved = new Intent();
                    saved.setAction("com.prilato.OneDirection.popularsong.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.prilato.OneDirection.popularsong.extra.FILENAME", filename);
                    // Listeners take this as the sign that the file on disk now holds the saved
                    // data and can be read.
                    localBroadcastManager.sendBroadcast(saved);

                    // Until this is cleared, startSaver skips every new save request for the same
                    // name.
                    savingFileName = "";

                    // if an attempt was made to queue up a file to be loaded once this save operation
                    // is complete, load it now

                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        // startLoader also empties queuedFileName when the names match, so
                        // clearing it here only repeats that.
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.prilato.OneDirection.popularsong.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                filename = intent.getStringExtra("com.prilato.OneDirection.popularsong.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName))
                {
                    // The cancel is passed on with the file name; no timestamp changes, so the
                    // cache still counts as unsaved.
                    broadcastCancelled(filename);
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.prilato.OneDirection.popularsong.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                filename = intent.getStringExtra("com.prilato.OneDirection.popularsong.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName))
                {
                    // broadcastError sends an empty FILE extra, so listeners cannot tell from this
                    // broadcast which file failed.
                    broadcastError();
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheLoader in two modes, chosen by the MERGE_AND_DELETE extra.
     * Merge mode folds another file's registered map into the current data and deletes that file.
     * Normal mode finishes switching to the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String filename = null;
            String action = intent.getAction();

            if ("com.prilato.OneDirection.popularsong.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                filename = intent.getStringExtra("com.prilato.OneDirection.popularsong.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                {
                    // The flag is true only for loads started by mergeAndDelete(), which puts it
                    // on the loader intent.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.prilato.OneDirection.popularsong.extra.MERGE_AND_DELETE", false);
                    boolean successful = false;

                    if (mergeAndDelete)
                    {
                        // A merge of the current file into itself is skipped. In that case
                        // successful stays false and nothing is broadcast.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFileName))
                        {
                            // The loaded data is looked up by file name in the static registry.
                            // With no map registered, nothing is merged, deleted or marked.
                            AudioCacheMap otherCache = getCacheMap(filename);
                            if (otherCache != null)
                            {
                                if (otherCache != null)
                                {
                                    // put the other file's data into the current map

                                    otherCache.entryRemovedListener = removalListener;
                                    // Moving both listeners onto this map makes its later status
                                    // changes and removals come back through this service once it
                                    // becomes current.
                                    otherCache.statusListener = cacheStatusListener;
                                    // mergeCaches runs on the other map with the old current map
                                    // as its argument, so the other map object survives as the
                                    // result.
                                    if (otherCache != currentCache && currentCache != null)
                                        otherCache.mergeCaches(currentCache);
                                    currentCache = otherCache;
                                    // The merged map now sits under the current file name, while
                                    // the entry under the other name is removed a few steps later.
                                    AudioCacheService.registerCacheMap(currentFileName, currentCache);
                                }

                                // delete the file

                                File cacheFile = getFileStreamPath(filename);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, the same place the loader read it from.
                                String filePath = cacheFile.getAbsolutePath();
                                // The delete runs in a FileDeleteTask with an empty callback, so
                                // its outcome is not reported. The file is marked not found right
                                // after, so isMarkedNotFound makes mergeAndDelete skip this name
                                // from then on.
                                if (cacheFile.exists())
                                    (new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
                                    {
                                        public void onFileDeleted(boolean success)
                                        {
                                        }
                                    })).execute(filePath);

                                // mark the file as non-existent

                                AudioCacheService.markNotFound(AudioCacheService.this, filename);

                                // free up the cache map

                                if (filename != null && filename.length() > 0)
                                    if (cacheRegistry != null)
                                        cacheRegistry.remove(filename);

                                successful = true;
                            }
                        }
                        if (successful)
                        {
                            // Advancing lastChangeTime makes hasUnsavedChanges true, so the next
                            // saveCacheIfChanged writes the merged data to the current file.
                            lastChangeTime = System.currentTimeMillis();

                            // notify other activities that cache info has been modified, so that they can reload the file

                            broadcastLoaded(filename);
                        }
                    }
                    else
                    {
                        // A normal LOADED acts only when it is for the current file. In that case
                        // switchCurrentFile finds the map registered under the name and merges the
                        // old current map into it if they differ. For example, after
                        // setCurrentFile("b") registers an empty map and starts the loader, this
                        // step moves onto whatever map is now registered for "b".
                        if (filename.equals(currentFileName))
                        {
                            // it's probably already set as current file, but try to switch again, just in case

                            switchCurrentFile(filename, true);
                            if (filename.equals(queuedFileName))
                                queuedFileName = "";
                            lastChangeTime = System.currentTimeMillis();

                            // notify other activities that cache info has been modified, so that they can reload the file

                            broadcastLoaded(filename);

                            // Clearing loadingFileName lets startLoader start a later load of the
                            // same file.
                            loadingFileName = "";
                        }
                    }
                }
            }
            else if ("com.prilato.OneDirection.popularsong.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                filename = intent.getStringExtra("com.prilato.OneDirection.popularsong.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName))
                {
                    // Only a cancel for the file being loaded is passed on; others are dropped.
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            else if ("com.prilato.OneDirection.popularsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                filename = intent.getStringExtra("com.prilato.OneDirection.popularsong.extra.FILENAME");

                // In merge mode, a missing file is marked so mergeAndDelete will not try it again.
                // In normal mode the current file keeps the empty map that switchCurrentFile gave
                // it.
                boolean mergeAndDelete = intent.getBooleanExtra("com.prilato.OneDirection.popularsong.extra.MERGE_AND_DELETE", false);

                if (mergeAndDelete)
                {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                }
                else
                {
                    if (filename != null && filename.equals(loadingFileName))
                    {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.prilato.OneDirection.popularsong.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                filename = intent.getStringExtra("com.prilato.OneDirection.popularsong.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.prilato.OneDirection.popularsong.extra.MERGE_AND_DELETE", false);
                // Loader errors in merge mode are dropped without marking the file, so a later
                // mergeAndDelete call for it will start the loader again.
                if (!mergeAndDelete)
                {
                    if (filename != null && filename.equals(loadingFileName))
                    {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater. FileDownloaderReceiver starts that service for
     * downloads that finished under a cache file other than the current one. The KEY extra is the
     * download URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.prilato.OneDirection.popularsong.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.prilato.OneDirection.popularsong.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.prilato.OneDirection.popularsong.extra.PATH");

                    boolean autoPlay = intent.getBooleanExtra("com.prilato.OneDirection.popularsong.extra.AUTOPLAY", false);
                    if (autoPlay)
                    {
                        // The autoplay PendingIntent is fired as soon as the download is recorded;
                        // if its sender has cancelled it, the exception is swallowed.
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.prilato.OneDirection.popularsong.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null)
                            try
                            {
                                autoPlayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                                // ignored
                            }
                    }
                    // Only a key still in pendingDownloads changes the counter. Other keys just
                    // get the DOWNLOADED broadcast.
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        // The counter is clamped at zero. When it gets there, the cache is saved
                        // if changed and stopForeground(true) takes down the download
                        // notification. For example, with two downloads running, the first result
                        // leaves 1 and the second reaches 0 and stops the foreground state.
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                        broadcastDownloaded(key, path);
                }
            }
            else if ("com.prilato.OneDirection.popularsong.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.prilato.OneDirection.popularsong.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.prilato.OneDirection.popularsong.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.prilato.OneDirection.popularsong.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles progress and results from FileDownloader. An intent applies to the current map when
     * its AUDIO_CACHE_FILENAME equals currentFileName, or when the current map already holds the
     * key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String key = null;
            String path = null;

            String action = intent.getAction();

            final String localFileName = intent.getStringExtra("com.prilato.OneDirection.popularsong.extra.AUDIO_CACHE_FILENAME");
            // For example, a download starts while "a" is current and the user then switches to
            // "b". When it finishes, the flag is false, and if "b" lacks the key the current map
            // is left alone and the updater records it for "a".
            final boolean currentCacheIntent = (localFileName != null) && (localFileName.equals(currentFileName));

            if ("com.prilato.OneDirection.popularsong.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                key = intent.getStringExtra("com.prilato.OneDirection.popularsong.extra.FROM_URI");
                if (key != null && key.length() > 0 && (currentCacheIntent || currentCache.containsItem(key)))
                {
                    path = intent.getStringExtra("com.prilato.OneDirection.popularsong.extra.TO_PATH");
                    currentCache.setItemStatus(key, CacheItem.CacheState.DOWNLOADING);
                    // DOWNLOADING adds the key to pendingDownloads but leaves activeDownloads
                    // alone. The counter only goes up in download().
                    addPendingDownload(key);
                    broadcastDownloading(key, path);
                }
            }
            if ("com.prilato.OneDirection.popularsong.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                key = intent.getStringExtra("com.prilato.OneDirection.popularsong.extra.FROM_URI");
                if (key != null && key.length() > 0 && (currentCacheIntent || currentCache.containsItem(key)))
                {
                    path = intent.getStringExtra("com.prilato.OneDirection.popularsong.extra.TO_PATH");
                    // Both the downloaded flag and the status are set. cacheStatusListener,
                    // installed as the map's statusListener, is where lastChangeTime moves
                    // forward.
                    currentCache.setItemDownloaded(key, true);
                    currentCache.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
                    boolean autoPlay = intent.getBooleanExtra("com.prilato.OneDirection.popularsong.extra.AUTOPLAY", false);
                    if (autoPlay)
                    {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.prilato.OneDirection.popularsong.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null)
                            try
                            {
                                autoPlayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                                // ignored
                            }
                    }
                    // This is worked out before the key leaves pendingDownloads, because isPending
                    // would return false afterwards.
                    boolean removePending = currentCacheIntent || isPending(key);
                    // The key leaves the pending set whether or not the counter is decremented
                    // below.
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    broadcastDownloaded(key, path);
                    if (removePending)
                    {
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // This runs whenever the intent names another file, even if the current map also
                // holds the key, so both maps may record the download.
                if (!currentCacheIntent)
                {
                    path = intent.getStringExtra("com.prilato.OneDirection.popularsong.extra.TO_PATH");
                    // Nothing is handed on unless the file name, key and destination path are all
                    // present.
                    if (localFileName != null && localFileName.length() > 0 && key != null && key.length() > 0 &&
                            path != null && path.length() > 0)
                    {
                        // All of the downloader's extras are copied, and then the file name, KEY
                        // and PATH are set under the names the updater reads.
                        Intent setDownloadedOperation = new Intent("com.prilato.OneDirection.popularsong.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null)
                            setDownloadedOperation.putExtras(intent.getExtras());
                        setDownloadedOperation.putExtra("com.prilato.OneDirection.popularsong.extra.AUDIO_CACHE_FILENAME", localFileName);
                        setDownloadedOperation.putExtra("com.prilato.OneDirection.popularsong.extra.KEY", key);
                        setDownloadedOperation.putExtra("com.prilato.OneDirection.popularsong.extra.PATH", path);
                        // startForegroundService on newer platform levels requires the started
                        // service to call startForeground soon after it starts.
                        ContextCompat.startForegroundService(AudioCacheService.this, setDownloadedOperation);
                    }
                }
            }
            else if ("com.prilato.OneDirection.popularsong.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                key = intent.getStringExtra("com.prilato.OneDirection.popularsong.extra.FROM_URI");
                if (key != null && key.length() > 0 && (currentCacheIntent || currentCache.containsItem(key)))
                {
                    long progressBytes = intent.getLongExtra("com.prilato.OneDirection.popularsong.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.prilato.OneDirection.popularsong.extra.TOTAL_BYTES", 0L);
                    String downloadFile = intent.getStringExtra("com.prilato.OneDirection.popularsong.extra.TO_PATH");
                    String fileName = "";
                    if (downloadFile != null)
                    {
                        // This takes the name after the last '/' or, if there is none, after the
                        // last '\\'. For example, "/x/audio_cache/song.mp3" becomes "song.mp3",
                        // and a bare "song.mp3" stays as it is.
                        int lastSlash = downloadFile.lastIndexOf('/');
                        if (lastSlash < 0)
                            lastSlash = downloadFile.lastIndexOf('\\');
                        if (lastSlash >= 0)
                            fileName = downloadFile.substring(lastSlash + 1);
                        else
                            fileName = downloadFile;
                    }
                    // The builder is shared, so the text set here stays on it until download()
                    // resets it. The casts narrow the longs to int, so byte counts under 2 GiB
                    // pass through unchanged.
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Using the same id as startForeground updates the foreground notification in
                    // place instead of adding a new one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.prilato.OneDirection.popularsong.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                key = intent.getStringExtra("com.prilato.OneDirection.popularsong.extra.FROM_URI");
                if (key != null && key.length() > 0 && (currentCacheIntent || currentCache.containsItem(key)))
                {
                    // The status is set before the counter bookkeeping, so listeners see CANCELLED
                    // even when the key was not pending.
                    currentCache.setItemStatus(key, CacheItem.CacheState.CANCELLED);
                    boolean removePending = currentCacheIntent || isPending(key);
                    if (removePending)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.prilato.OneDirection.popularsong.FileDownloader.broadcast.ERROR".equals(action))
            {
                key = intent.getStringExtra("com.prilato.OneDirection.popularsong.extra.FROM_URI");
                if (key != null && key.length() > 0 && (currentCacheIntent || currentCache.containsItem(key)))
                {
                    currentCache.setItemStatus(key, CacheItem.CacheState.ERROR);
                    // A message from the downloader is sent in the FILE extra. Without one,
                    // broadcastError sends an empty FILE.
                    String errorMessage = intent.getStringExtra("com.prilato.OneDirection.popularsong.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.prilato.OneDirection.popularsong.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.prilato.OneDirection.popularsong.extra.FILE", errorMessage);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else
                        broadcastError();
                    boolean removePending = currentCacheIntent || isPending(key);
                    if (removePending)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * currentFileName names the file whose map is current. loadingFileName and savingFileName hold
     * the file with a load or save running, or "" when none is. queuedFileName holds a load
     * waiting for a save to finish. The loading and saving names start null and become "" in
     * onCreate.
     */
    private String currentFileName = "", loadingFileName, savingFileName, queuedFileName = "";
    /**
     * These are millisecond timestamps of the last status change and the last confirmed save; both
     * start at 0.
     */
    private long lastChangeTime, lastSaveTime;

    /**
     * Static, so it is shared by every instance and reachable through registerCacheMap and
     * getCacheMap. It is created on first registration and keyed by cache file name.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Holds the URIs of downloads in flight. It is set back to null whenever it empties, so null
     * means none.
     */
    private Set<String> pendingDownloads;
    /**
     * Counts downloads started by download() that have not yet reported a result. The foreground
     * state ends when it falls to zero.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused for every download notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * When non-null, it gets each status change after the local broadcast has been sent.
     */
    private StatusListener statusListener;

    /**
     * The cache map calls this when it removes an entry, and the call becomes a DELETED or an
     * ERROR broadcast.
     */
    private AudioCacheMap.EntryRemovedListener removalListener = new AudioCacheMap.EntryRemovedListener()
    {
        public void onEntryRemoved(String key, String path, boolean success)
        {
            if (success)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Created during construction, so this listener must be declared above this field. A later
     * declaration would pass null to the map here.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), removalListener);

    /**
     * Each status change stamps lastChangeTime, broadcasts STATUS_CHANGE and forwards to
     * statusListener. This listener is declared after currentCache, so onCreate attaches it.
     */
    private StatusListener cacheStatusListener = new StatusListener()
    {
        public void onStatusChanged(String key, CacheItem.CacheState state)
        {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, state);
            if (statusListener != null)
                statusListener.onStatusChanged(key, state);
        }
    };

    /**
     * The size given to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize()
    {
        return 1024;
    }

    /**
     * Adds the number of active downloads and starts the service in the foreground with
     * the provided notification displayed in the notification bar
     * @param notification a notification displayed in the notification bar indicating that
     *                     the service is doing operations in the background
     */
    private void startDownloadForeground(Notification notification)
    {
        // Each call raises the counter, even when the service is already in the foreground.
        // Receivers take one off for each result.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Registers a cache map if its key is not a null or empty string. If the cache map is non-null,
     * stores it under that key. If cache map is null, removes any entry for that key.
     * If the registry map hasn't been instantiated, instantiates it as a {@link ConcurrentHashMap}.
     * @param key a key for the cache map, the name of the cache file it belongs to.
     * @param cacheMap the cache map associated with that key.
     */
    public static void registerCacheMap(String key, AudioCacheMap cacheMap)
    {
        if (key != null && key.length() > 0)
        {
            // The registry is created lazily, on the first registration with a non-empty key.
            if (cacheRegistry == null)
                cacheRegistry = new ConcurrentHashMap<>();
            if (cacheRegistry != null)
                if (cacheMap != null)
                    cacheRegistry.put(key, cacheMap);
                else
                    cacheRegistry.remove(key);
        }
    }

    /**
     * Gets a {@link AudioCacheMap} instance if one has been registered for the provided
     * key.
     * @param key a key for the cache map to retrieve, the name of the cache file it belongs to.
     * @return a <code>AudioCacheMap</code> instance, if one is registered for
     * the provided key, otherwise null
     */
    static public AudioCacheMap getCacheMap(String key)
    {
        // Returns null for a null or empty key and before anything has been registered.
        AudioCacheMap cacheMap = null;
        if (key != null && key.length() > 0)
            if (cacheRegistry != null)
                cacheMap = cacheRegistry.get(key);
        return cacheMap;
    }

    /**
     * Records in the {@link SharedPreferences} that the named cache file does not exist, so that
     * later requests to merge it can be skipped.
     * @param filename the name of the file.
     */
    static private void markNotFound(Context context, String filename)
    {
        // Get the local settings
        if (filename != null && filename.length() > 0)
        {
            // The preference key is "notfound_" plus the name. For example, "songs" is stored as
            // "notfound_songs" set to true.
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null)
            {
                // Start editing the local settings
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    // Save the entry
                    editor.putBoolean("notfound_" + filename, true);

                    // Commit the changes asynchronously, since they do not
                    // need to block this thread
                    editor.apply();
                }
            }
        }
    }

    /**
     * Checks whether the provided file name has been marked as not found
     * @param filename the file name to check
     * @return true if the file has been marked as not found
     */
    static private boolean isMarkedNotFound(Context context, String filename)
    {
        boolean markedNotFound = false;

        // Get the local settings
        if (filename != null && filename.length() > 0)
        {
            // Same preference file and key prefix as markNotFound; a missing key reads as false.
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null)
                markedNotFound = preferences.getBoolean("notfound_" + filename, false);
        }

        return markedNotFound;
    }

    /**
     * This and the three setters below do nothing when currentCache is null, as it is after
     * onDestroy.
     */
    public final void setItemSize(String key, int size)
    {
        if (currentCache != null)
            currentCache.setItemSize(key, size);
    }

    public final void updateItemSizeAndStatus(String key, int size, CacheItem.CacheState status)
    {
        if (currentCache != null)
            currentCache.setItemSizeAndStatus(key, size, status);
    }

    public final void setItemStatus(String key, CacheItem.CacheState status)
    {
        if (currentCache != null)
            currentCache.setItemStatus(key, status);
    }

    public final void setItemDownloaded(String key, boolean downloaded)
    {
        if (currentCache != null)
            currentCache.setItemDownloaded(key, downloaded);
    }

    // save current cache to disk, if it has any changes

    private void saveCacheIfChanged()
    {
        // It always saves under currentFileName. startSaver ignores an empty name, so nothing is
        // saved while no file is current.
        if (hasUnsavedChanges())
        {
            startSaver(currentFileName, currentCache);
        }
    }

    // save cache file

    private void startSaver(String filename, AudioCacheMap cache)
    {
        // The intent carries only the file name. The map is published in cacheRegistry under that
        // name first, which is how it is made available outside this service.
        if (filename != null && filename.length() > 0 && cache != null)
            if (!filename.equals(savingFileName)) // skip if this file is already being saved
            {
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                AudioCacheService.registerCacheMap(filename, cache);
                saveIntent.putExtra("com.prilato.OneDirection.popularsong.extra.FILENAME", filename);
                savingFileName = filename;

                // The saver is started as a foreground service, unlike the loader, which uses
                // startService.
                ContextCompat.startForegroundService(this, saveIntent);
            }
    }

    // save the current cache under the given file name

    private void saveCache(String filename)
    {
        // It always saves the current map, so an explicit SAVE_CACHE name writes the current data
        // under that name and registers the map there too.
        startSaver(filename, currentCache);
    }

    /**
     * filename must not be null. When a file is already current, its cache is saved first and the
     * new map takes over without merging. When none is current, the switch runs with merge set.
     */
    public final void setCurrentFile(String filename)
    {
        // For example, with "a" current and a call for "b", the map for "a" is saved and then "b"
        // becomes current without merging. With no file current, the switch merges the default map
        // into the one for "b". An empty name does nothing.
        if (filename.length() > 0)
        {
            if (currentCache != null)
            {
                if (filename.equals(currentFileName))
                    return; // file has already been loaded

                if (currentFileName != null && currentFileName.length() > 0)
                    saveCurrentCache(); // save current cache, to preserve any changes contained within it
                else
                {
                    switchCurrentFile(filename, true); // there is no currently loaded file, so just change cache reference
                    return;
                }
            }
            switchCurrentFile(filename, false); // change cache reference without merging the current cache
        }
    }

    // save the current file to disk

    private void saveCurrentCache()
    {
        // startSaver registers the map again and skips the save if one for this file is already
        // running.
        registerCacheMap(currentFileName, currentCache);
        saveCache(currentFileName);
    }

    public final String getCachePath()
    {
        // Returns "" when there is no current map, for example after onDestroy.
        return currentCache != null ? currentCache.getPath() : "";
    }

    // add download to list of pending downloads

    private void addPendingDownload(String uriString)
    {
        // ArraySet is created only when the first download is added; a URI already present is not
        // added twice.
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(uriString);
    }

    // check whether a download of the provided URI is currently running

    final boolean isPending(String uriString)
    {
        // Returns false when the set is null, which means nothing is pending, and for a null URI.
        return (pendingDownloads != null && uriString != null && pendingDownloads.contains(uriString));
    }

    // switches to the cache map registered for the given file; if none is registered,
    // creates a new one and tries to load the file from disk

    private void switchCurrentFile(String filename, boolean merge)
    {
        AudioCacheMap otherCacheMap;
        otherCacheMap = getCacheMap(filename);
        // With no registered map, a fresh empty map replaces currentCache and is registered before
        // the loader starts. The previous cache is not merged in this branch. When the loader
        // reports LOADED for this file, the loader receiver calls this method again with merge
        // set.
        if (otherCacheMap == null)
        {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), removalListener);
            currentCache.statusListener = cacheStatusListener;
            AudioCacheService.registerCacheMap(filename, currentCache);

            // The fresh map is registered before the loader starts, so when LOADED comes back,
            // getCacheMap for this name finds it.
            startLoader(filename); // try to load an existing cache file from disk

        }
        else
        {
            // A map taken from the registry gets this service's listeners, so its changes are
            // rebroadcast from now on.
            otherCacheMap.entryRemovedListener = removalListener;
            otherCacheMap.statusListener = cacheStatusListener;
            // merge alone decides whether the previous cache is passed to mergeCaches. A map is
            // never merged with itself.
            if (merge && currentCache != null && otherCacheMap != currentCache)
                otherCacheMap.mergeCaches(currentCache);
            currentCache = otherCacheMap;
        }

        // Set last, in both branches. Loader and downloader results are compared against this
        // name.
        currentFileName = filename;
    }

    // starts the Loader service for the given file, unless that file is already being loaded

    final void startLoader(String filename)
    {
        // loadingFileName stays set until the loader reports LOADED, CANCELLED or an error for the
        // name, and until then repeat requests are ignored.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) // if already loading this file, then don't...duh!
        {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.prilato.OneDirection.popularsong.extra.FILENAME", filename);
            loadingFileName = filename;

            startService(loadIntent);

            if (filename.equals(queuedFileName))
                queuedFileName = "";
        }
    }

    /**
     * Returns true if the URI is already pending, if it is cached and its file exists while
     * overwrite is false, or if a download was started. Returns false with no current map, an
     * empty URI or no internet access. For example, a cached URI with an existing file is marked
     * READY and announced as ALREADY_IN_CACHE with no network check.
     */
    public final boolean download(String uriString, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent)
    {
        if (isPending(uriString))
            return true;

        if (currentCache != null)
        {
            if (uriString != null && uriString.length() > 0)
            {
                if (!overwrite && currentCache.isCached(uriString))
                {
                    String toPath = currentCache.getItemPath(uriString);
                    if ((new File(toPath)).exists())
                    {
                        currentCache.setItemStatus(uriString, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(uriString, toPath);
                        return true;
                    }
                }
                // NetworkState reads the context that onCreate stores, so this call depends on
                // onCreate having run.
                if (NetworkState.hasInternetAccess())
                {
                    // QUEUED is what cancelDownload looks for. The cache folder is then created so
                    // the downloader can write into it.
                    currentCache.setItemStatus(uriString, CacheItem.CacheState.QUEUED);
                    (new File(currentCache.getPath())).mkdirs();
                    // The temp path is stored on the item, while the downloader is told the final
                    // item path as TO_PATH.
                    String tempFile = currentCache.generateItemTempPath(uriString);
                    currentCache.setItemTempPath(uriString, tempFile);
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.prilato.OneDirection.popularsong.extra.FROM_URI", uriString);
                    downloadIntent.putExtra("com.prilato.OneDirection.popularsong.extra.TO_PATH", currentCache.getItemPath(uriString));
                    downloadIntent.putExtra("com.prilato.OneDirection.popularsong.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.prilato.OneDirection.popularsong.extra.AUTOPLAY", autoPlay);
                    // This tags the download with the file current at request time.
                    // FileDownloaderReceiver compares it with currentFileName when results arrive.
                    downloadIntent.putExtra("com.prilato.OneDirection.popularsong.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    downloadIntent.putExtra("com.prilato.OneDirection.popularsong.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoPlayIntent != null)
                        downloadIntent.putExtra("com.prilato.OneDirection.popularsong.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    downloadIntent.putExtra("com.prilato.OneDirection.popularsong.extra.OVERWRITE", overwrite);
                    // HTML is refused even though the Accept header already asks for audio.
                    ArrayList<String> badMimeTypes = new ArrayList<>();
                    badMimeTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.prilato.OneDirection.popularsong.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
                    // The text is reset to empty because the shared builder may still hold a file
                    // name from an earlier progress update.
                    Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();

                    // Only a download that is started adds one to activeDownloads, which its
                    // result takes off again.
                    startDownloadForeground(notification);
                    startService(downloadIntent);
                    // The DOWNLOADING broadcast adds the same key again later, which the set
                    // ignores.
                    addPendingDownload(uriString);
                    return true;
                }
            }
        }

        return false;
    }

    public final boolean downloadFile(String uriString)
    {
        return download(uriString, false, false, null);
    }

    public final void cancelDownload(String uriString)
    {
        if (currentCache != null)
        {
            if (uriString != null && uriString.length() > 0)
            {
                CacheItem.CacheState status = currentCache.getItemStatus(uriString);
                // Only queued or running items are cancelled. The CANCELLED result then comes back
                // through FileDownloaderReceiver, which takes the download off the counter.
                if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING)
                {
                    Intent cancelIntent = new Intent("com.prilato.OneDirection.popularsong.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    cancelIntent.putExtra("com.prilato.OneDirection.popularsong.extra.FROM_URI", uriString);
                    cancelIntent.putExtra("com.prilato.OneDirection.popularsong.extra.TIMESTAMP", System.currentTimeMillis());
                    cancelIntent.putExtra("com.prilato.OneDirection.popularsong.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    startService(cancelIntent);
                }
            }
        }
    }

    public final boolean deleteItem(String key)
    {
        if (currentCache != null)
        {
            if (key != null && key.length() > 0)
            {
                // Deletion is attempted only with internet access. Without it, or for an uncached
                // key, the call returns false and nothing changes.
                if (NetworkState.hasInternetAccess())
                {
                    if (currentCache.isCached(key))
                    {
                        final String path = currentCache.getItemPath(key);
                        if (path != null && path.length() > 0)
                        {
                            File deleteFile = new File(path);
                            // An existing file is deleted on a FileDeleteTask and the result is
                            // handled in the callback. A missing file resets the item at once with
                            // no DELETED broadcast.
                            if (deleteFile.exists())
                                (new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
                                {
                                    public void onFileDeleted(boolean success)
                                    {
                                        if (success)
                                        {
                                            // Uses currentCache when the task finishes, which may
                                            // no longer be the map that held the key when the
                                            // delete started.
                                            currentCache.setItemDownloaded(key, false);
                                            currentCache.setItemStatus(key, CacheItem.CacheState.READY);

                                            // notify other activities that cache entry has been deleted

                                            broadcastDeleted(key, path);
                                        }
                                        else
                                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                })).execute(path);
                            else
                            {
                                currentCache.setItemDownloaded(key, false);
                                currentCache.setItemStatus(key, CacheItem.CacheState.READY);
                            }
                        }
                        // true means the key was cached and a reset was started or done. It says
                        // nothing about whether the file delete succeeded.
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // get cache status object, given a URI string
    // (is string instead of URI because map uses strings)

    public final CacheItem getItem(String key)
    {
        // With no current map, a default item is returned rather than null.
        if (currentCache != null)
            return currentCache.getItem(key);
        else
            return CacheItem.GetDefault();
    }

    // check if provided URI string has cache status object

    public final boolean containsItem(String key)
    {
        if (currentCache != null)
            return currentCache.containsItem(key);
        else
            return false;
    }

    public final boolean isCached(String key)
    {
        if (currentCache != null)
            return currentCache.isCached(key);
        else
            return false;
    }

    public final String getItemPath(String key)
    {
        if (currentCache != null)
            return currentCache.getItemPath(key);
        else
            return "";
    }

    public final String getTempPath(String key)
    {
        if (currentCache != null)
            return currentCache.getItemTempPath(key);
        else
            return "";
    }

    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new ServiceBinder holding this service.
        return new ServiceBinder<>(this);
    }

    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the platform call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }

    public void onCreate()
    {
        super.onCreate();

        // Comes first because every receiver registration and broadcast below goes through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // NetworkState and the cache maps read the device and the files folder through these
        NetworkState.context = getApplicationContext();
        // Static, so every AudioCacheMap sees the same audio_cache folder under the app's files
        // directory.
        AudioCacheMap.folder = new File(getFilesDir(), "audio_cache").getAbsolutePath();

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Channels exist only from API 26. The id "audio_cache" must match the one
        // getNotificationBuilder uses. The channel is low importance, hidden on the lock screen,
        // and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel broadcastChannel =
                    new NotificationChannel("audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            broadcastChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            broadcastChannel.setShowBadge(false);
            broadcastChannel.enableLights(false);
            broadcastChannel.enableVibration(false);
            notificationManager.createNotificationChannel(broadcastChannel);
        }

        // use provided cache objects if non-null. Otherwise create defaults

        if (currentCache == null || currentCache == AudioCacheMap.nullCacheMap)
            currentCache = new AudioCacheMap(getDefaultCacheSize(), removalListener);

        // The map set in the field initializer has no status listener until this line.
        currentCache.statusListener = cacheStatusListener;

        // Each receiver is registered at most once per instance; onDestroy unregisters it and
        // nulls the field.
        if (fileDownloaderReceiver == null)
        {
            IntentFilter dlIntentFilter = new IntentFilter();
            dlIntentFilter.addAction("com.prilato.OneDirection.popularsong.FileDownloader.broadcast.DOWNLOADED");
            dlIntentFilter.addAction("com.prilato.OneDirection.popularsong.FileDownloader.broadcast.DOWNLOADING");
            dlIntentFilter.addAction("com.prilato.OneDirection.popularsong.FileDownloader.broadcast.PROGRESS");
            dlIntentFilter.addAction("com.prilato.OneDirection.popularsong.FileDownloader.broadcast.CANCELLED");
            dlIntentFilter.addAction("com.prilato.OneDirection.popularsong.FileDownloader.broadcast.ERROR");
            dlIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, dlIntentFilter);
        }

        if (saverReceiver == null)
        {
            IntentFilter saverIntentFilter = new IntentFilter();
            saverIntentFilter.addAction("com.prilato.OneDirection.popularsong.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.prilato.OneDirection.popularsong.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.prilato.OneDirection.popularsong.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
                // loadingFileName and savingFileName start null. Setting them to "" here keeps the
                // equals checks in startLoader and startSaver well defined.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter loaderIntentFilter = new IntentFilter();
            loaderIntentFilter.addAction("com.prilato.OneDirection.popularsong.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.prilato.OneDirection.popularsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.prilato.OneDirection.popularsong.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.prilato.OneDirection.popularsong.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter updaterIntentFilter = new IntentFilter();
            updaterIntentFilter.addAction("com.prilato.OneDirection.popularsong.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.prilato.OneDirection.popularsong.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.prilato.OneDirection.popularsong.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
        }
    }

    private NotificationCompat.Builder getNotificationBuilder()
    {
        // Built on first use with the channel id created in onCreate. It is ongoing, alerts only
        // once and shows no time.
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        return notificationBuilder;
    }

    public void onDestroy()
    {
        // Receivers are unregistered first, so results that arrive afterwards, including the
        // saver's answer to the save below, are not seen.
        if (fileDownloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // if there are any unsaved changes, as far as save service is concerned, save cache to disk

        saveCacheIfChanged();

        // The save is started before the listeners are removed. Removing them keeps the map, which
        // may still be in the static registry, from calling back into this destroyed service.
        if (currentCache != null)
        {
            currentCache.statusListener = null;
            currentCache.entryRemovedListener = null;
        }
        // From here the delegate methods do nothing, and download and deleteItem return false.
        currentCache = null;

        super.onDestroy();
    }

    public void onLowMemory()
    {
        super.onLowMemory();
    }

    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The intent and its action must be non-null. START_NOT_STICKY keeps the platform from
        // restarting the service with a null intent.
        String action = intent.getAction();

        if (action.equals("com.prilato.OneDirection.popularsong.AudioCache.action.START"))
        {
            // No implementation. This is just here as a placeholder for starting the service
        }
        else if (action.equals("com.prilato.OneDirection.popularsong.AudioCache.action.SAVE_CACHE"))
        {
            // starts the Saver service to perform save operation on current cache file
            // or the name of a file that was provided, if any

            String filename = intent.getStringExtra("com.prilato.OneDirection.popularsong.extra.FILENAME");
            // With no name given, the current file is used. With ONLY_IF_CHANGED set, the save
            // happens only when lastChangeTime is newer than lastSaveTime; for example 1500
            // against 1200 saves, and 1200 against 1500 does not.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;     // indicates that we want to update the
                                                // current file with the outstanding cache data
            boolean onlyIfChanged = intent.getBooleanExtra("com.prilato.OneDirection.popularsong.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges())
                saveCache(filename);
        }
        else if (action.equals("com.prilato.OneDirection.popularsong.AudioCache.action.LOAD_CACHE"))
        {
            // start the Loader service for the named file, or for the current file if no name was provided

            String filename = intent.getStringExtra("com.prilato.OneDirection.popularsong.extra.FILENAME");
            // startLoader ignores a name still empty here, and a name that is already loading.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;     // indicates that we want to update the
                                                // current cache from a file with matching filename

            startLoader(filename);
        }
        else if (action.equals("com.prilato.OneDirection.popularsong.AudioCache.action.SET_ITEM"))
        {
            // nothing is done for this action

        } else if (action.equals("com.prilato.OneDirection.popularsong.AudioCache.action.DOWNLOAD"))
        {
            // start downloading the named item

            String key = intent.getStringExtra("com.prilato.OneDirection.popularsong.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.prilato.OneDirection.popularsong.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.prilato.OneDirection.popularsong.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.prilato.OneDirection.popularsong.extra.AUTOPLAY_INTENT");

            // The boolean result is dropped. Progress and results reach listeners as broadcasts.
            download(key, overwrite, autoPlay, autoPlayIntent);
        }
        else if (action.equals("com.prilato.OneDirection.popularsong.AudioCache.action.DELETE"))
        {
            String key = intent.getStringExtra("com.prilato.OneDirection.popularsong.extra.FROM_URI");

            deleteItem(key);        // we don't need to post success or failure here, because
                                    // the deleteItem method will respond by broadcasting a
                                    // notification of success or failure
        }

        // The platform will not recreate the service after killing it unless new start intents are
        // pending.
        return START_NOT_STICKY;
    }

    // check if there are any unsaved changes in current cache

    private boolean hasUnsavedChanges()
    {
        // Both start at 0, so a new instance has no unsaved changes until a status change stamps
        // lastChangeTime.
        return lastChangeTime > lastSaveTime;
    }

    // broadcast that file download has started

    void broadcastDownloading(String fromURI, String toPath)
    {
        // All broadcasts from here down carry CATEGORY_DEFAULT and go out only through the local
        // broadcast manager, inside the app's process.
        Intent dlIntent = new Intent();
        dlIntent.setAction("com.prilato.OneDirection.popularsong.AudioCache.broadcast.DOWNLOADING");
        dlIntent.addCategory(Intent.CATEGORY_DEFAULT);
        dlIntent.putExtra("com.prilato.OneDirection.popularsong.extra.FROM_URI", fromURI);
        dlIntent.putExtra("com.prilato.OneDirection.popularsong.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(dlIntent);
    }

    // broadcast that file download is complete

    final void broadcastDownloaded(String fromURI, String toPath)
    {
        Intent dlIntent = new Intent();
        dlIntent.setAction("com.prilato.OneDirection.popularsong.AudioCache.broadcast.DOWNLOADED");
        dlIntent.addCategory(Intent.CATEGORY_DEFAULT);
        dlIntent.putExtra("com.prilato.OneDirection.popularsong.extra.FROM_URI", fromURI);
        dlIntent.putExtra("com.prilato.OneDirection.popularsong.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(dlIntent);
    }

    // broadcast that file load is complete

    final void broadcastLoaded(String filename)
    {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.prilato.OneDirection.popularsong.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.prilato.OneDirection.popularsong.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(loadedIntent);
    }

    // broadcast that a file load or save has been cancelled

    final void broadcastCancelled(String filename)
    {
        Intent cancelIntent = new Intent();
        cancelIntent.setAction("com.prilato.OneDirection.popularsong.AudioCache.broadcast.CANCELLED");
        cancelIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelIntent.putExtra("com.prilato.OneDirection.popularsong.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(cancelIntent);
    }

    // broadcast that specified file was deleted

    final void broadcastDeleted(String fromURI, String toPath)
    {
        Intent dlIntent = new Intent();
        dlIntent.setAction("com.prilato.OneDirection.popularsong.AudioCache.broadcast.DELETED");
        dlIntent.addCategory(Intent.CATEGORY_DEFAULT);
        dlIntent.putExtra("com.prilato.OneDirection.popularsong.extra.FROM_URI", fromURI);
        dlIntent.putExtra("com.prilato.OneDirection.popularsong.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(dlIntent);
    }

    void broadcastStatusChange(String fromURI, CacheItem.CacheState state)
    {
        Intent dlIntent = new Intent();
        dlIntent.setAction("com.prilato.OneDirection.popularsong.AudioCache.broadcast.STATUS_CHANGE");
        dlIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state is sent as its enum name, and the URI goes in the FILE extra rather than
        // FROM_URI.
        dlIntent.putExtra("com.prilato.OneDirection.popularsong.extra.STATUS", state.name());
        dlIntent.putExtra("com.prilato.OneDirection.popularsong.extra.FILE", fromURI);
        localBroadcastManager.sendBroadcast(dlIntent);
    }

    private void broadcastAlreadyInCache(String fromURI, String toPath)
    {
        Intent dlIntent = new Intent();
        dlIntent.setAction("com.prilato.OneDirection.popularsong.AudioCache.broadcast.ALREADY_IN_CACHE");
        dlIntent.addCategory(Intent.CATEGORY_DEFAULT);
        dlIntent.putExtra("com.prilato.OneDirection.popularsong.extra.FROM_URI", fromURI);
        dlIntent.putExtra("com.prilato.OneDirection.popularsong.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(dlIntent);
    }

    // broadcast that an error occurred

    final void broadcastError()
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.prilato.OneDirection.popularsong.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILE is sent empty, unlike broadcastErrorMessage, which puts the key in FILE and adds
        // ERROR_MESSAGE.
        errorIntent.putExtra("com.prilato.OneDirection.popularsong.extra.FILE", "");
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    final void broadcastErrorMessage(String key, String errorMessage)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.prilato.OneDirection.popularsong.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.prilato.OneDirection.popularsong.extra.ERROR_MESSAGE", errorMessage);
        errorIntent.putExtra("com.prilato.OneDirection.popularsong.extra.FILE", key);
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * otherFilename must be non-null. Names marked not found and the current file are skipped. The
     * loader is started here directly, not through startLoader, so loadingFileName stays unchanged
     * and this load neither blocks a normal load nor is blocked by one. The result comes back in
     * the merge branch of AudioCacheLoaderReceiver.
     */
    public final void mergeAndDelete(String otherFilename)
    {
        if (otherFilename.length() > 0 && !isMarkedNotFound(this, otherFilename) && !otherFilename.equals(currentFileName)) // don't do anything if file is already marked as not-found, or if it is current file
        {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.prilato.OneDirection.popularsong.extra.FILENAME", otherFilename);
            loadIntent.putExtra("com.prilato.OneDirection.popularsong.extra.MERGE_AND_DELETE", true);
            startService(loadIntent);
        }
    }


}
