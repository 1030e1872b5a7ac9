package com.prilato.OneDirection.popularsong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String EXTRA = "com.prilato.OneDirection.popularsong.extra.";
    private static final String BROADCAST = FileDownloader.class.getName() + ".broadcast.";

    private HttpServer server;
    private String base;
    private volatile String acceptHeader;
    private final CountDownLatch firstChunkSent = new CountDownLatch(1);
    private final CountDownLatch cancelDone = new CountDownLatch(1);
    private final byte[] song = new byte[3 * 1024 * 1024];
    private final List<Intent> broadcasts = new ArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Arrays.fill(song, (byte) 7);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/music/song.mp3", exchange -> {
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, song.length);
            exchange.getResponseBody().write(song);
            exchange.close();
        });
        server.createContext("/page.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, 6);
            exchange.getResponseBody().write("<html>".getBytes());
            exchange.close();
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.sendResponseHeaders(200, song.length);
            OutputStream body = exchange.getResponseBody();
            try {
                // less than the first progress step, so the download cannot end before the cancel
                body.write(song, 0, 1024);
                body.flush();
                firstChunkSent.countDown();
                cancelDone.await(10, TimeUnit.SECONDS);
                body.write(song, 1024, song.length - 1024);
            } catch (Exception ignored) {
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"})
            filter.addAction(BROADCAST + name);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Intent request(String path, File to) {
        Intent intent = new Intent(context, FileDownloader.class);
        intent.putExtra(EXTRA + "FROM_URI", base + path);
        intent.putExtra(EXTRA + "TO_PATH", to.getAbsolutePath());
        intent.putExtra(EXTRA + "ACCEPT_HEADER", "audio/*");
        intent.putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        intent.putExtra(EXTRA + "TIMESTAMP", 5L);
        return intent;
    }

    private List<String> actions() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts)
            names.add(intent.getAction().substring(BROADCAST.length()));
        return names;
    }

    @Test
    public void downloadsIntoDirectoryUnderTheUriName() throws Exception {
        File dir = context.getCacheDir();
        Robolectric.buildIntentService(FileDownloader.class).create().get()
                .onHandleIntent(request("/music/song.mp3", dir));

        File file = new File(dir, "song.mp3");
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "PROGRESS", "DOWNLOADED"), actions());
        assertEquals("audio/*", acceptHeader);
        assertArrayEquals(song, java.nio.file.Files.readAllBytes(file.toPath()));
        Intent downloaded = broadcasts.get(3);
        assertEquals(file.getAbsolutePath(), downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(song.length, broadcasts.get(2).getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(song.length, broadcasts.get(2).getLongExtra(EXTRA + "TOTAL_BYTES", 0));
    }

    @Test
    public void refusedMimeTypeAndBadStatusBroadcastError() {
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        File page = new File(context.getCacheDir(), "page.mp3");
        downloader.onHandleIntent(request("/page.mp3", page));
        downloader.onHandleIntent(request("/missing.mp3", new File(context.getCacheDir(), "missing.mp3")));

        assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"), actions());
        assertTrue(broadcasts.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertTrue(broadcasts.get(3).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertFalse(page.exists());
    }

    @Test
    public void cancelStopsTheRunningDownloadButNotAStaleOneNorTheQueuedOnes() throws Exception {
        File file = new File(context.getCacheDir(), "slow.mp3");
        File next = new File(context.getCacheDir(), "next.mp3");
        ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class, request("/slow.mp3", file));
        FileDownloader downloader = controller.create().get();
        controller.startCommand(0, 1);
        assertTrue(firstChunkSent.await(10, TimeUnit.SECONDS));
        downloader.onStartCommand(request("/music/song.mp3", next), 0, 2);

        Intent stale = new Intent(FileDownloader.class.getName() + ".action.CANCEL");
        stale.putExtra(EXTRA + "FROM_URI", base + "/slow.mp3");
        stale.putExtra(EXTRA + "TIMESTAMP", 4L);
        downloader.onStartCommand(stale, 0, 3);
        assertFalse(actions().contains("CANCELLED"));
        downloader.onStartCommand(new Intent(stale).putExtra(EXTRA + "TIMESTAMP", 5L), 0, 4);
        assertTrue(actions().contains("CANCELLED"));
        assertFalse(shadowOf(downloader).isStoppedBySelf());
        cancelDone.countDown();
        StartedServices.idleMainUntil(() -> shadowOf(downloader).getStopSelfId() == 4);

        // the queued download runs, and the cancel requests queued behind it are not downloads
        List<String> names = actions();
        assertFalse(names.toString(), names.contains("ERROR"));
        assertEquals("DOWNLOADED", names.get(names.size() - 1));
        assertEquals(names.size() - 1, names.indexOf("DOWNLOADED"));
        assertEquals(base + "/music/song.mp3", broadcasts.get(names.size() - 1).getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(file.exists());
        assertArrayEquals(song, java.nio.file.Files.readAllBytes(next.toPath()));
    }
}
