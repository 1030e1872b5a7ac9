/*
 * Tests each screen's playlist manager through its own intents, reaching its private static
 * methods by reflection on the class loaded by name. setUp registers a local receiver for the
 * manager's five result broadcasts and clears its static current playlist. run clears the received
 * list, starts one intent and waits until the service stops itself, so each check sees only that
 * job's broadcasts. assertNotLoaded and assertError check that the last broadcast, its STATUS
 * extra and the stored status all agree.
 */
package com.prilato.OneDirection.popularsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The six playlist managers share one path: each case runs for every one of them, started as the
 * screens start them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String EXTRA = "com.prilato.OneDirection.popularsong.PlaylistManager.extra.";
    /**
     * Every case saves and loads this one file in the app's files directory.
     */
    private static final String FILE = "playlist.json";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // The second column is the playlist folder, joined as "<screen>/<playlist>" in the
        // constructor.
        return Arrays.asList(new Object[][]{
                {"Audio591589", "playlist_0"}, {"Audio592007", "playlist_1"}, {"Audio592018", "playlist_2"},
                {"Audio592129", "playlist_3"}, {"Audio592149", "playlist_4"}, {"Audio592151", "playlist_5"}});
    }

    private final String screen;
    private final String folder;
    private Class<?> type;
    private Context context;
    /**
     * The receiver fills this on the main looper, which StartedServices idles while waiting.
     */
    private final List<Intent> received = new ArrayList<>();

    public PlaylistManagerTest(String screen, String playlist) {
        this.screen = screen;
        this.folder = screen + "/" + playlist;
    }

    @Before
    public void setUp() throws Exception {
        type = Class.forName("com.prilato.OneDirection.popularsong." + screen + "_PlaylistManager");
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(prefix() + "broadcast." + name);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // Each case starts with no current playlist, which the expand and save failure case relies
        // on.
        call("setCurrentPlaylist", new Class<?>[]{Playlist.class}, (Object) null);
    }

    @Test
    public void savedPlaylistLoadsWhileFresh() throws Exception {
        call("setCurrentPlaylist", new Class<?>[]{Playlist.class}, template());
        run(intent("SAVE"));
        assertEquals("PLAYLIST_SAVED", last());
        // Clearing it makes LOAD read the file back instead of keeping the template.
        call("setCurrentPlaylist", new Class<?>[]{Playlist.class}, (Object) null);

        Intent load = intent("LOAD");
        // A file written just before is well under one minute old, so it loads as FRESH.
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L);
        run(load);
        assertEquals("PLAYLIST_LOADED", last());
        Playlist loaded = (Playlist) call("getCurrentPlaylist", new Class<?>[0]);
        assertEquals(screen, loaded.id);
        assertEquals(folder, loaded.folder);
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void staleMissingAndCorruptFilesAreNotLoaded() throws Exception {
        call("setCurrentPlaylist", new Class<?>[]{Playlist.class}, template());
        run(intent("SAVE"));
        File file = context.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Back-dates the saved timestamp by two days (2 * 86400000 ms).
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        write(json.toString());

        run(intent("LOAD"));  // no max age: one day
        // Two days is older than the one-day default.
        assertNotLoaded(PlaylistStatus.STALE);
        // createLoadIntent gives max age 0, so the same stale file now loads.
        run((Intent) call("createLoadIntent", new Class<?>[]{Context.class, String.class}, context, FILE));
        assertEquals("PLAYLIST_LOADED", last());  // max age 0: any age

        // Malformed JSON gives ERROR_LOADING rather than NOT_FOUND.
        write("{ not json");
        run(intent("LOAD"));
        assertNotLoaded(PlaylistStatus.ERROR_LOADING);

        assertTrue(file.delete());
        run(intent("LOAD"));
        assertNotLoaded(PlaylistStatus.NOT_FOUND);
    }

    @Test
    public void expandBuildsFromResourcesAndSavesForTheNextLoad() throws Exception {
        call("setCurrentPlaylist", new Class<?>[]{Playlist.class}, template());
        Intent expand = intent("EXPAND");
        for (String[] ids : new String[][]{{"FILES", "files"}, {"TITLES", "titles"}, {"DESCRIPTIONS", "descriptions"}, {"TRACK_TYPES", "types"}})
            expand.putExtra(EXTRA + ids[0] + "_RES_ID", R.array.class.getField(screen + "_track_" + ids[1]).getInt(null));
        // Saving right after expanding makes two broadcasts follow, in order.
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // a player waiting for this playlist takes the expanded one
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        // The player asks for this screen's playlist before it exists. Line-by-line, the next
        // checks show it takes the very instance the manager expands.
        player.get().onStartCommand(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_PLAYLIST_ID, screen), 0, 1);
        run(expand);
        // The received list must hold exactly these two, with nothing else between or after.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions());
        assertEquals(PlaylistStatus.SAVED, status());
        assertSame(call("getCurrentPlaylist", new Class<?>[0]), player.get().getPlaylist());
        player.destroy();

        call("setCurrentPlaylist", new Class<?>[]{Playlist.class}, (Object) null);
        // Reloading from the file checks what the save wrote, not what is held in memory.
        run((Intent) call("createLoadIntent", new Class<?>[]{Context.class, String.class}, context, FILE));
        Playlist loaded = (Playlist) call("getCurrentPlaylist", new Class<?>[0]);
        assertEquals(3, loaded.size());
        assertEquals("Track 2", loaded.getItem(1).title);
        assertEquals("track_2.wav", loaded.getItem(1).uri);
        // The item keeps its asset file name and asset flag through save and load.
        assertTrue(loaded.getItem(1).isAsset());
        assertEquals(folder, loaded.folder);
        assertEquals(screen, loaded.id);
    }

    @Test
    public void expandAndSaveWithoutAPlaylistFail() throws Exception {
        // setUp left no current playlist, so both jobs must end with an ERROR broadcast.
        run(intent("EXPAND"));
        assertError(PlaylistStatus.ERROR_EXPANDING);
        run(intent("SAVE"));
        assertError(PlaylistStatus.ERROR_SAVING);
    }

    @Test
    public void cancelEndsTheJobsQueuedBehindItAsCancelled() throws Exception {
        call("setCurrentPlaylist", new Class<?>[]{Playlist.class}, template());
        // The file exists after this, so the later LOAD fails because of the cancel and not a
        // missing file.
        run(intent("SAVE"));
        // The CANCEL job is started but not finished, so its instance stays alive to take more
        // intents.
        IntentService service = StartedServices.start(intent("CANCEL")).get();
        Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        received.clear();
        // Calling onHandleIntent on the same instance acts as a job queued behind the cancel in
        // one IntentService.
        handle.invoke(service, intent("LOAD"));
        StartedServices.idleMainUntil(() -> !received.isEmpty());
        assertError(PlaylistStatus.CANCELLED_LOADING);
        received.clear();
        handle.invoke(service, intent("EXPAND"));
        StartedServices.idleMainUntil(() -> !received.isEmpty());
        assertError(PlaylistStatus.CANCELLED_EXPANDING);
        // The cancelled expansion sends only its ERROR, with no PLAYLIST_EXPANDED.
        assertEquals(1, received.size());
    }

    @Test
    public void statusHelpersReadTheStoredStatus() throws Exception {
        List<Method> helpers = new ArrayList<>();
        for (Method method : type.getDeclaredMethods())
            if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == boolean.class)
                helpers.add(method);
        assertEquals(3, helpers.size());
        // The preference file name is the prefix without its trailing dot.
        context.getSharedPreferences(prefix().substring(0, prefix().length() - 1), 0).edit().putString("STATUS", "EXPANDING").commit();
        for (Method helper : helpers)
            assertTrue(helper.getName(), (Boolean) helper.invoke(null, context));
        // A failed expansion replaces the stored EXPANDING, after which every helper answers
        // false.
        run(intent("EXPAND"));  // no playlist: ERROR_EXPANDING
        for (Method helper : helpers)
            assertEquals(helper.getName(), false, helper.invoke(null, context));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
    }

    private Playlist template() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = screen;
        builder.folder = folder;
        // All six managers get the same Audio592151 arrays here, only with their own id and
        // folder.
        return builder.withResources(context, R.array.Audio592151_track_files, R.array.Audio592151_track_titles,
                R.array.Audio592151_track_descriptions, R.array.Audio592151_track_types).build();
    }

    private String prefix() {
        return "com.prilato.OneDirection.popularsong." + screen + ".PlaylistManager.";
    }

    private Intent intent(String action) {
        // The intent is addressed to the manager class, and StartedServices.start reads that
        // component to build the service.
        Intent intent = new Intent(prefix() + "action." + action, null, context, type);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        return intent;
    }

    private void run(Intent intent) throws Exception {
        received.clear();
        // finish waits for stopSelf with start id 1, then destroys the service.
        StartedServices.finish(StartedServices.start(intent));
    }

    private Object call(String name, Class<?>[] parameters, Object... arguments) throws Exception {
        Method method = type.getDeclaredMethod(name, parameters);
        method.setAccessible(true);
        // The target is null because every method called this way is static.
        return method.invoke(null, arguments);
    }

    private PlaylistStatus status() throws Exception {
        return (PlaylistStatus) call("readStatus", new Class<?>[]{ContextWrapper.class}, context);
    }

    private void write(String text) throws Exception {
        try (FileOutputStream out = context.openFileOutput(FILE, 0)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received)
            actions.add(intent.getAction().substring(prefix().length() + "broadcast.".length()));
        return actions;
    }

    private String last() {
        List<String> actions = actions();
        // Throws if the job sent no broadcast.
        return actions.get(actions.size() - 1);
    }

    private void assertNotLoaded(PlaylistStatus status) throws Exception {
        assertEquals("PLAYLIST_NOT_LOADED", last());
        assertEquals(status.name(), received.get(received.size() - 1).getStringExtra(EXTRA + "STATUS"));
        assertEquals(status, status());
    }

    private void assertError(PlaylistStatus status) throws Exception {
        assertEquals("ERROR", last());
        assertEquals(status.name(), received.get(received.size() - 1).getStringExtra(EXTRA + "STATUS"));
        assertEquals(status, status());
    }
}
