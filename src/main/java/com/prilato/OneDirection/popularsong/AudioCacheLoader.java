/*
 * Each intent runs on IntentService's single worker thread. onHandleIntent reads the file through
 * read, then checks the cancelled flag that onDestroy may have set meanwhile, and only then
 * registers the map with AudioCacheService. read changes nothing outside the map it builds, so
 * AudioCacheUpdater also calls it directly when no map is registered for a file.
 */
package com.prilato.OneDirection.popularsong;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Map;

/**
 * Reads the app's file named FILENAME into a new cache map and registers it under that name, and
 * answers with the LOADED, FILE_NOT_FOUND, CANCELLED or ERROR broadcast, carrying FILENAME and
 * MERGE_AND_DELETE as they came.
 */
public class AudioCacheLoader extends IntentService
{
    /**
     * onDestroy writes this flag on the main thread and the worker thread reads it, hence
     * volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    // reads a file that AudioCacheSaver.write wrote

    @SuppressWarnings("unchecked")
    static AudioCacheMap read(Context context, String filename) throws IOException, ClassNotFoundException
    {
        // The map starts at the default capacity, not the size it was saved with. If the file
        // holds more items than that, the puts below evict the oldest ones, and entryRemoved
        // deletes their files.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename)))
        {
            Map<String, CacheItem> items = (Map<String, CacheItem>) in.readObject();
            // LruCache.snapshot, which wrote the map, orders entries from least to most recently
            // used, so putting them back in file order restores the same recency order.
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
                cache.put(entry.getKey(), entry.getValue());
        }
        return cache;
    }

    @Override
    public void onDestroy()
    {
        // A load still running when the service is stopped ends as cancelled and registers nothing.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.prilato.OneDirection.popularsong.extra.FILENAME");
        String result;
        try
        {
            AudioCacheMap cache = read(this, filename);
            // The check comes after the read, so a service stopped during a slow read registers
            // nothing.
            if (cancelled)
                result = "CANCELLED";
            else
            {
                AudioCacheService.registerCacheMap(filename, cache);
                result = "LOADED";
            }
        }
        catch (FileNotFoundException e)
        {
            // A missing file gets a result of its own and is not logged, unlike other read
            // failures.
            result = "FILE_NOT_FOUND";
        }
        catch (IOException | ClassNotFoundException e)
        {
            e.printStackTrace();
            result = "ERROR";
        }

        Intent resultIntent = new Intent();
        // The action is the class name, then ".broadcast.", then the result word, so
        // AudioCacheLoader.broadcast.LOADED for a good read.
        resultIntent.setAction(AudioCacheLoader.class.getName() + ".broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
