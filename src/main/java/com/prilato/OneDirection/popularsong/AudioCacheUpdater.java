/*
 * Each intent runs alone on the worker thread, in the foreground under the saver's notification.
 * The map to change is the one AudioCacheService has registered under the file name, otherwise one
 * read from the file, otherwise a new empty one. The key is marked and the whole map is written
 * back with AudioCacheSaver.write, so a registered map also changes in memory.
 */
package com.prilato.OneDirection.popularsong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded in the cache file AUDIO_CACHE_FILENAME (its registered
 * map when there is one, else the file itself) and saves that file. Answers with the SAVED,
 * CANCELLED or ERROR broadcast, carrying the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService
{
    /**
     * Written on the main thread by onDestroy and read by the worker, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // A request that has not yet passed the cancelled check then ends as CANCELLED.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Any action other than SET_DOWNLOADED, as well as any read or write failure, answers
        // ERROR.
        String result = "ERROR";
        if ("com.prilato.OneDirection.popularsong.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
        {
            String filename = intent.getStringExtra("com.prilato.OneDirection.popularsong.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.prilato.OneDirection.popularsong.extra.KEY");
            try
            {
                // A map still registered holds the newest items of that file; a file never
                // saved starts empty.
                AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
                if (cache == null)
                    try
                    {
                        cache = AudioCacheLoader.read(this, filename);
                    }
                    catch (FileNotFoundException e)
                    {
                        cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    }
                if (cancelled)
                    result = "CANCELLED";
                else
                {
                    // If the map lacks the key, this creates its record, which on a full map
                    // evicts an older item and deletes that item's file.
                    cache.setItemDownloaded(key, true);
                    // setItemStatus also calls the map's statusListener if one is set, here on the
                    // worker thread.
                    cache.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
                    AudioCacheSaver.write(this, filename, cache);
                    result = "SAVED";
                }
            }
            catch (IOException | ClassNotFoundException e)
            {
                e.printStackTrace();
            }
        }

        Intent resultIntent = new Intent();
        resultIntent.setAction(AudioCacheUpdater.class.getName() + ".broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Returning the request's extras lets the receiver tell which key and autoplay request the
        // answer belongs to.
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
