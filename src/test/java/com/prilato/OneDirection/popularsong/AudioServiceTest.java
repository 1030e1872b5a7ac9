package com.prilato.OneDirection.popularsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String ACTION = "com.prilato.OneDirection.popularsong.audio.action.";
    private static final String EXTRA = "com.prilato.OneDirection.popularsong.extra.";
    private static final String BROADCAST = "com.prilato.OneDirection.popularsong.broadcast.";

    private Context context;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    private int startId;
    private final List<Intent> received = new ArrayList<>();
    private final List<String> states = new ArrayList<>();
    private final List<DataSource> sources = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"})
            filter.addAction(BROADCAST + name);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
                if (intent.getAction().endsWith("STATE_CHANGED"))
                    states.add(intent.getStringExtra(EXTRA + "STATE"));
            }
        }, filter);
        // bound as the screens bind it
        Intent start = new Intent(ACTION + "START", null, context, AudioService.class);
        controller = Robolectric.buildService(AudioService.class, start).create();
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceRef.get();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = "Audio592151";
        builder.folder = "Audio592151/playlist_5";
        playlist = builder.withResources(context, R.array.Audio592151_track_files, R.array.Audio592151_track_titles,
                R.array.Audio592151_track_descriptions, R.array.Audio592151_track_types).build();
    }

    @Test
    public void playStartsTheChosenTrackAndBroadcastsPlaying() {
        service.setPlaylist(playlist);
        send("PLAY", 1);
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertTrue(service.isPlaying());
        assertEquals("Track 2", service.getCurrentItem().title);
        assertEquals("Track 2", service.getTrackTitle());
        assertFalse(service.isStreaming());
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(EXTRA + "TRACK_INDEX", -1));
        assertEquals("Track 2", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
    }

    @Test
    public void controlsMoveThroughThePlaylist() {
        service.setPlaylist(playlist);
        send("PLAY", 0);
        service.seekTo(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(500, last("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", -1));
        send("PAUSE", -1);
        assertTrue(service.isPaused() && service.hasTrack());
        send("PLAY", -1);  // resumes the paused track
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states);
        assertEquals(1, sources.size());
        send("NEXT", -1);
        assertEquals(1, playlist.getCurrentIndex());
        send("PREVIOUS", -1);
        send("PREVIOUS", -1);  // from the first back to the last
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        send("STOP", -1);
        assertTrue(service.isStopped());
        assertEquals(-1, service.getPosition());
        assertEquals("Stopped", states.get(states.size() - 1));
    }

    @Test
    public void shuffledNextPlaysEveryTrackOnceBeforeStartingAgain() {
        service.setPlaylist(playlist);
        send("PLAY", 0);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        send("NEXT", -1);
        int second = playlist.getCurrentIndex();
        send("NEXT", -1);
        assertEquals(new HashSet<>(Arrays.asList(1, 2)), new HashSet<>(Arrays.asList(second, playlist.getCurrentIndex())));
        send("NEXT", -1);
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        service.setPlaylist(playlist);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        send("PLAY", 2);
        endTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        endTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send("PLAY", 2);
        endTrack();
        assertTrue(service.isStopped());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void aTrackThatCannotBeOpenedReportsAnError() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("broken", "broken");
        expander.folder = "Audio592151/playlist_5";
        service.setPlaylist(expander.addTracks(new String[]{"missing.wav"}, new String[]{"Missing"}, new String[]{""}, new String[]{"asset"}).build());
        send("PLAY", 0);
        assertTrue(service.isStopped());
        assertTrue(last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("Missing"));
    }

    @Test
    public void aDownloadedRemoteTrackPlaysFromTheCacheOthersStream() throws Exception {
        String cached = "http://127.0.0.1/cached.mp3";
        String remote = "http://127.0.0.1/remote.mp3";
        AudioCacheMap.folder = context.getCacheDir().getPath();
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setItemDownloaded(cached, true);
        assertTrue(new File(cache.getItemPath(cached)).createNewFile());
        AudioCacheService.registerCacheMap("audio_cache.dat", cache);
        service.setPlaylist(new Playlist.PlaylistExpander("remote", "remote").addTracks(new String[]{cached, remote},
                new String[]{"Cached", "Remote"}, new String[]{"", ""}, new String[]{"remote", "remote"}).build());
        send("PLAY", 0);
        assertEquals(DataSource.toDataSource(cache.getItemPath(cached)), sources.get(0));
        assertFalse(service.isStreaming());
        send("NEXT", -1);
        assertEquals(DataSource.toDataSource(remote), sources.get(1));
        assertTrue(service.isStreaming());
    }

    @Test
    public void aLoadedCopyOfThePlaylistReplacesItAndKeepsTheTrack() throws Exception {
        service.setPlaylist(playlist);
        send("PLAY", 1);
        send("PAUSE", -1);
        Audio592151_PlaylistManager.setCurrentPlaylist(playlist);
        StartedServices.finish(StartedServices.start(new Intent("com.prilato.OneDirection.popularsong.Audio592151.PlaylistManager.action.SAVE", null, context, Audio592151_PlaylistManager.class)
                .putExtra("com.prilato.OneDirection.popularsong.PlaylistManager.extra.FILENAME", "Audio592151_playlist.json")));
        StartedServices.finish(StartedServices.start(Audio592151_PlaylistManager.createLoadIntent(context, "Audio592151_playlist.json")));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(playlist, service.getPlaylist());
        assertTrue(service.getPlaylist().isSameAs(playlist));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        send("PLAY", -1);  // the paused track resumes in the copy
        assertTrue(service.isPlaying());
        assertEquals(1, sources.size());
    }

    @Test
    public void playForAPlaylistNotHeldLoadsItThenPlays() throws Exception {
        Audio592151_PlaylistManager.setCurrentPlaylist(playlist);
        StartedServices.finish(StartedServices.start(new Intent("com.prilato.OneDirection.popularsong.Audio592151.PlaylistManager.action.SAVE", null, context, Audio592151_PlaylistManager.class)
                .putExtra("com.prilato.OneDirection.popularsong.PlaylistManager.extra.FILENAME", "Audio592151_playlist.json")));
        // as a finished "download and play" starts it
        Intent play = new Intent(ACTION + "PLAY", null, context, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 2)
                .putExtra(EXTRA + "PLAYLIST_ID", "Audio592151")
                .putExtra(EXTRA + "TITLE", "Track 3")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1,
                        Audio592151_PlaylistManager.createLoadIntent(context, "Audio592151_playlist.json"), 0));
        controller.withIntent(play).startCommand(0, 1);
        assertTrue(service.isStopped());
        StartedServices.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals("Track 3", service.getTrackTitle());
    }

    private void send(String action, int index) {
        Intent intent = new Intent(ACTION + action, null, context, AudioService.class);
        if (index >= 0)
            intent.putExtra(EXTRA + "TRACK_INDEX", index);
        intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        controller.withIntent(intent).startCommand(0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void endTrack() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    private Intent last(String name) {
        for (int i = received.size() - 1; i >= 0; i--)
            if (received.get(i).getAction().equals(BROADCAST + name))
                return received.get(i);
        throw new AssertionError("no " + name);
    }
}
