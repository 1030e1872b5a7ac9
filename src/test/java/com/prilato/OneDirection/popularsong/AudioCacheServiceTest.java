/*
 * Robolectric tests of AudioCacheService, run against a local HTTP server. Each test starts and
 * binds the service, points it at a cache file, and then checks the broadcasts sent, the items'
 * states, the files on disk and which IntentServices were started. /song.mp3 serves a short song.
 * /slow.mp3 sends half its body and then stalls until releaseSlow is counted down, which lets a
 * download be cancelled mid-transfer. StartedServices runs the queued IntentServices, and
 * actions() and last() read the recorded broadcasts after idling the main looper.
 */
package com.prilato.OneDirection.popularsong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * These prefixes rebuild the service's extra, command and broadcast names, as in EXTRA +
     * "FROM_URI".
     */
    private static final String EXTRA = "com.prilato.OneDirection.popularsong.extra.";
    private static final String ACTION = "com.prilato.OneDirection.popularsong.AudioCache.action.";
    private static final String CACHE = "com.prilato.OneDirection.popularsong.AudioCache.broadcast.";
    private static final String DOWNLOADER = FileDownloader.class.getName() + ".broadcast.";
    private static final String CACHE_FILE = "audio_cache.dat";
    /**
     * Serves as the second cache file that mergeAndDelete joins into the current one.
     */
    private static final String OLD_FILE = "Audio592149_cache.dat";

    private final Application app = RuntimeEnvironment.getApplication();
    private final byte[] song = "ID3 a short song".getBytes();
    /**
     * Lets the cancel test wait until the slow body has started arriving.
     */
    private final CountDownLatch firstChunkSent = new CountDownLatch(1);
    /**
     * Holds back the second half of the slow response; tearDown counts it down so a stalled server
     * thread can finish.
     */
    private final CountDownLatch releaseSlow = new CountDownLatch(1);
    private final List<Intent> broadcasts = new ArrayList<>();
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private BroadcastReceiver recorder;
    /**
     * Holds the download notification as it stood at the latest PROGRESS broadcast.
     */
    private Notification progressNotification;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which base then reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The length is sent explicitly, so the downloader sees a content length of
            // song.length.
            exchange.sendResponseHeaders(200, song.length);
            exchange.getResponseBody().write(song);
            exchange.close();
        });
        server.createContext("/slow.mp3", exchange -> {
            // Announces twice the song's length but sends one copy until released, which keeps the
            // transfer open.
            exchange.sendResponseHeaders(200, 2 * song.length);
            OutputStream body = exchange.getResponseBody();
            try {
                body.write(song);
                body.flush();
                firstChunkSent.countDown();
                // The wait is bounded at 10 seconds, so an unreleased handler still ends.
                releaseSlow.await(10, TimeUnit.SECONDS);
                body.write(song);
            } catch (Exception ignored) {
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // the registry is static and outlives a test, as it outlives a service
        for (String name : new String[]{CACHE_FILE, OLD_FILE, "other.dat"})
            AudioCacheService.registerCacheMap(name, null);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager is a process-wide singleton: take this test's receivers off it
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // controller is always set, because every test begins with startAndBind.
        controller.destroy();
        // Releases any stalled slow response before the server stops.
        releaseSlow.countDown();
        server.stop(0);
    }

    // starts and binds the service as the screens do, and sets the shared cache file
    private AudioCacheService startAndBind() throws Exception {
        Intent start = new Intent(ACTION + "START", null, app, AudioCacheService.class);
        // The START intent goes in with start id 1; later commands in the tests use 2 and 3.
        controller = Robolectric.buildService(AudioCacheService.class, start).create().startCommand(0, 1);
        // Robolectric does no real binding, so the service's own binder is registered and
        // bindService hands it back.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), controller.get().onBind(start));
        AudioCacheService[] bound = new AudioCacheService[1];
        app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder exposes the service through serviceRef, which gives the tests the
                // same instance the controller created.
                bound[0] = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // onServiceConnected runs only when the main looper idles; until then bound[0] is null.
        shadowOf(Looper.getMainLooper()).idle();
        // Recording starts after binding, so broadcasts from setCurrentFile onward are captured.
        record();
        bound[0].setCurrentFile(CACHE_FILE);
        // setCurrentFile can queue a loader; running it here gives each test a service whose file
        // is already loaded, or has failed to load.
        StartedServices.runAll();
        return bound[0];
    }

    // records the service's broadcasts, after the service's own receivers have seen them
    private void record() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(app);
        // A second startAndBind replaces the old receiver instead of recording every broadcast
        // twice.
        if (recorder != null)
            manager.unregisterReceiver(recorder);
        IntentFilter filter = new IntentFilter();
        // An IntentFilter matches only intents whose categories it all lists, so this lets
        // broadcasts carrying CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "CANCELLED", "ERROR"})
            filter.addAction(CACHE + name);
        filter.addAction(DOWNLOADER + "PROGRESS");
        filter.addAction(DOWNLOADER + "CANCELLED");
        recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                // The notification is captured at each PROGRESS broadcast, so its final progress
                // value can be checked after the download.
                if (intent.getAction().equals(DOWNLOADER + "PROGRESS"))
                    progressNotification = shadowOf(app.getSystemService(NotificationManager.class))
                            .getNotification(R.id.audio_download_notification);
            }
        };
        manager.registerReceiver(recorder, filter);
    }

    /**
     * Lists the cache broadcast names in order with the prefix removed, such as DOWNLOADING,
     * DOWNLOADED, SAVED; downloader broadcasts are left out.
     */
    private List<String> actions() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts)
            if (intent.getAction().startsWith(CACHE))
                names.add(intent.getAction().substring(CACHE.length()));
        return names;
    }

    /**
     * Returns the latest broadcast of that action, or null when there is none.
     */
    private Intent last(String action) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent found = null;
        for (Intent intent : broadcasts)
            if (intent.getAction().equals(CACHE + action))
                found = intent;
        return found;
    }

    private Intent command(String action, String uri) {
        // Every command names its item through the FROM_URI extra.
        return new Intent(ACTION + action, null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri);
    }

    @Test
    public void downloadEndsDownloadedSavesTheCacheASecondRequestIsAlreadyInCacheAndAnOverwriteFetchesItAgain() throws Exception {
        service = startAndBind();
        broadcasts.clear();
        String uri = base + "/song.mp3";
        // A DOWNLOAD command puts the service in the foreground at once, under the download
        // notification.
        controller.withIntent(command("DOWNLOAD", uri)).startCommand(0, 2);
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        // runAll returns the IntentServices in the order they ran: the downloader first, then the
        // saver it led to.
        List<IntentService> ran = StartedServices.runAll();

        assertEquals(Arrays.asList(FileDownloader.class, AudioCacheSaver.class), Arrays.asList(ran.get(0).getClass(), ran.get(1).getClass()));
        assertEquals(R.id.audio_cache_saver_notification, shadowOf(ran.get(1)).getLastForegroundNotificationId());
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "SAVED"), actions());
        assertEquals(service.getItemPath(uri), last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);
        assertTrue(service.isCached(uri));
        assertArrayEquals(song, Files.readAllBytes(new File(service.getItemPath(uri)).toPath()));
        // The progress shown ends at the full byte count, 16 for this song.
        assertEquals(song.length, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(AudioCacheLoader.read(app, CACHE_FILE).isCached(uri));

        // A second request for a cached item starts nothing; ALREADY_IN_CACHE becomes the fourth
        // broadcast, after the first download's three.
        assertTrue(service.downloadFile(uri));
        assertEquals("ALREADY_IN_CACHE", actions().get(3));
        // The item returns to READY rather than staying DOWNLOADED.
        assertEquals(CacheItem.CacheState.READY, service.getItem(uri).state);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        File file = new File(service.getItemPath(uri));
        // Changing the file's content makes the overwrite visible, because only a fresh fetch
        // brings the song bytes back.
        Files.write(file.toPath(), "stale".getBytes());
        controller.withIntent(command("DOWNLOAD", uri).putExtra(EXTRA + "OVERWRITE", true)).startCommand(0, 3);
        StartedServices.runAll();
        assertArrayEquals(song, Files.readAllBytes(file.toPath()));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelledDownloadEndsCancelledAndAFailedOneEndsErrorWithItsMessage() throws Exception {
        service = startAndBind();
        String slow = base + "/slow.mp3";
        assertTrue(service.downloadFile(slow));
        // The downloader is started but not run to its end, so the cancel can arrive while it is
        // still reading.
        ServiceController<IntentService> downloader = StartedServices.start(shadowOf(app).getNextStartedService());
        // Waiting for the first chunk ensures the cancel lands mid-body rather than before the
        // request.
        assertTrue(firstChunkSent.await(10, TimeUnit.SECONDS));
        service.cancelDownload(slow);
        // The cancel is a command for the running downloader, delivered to it directly with start
        // id 2.
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Releasing the server lets the read loop move on and notice the stop.
        releaseSlow.countDown();
        // The wait ends only after the downloader has broadcast CANCELLED twice.
        StartedServices.idleMainUntil(() -> broadcasts.stream().filter(i -> i.getAction().equals(DOWNLOADER + "CANCELLED")).count() == 2);

        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(slow).state);
        // A cancelled item neither counts as cached nor leaves a file behind.
        assertFalse(service.isCached(slow) || new File(service.getItemPath(slow)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
        StartedServices.runAll();

        // The server has no context for this path, so it answers 404, and the ERROR extra carries
        // that status.
        String missing = base + "/missing.mp3";
        broadcasts.clear();
        assertTrue(service.downloadFile(missing));
        StartedServices.runAll();
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(missing).state);
        assertTrue(last("ERROR").getStringExtra(EXTRA + "FILE").contains("404"));
        assertFalse(actions().contains("DOWNLOADED"));
    }

    @Test
    public void deleteRemovesTheFileAndAMissingFileOnlyResetsTheItem() throws Exception {
        service = startAndBind();
        String uri = base + "/song.mp3";
        service.downloadFile(uri);
        StartedServices.runAll();
        File file = new File(service.getItemPath(uri));
        assertTrue(file.exists());

        // Deletion finishes asynchronously, so the test idles until the DELETED broadcast appears.
        controller.withIntent(command("DELETE", uri)).startCommand(0, 3);
        StartedServices.idleMainUntil(() -> last("DELETED") != null);
        assertFalse(file.exists());
        assertEquals(CacheItem.CacheState.READY, service.getItem(uri).state);
        assertFalse(service.isCached(uri));
        assertEquals(file.getAbsolutePath(), last("DELETED").getStringExtra(EXTRA + "TO_PATH"));

        String gone = base + "/gone.mp3";
        // This item is marked downloaded with no file on disk. Deleting it still returns true and
        // resets it, but broadcasts nothing.
        service.setItemDownloaded(gone, true);
        broadcasts.clear();
        assertTrue(service.deleteItem(gone));
        assertEquals(CacheItem.CacheState.READY, service.getItem(gone).state);
        assertFalse(service.isCached(gone));
        assertFalse(actions().contains("DELETED"));
    }

    @Test
    public void eachCacheFileKeepsItsItemsAndANewServiceLoadsTheSavedOne() throws Exception {
        service = startAndBind();
        String a = base + "/a.mp3", b = base + "/b.mp3";
        service.setItemDownloaded(a, true);
        service.setItemStatus(a, CacheItem.CacheState.DOWNLOADED);
        // SAVE_CACHE writes the current map, and the SAVED broadcast names the file written.
        controller.withIntent(new Intent(ACTION + "SAVE_CACHE", null, app, AudioCacheService.class)).startCommand(0, 2);
        StartedServices.runAll();
        assertEquals(CACHE_FILE, last("SAVED").getStringExtra(EXTRA + "FILENAME"));

        // Switching files swaps the service's items, so a belongs only to CACHE_FILE.
        service.setCurrentFile("other.dat");
        StartedServices.runAll();
        assertFalse(service.containsItem(a));
        service.setItemStatus(b, CacheItem.CacheState.QUEUED);
        // Switching back saves other.dat with b in it and restores CACHE_FILE's items.
        service.setCurrentFile(CACHE_FILE);
        StartedServices.runAll();
        assertTrue(service.isCached(a) && !service.containsItem(b));
        assertTrue(AudioCacheLoader.read(app, "other.dat").containsItem(b));

        // Destroying the service and clearing its registry entry makes the next start read
        // CACHE_FILE from disk.
        controller.destroy();
        StartedServices.runAll();
        AudioCacheService.registerCacheMap(CACHE_FILE, null); // as in a new process
        broadcasts.clear();
        service = startAndBind();
        assertEquals(CACHE_FILE, last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached(a));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(a).state);

        broadcasts.clear();
        // An explicit LOAD_CACHE runs AudioCacheLoader again and broadcasts LOADED alone.
        controller.withIntent(new Intent(ACTION + "LOAD_CACHE", null, app, AudioCacheService.class)).startCommand(0, 2);
        assertEquals(AudioCacheLoader.class, StartedServices.runAll().get(0).getClass());
        assertEquals(Arrays.asList("LOADED"), actions());
    }

    @Test
    public void aCorruptCacheFileLoadsAsAnError() throws Exception {
        // Junk written under the cache file's name before the service starts makes its first load
        // fail.
        try (FileOutputStream out = app.openFileOutput(CACHE_FILE, Context.MODE_PRIVATE)) {
            out.write("not a cache".getBytes());
        }
        service = startAndBind();
        assertEquals(Arrays.asList("ERROR"), actions());
        assertFalse(service.containsItem(base + "/a.mp3"));
    }

    @Test
    public void mergeAndDeleteJoinsTheOtherFileOnce() throws Exception {
        service = startAndBind();
        String a = base + "/a.mp3", b = base + "/b.mp3";
        // Making OLD_FILE current and then leaving it writes a to disk under that name, which
        // gives the merge something to read.
        service.setCurrentFile(OLD_FILE);
        StartedServices.runAll();
        service.setItemDownloaded(a, true);
        service.setCurrentFile(CACHE_FILE);
        StartedServices.runAll();
        service.setItemStatus(b, CacheItem.CacheState.QUEUED);
        File old = app.getFileStreamPath(OLD_FILE);
        assertTrue(old.exists());

        broadcasts.clear();
        // The merge loads OLD_FILE into the current items, deletes the file and removes its
        // registry entry.
        service.mergeAndDelete(OLD_FILE);
        StartedServices.runAll();
        StartedServices.idleMainUntil(() -> !old.exists());
        assertTrue(service.isCached(a) && service.containsItem(b));
        assertEquals(OLD_FILE, last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertNull(AudioCacheService.getCacheMap(OLD_FILE));
        // Merging the same file a second time starts nothing.
        service.mergeAndDelete(OLD_FILE);
        assertNull(shadowOf(app).getNextStartedService());

        service.mergeAndDelete("Audio592151_cache.dat"); // never written: marked not found
        StartedServices.runAll();
        // A name already marked not found is not tried again.
        service.mergeAndDelete("Audio592151_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aDownloadForAFileNoLongerCurrentIsRecordedThroughTheUpdater() throws Exception {
        service = startAndBind();
        String uri = base + "/song.mp3";
        service.downloadFile(uri);
        // The download intent is taken before it runs, so it can run after the current file has
        // changed.
        Intent download = shadowOf(app).getNextStartedService();
        service.setCurrentFile("other.dat");
        StartedServices.runAll();
        broadcasts.clear();
        // Its result goes through AudioCacheUpdater, which records the item in CACHE_FILE on disk
        // while the current items stay without it.
        StartedServices.finish(StartedServices.start(download));
        List<IntentService> ran = StartedServices.runAll();

        assertEquals(AudioCacheUpdater.class, ran.get(0).getClass());
        assertEquals(R.id.audio_cache_updater_notification, shadowOf(ran.get(0)).getLastForegroundNotificationId());
        AudioCacheMap saved = AudioCacheLoader.read(app, CACHE_FILE);
        assertTrue(saved.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getItemStatus(uri));
        assertFalse(service.containsItem(uri));
        assertEquals(service.getItemPath(uri), last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aFullCacheDropsItsLeastRecentlyUsedItemAndItsFile() throws Exception {
        service = startAndBind();
        String first = base + "/first.mp3";
        service.setItemDownloaded(first, true);
        File file = new File(service.getItemPath(first));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), song);
        // Adding getDefaultCacheSize more items overflows the cache, which evicts first, the least
        // recently used item, together with its file.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++)
            service.setItemStatus(base + "/" + i + ".mp3", CacheItem.CacheState.QUEUED);

        assertFalse(service.containsItem(first) || file.exists());
        assertEquals(first, last("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getAbsolutePath(), last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void withoutANetworkNothingIsDownloadedOrDeleted() throws Exception {
        service = startAndBind();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // A connected Wi-Fi network makes NetworkState report Wi-Fi and not cellular.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(NetworkState.isWifi() && !NetworkState.isCellular());

        // With no active network, downloadFile and deleteItem both return false and change
        // nothing.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(service.downloadFile(base + "/song.mp3"));
        assertNull(shadowOf(app).getNextStartedService());
        service.setItemDownloaded(base + "/a.mp3", true);
        assertFalse(service.deleteItem(base + "/a.mp3"));
        assertTrue(service.isCached(base + "/a.mp3"));
    }
}
