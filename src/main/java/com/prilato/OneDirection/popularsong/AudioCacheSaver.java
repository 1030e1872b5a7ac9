/*
 * Runs once per intent on IntentService's worker thread, as a foreground service. onStartCommand
 * puts up the ongoing notification before passing the intent to the queue. onHandleIntent then
 * writes the map that AudioCacheService holds under FILENAME. write and createNotification are
 * shared: AudioCacheLoader.read reads what write produces, and AudioCacheUpdater uses both.
 */
package com.prilato.OneDirection.popularsong;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the cache map registered under FILENAME to the app's file of that name, and answers with
 * the SAVED, CANCELLED or ERROR broadcast, carrying FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
    /**
     * Written by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * The file holds the items as one serialized map from URI to {@link CacheItem}.
     */
    static void write(Context context, String filename, AudioCacheMap cache) throws IOException
    {
        // MODE_PRIVATE replaces any earlier file of that name.
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))
        {
            // snapshot gives a copy ordered from least to most recently used.
            // AudioCacheLoader.read puts the items back in that order.
            out.writeObject(cache.snapshot());
        }
    }

    // the notification of the foreground that startForegroundService asks for, on AudioCacheService's channel

    static Notification createNotification(Context context)
    {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // startForeground runs before super queues the intent, so the notification is already
        // showing while the intent waits.
        startForeground(R.id.audio_cache_saver_notification, createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // A save still running when the service is stopped ends as cancelled, if it has not written yet.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.prilato.OneDirection.popularsong.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
        // ERROR stays both when no map is registered under the name and when write throws.
        String result = "ERROR";
        if (cache != null)
        {
            // A stop that comes after this check no longer prevents the write.
            if (cancelled)
                result = "CANCELLED";
            else
                try
                {
                    write(this, filename, cache);
                    result = "SAVED";
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
        }

        Intent resultIntent = new Intent();
        resultIntent.setAction(AudioCacheSaver.class.getName() + ".broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME goes back, whereas the loader and the updater copy every extra of the
        // request.
        resultIntent.putExtra("com.prilato.OneDirection.popularsong.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
