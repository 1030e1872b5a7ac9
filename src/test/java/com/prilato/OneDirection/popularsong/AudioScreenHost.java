/*
 * Test helper that wires one shared player and one shared cache service into Robolectric's
 * binding, then drives screens through launch, rotate and context-menu choices. After each step,
 * run drains the queue of started services, routing each intent to its service and idling the main
 * looper between them, so effects chain. Tests must call finish to close the screens.
 */
package com.prilato.OneDirection.popularsong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Plays the system's part for an audio screen: the launcher starts it, binding gives it the player
 * and the download cache, the services it starts run (IntentServices on their worker thread, the
 * player's and the cache's commands on the bound instances), and the media player knows every
 * track (a minute long; an asset is known by the name "asset").
 */
final class AudioScreenHost {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService player = Robolectric.buildService(AudioService.class).create().get();
    final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
    final List<Intent> started = new ArrayList<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();

    AudioScreenHost() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Every data source reports a duration of 60000 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(null));
        // The cache is registered for its bare intent, so a bind with exactly that intent reaches
        // the created instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    <T extends Activity> T launch(Class<T> screen) throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen);
        // setup() takes the activity through create, start, resume and visible before run handles
        // what it started.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        run();
        return controller.get();
    }

    // turns the screen last launched, as a rotation does: a new instance restores its saved state
    // and shows the dialog again at once (Robolectric keeps dialogs out of the saved state)
    Activity rotate(int dialog) throws Exception {
        // recreate keeps the controller but yields a new activity instance restored from the old
        // one's saved state.
        Activity screen = screens.get(screens.size() - 1).recreate().get();
        screen.showDialog(dialog);
        run();
        return screen;
    }

    // closes the screens, which take their receivers off the process-wide LocalBroadcastManager
    void finish() {
        // Each screen is paused, stopped and then destroyed, in lifecycle order.
        for (ActivityController<?> controller : screens)
            controller.pause().stop().destroy();
    }

    // runs the started services, and those they start in turn, until none is left; the host lists
    // the intents of binds among them too (the player's START and the cache's bare intent)
    void run() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            // These bind intents are skipped because the bound instances already exist. && binds
            // tighter than ||, so the null-action test applies only to the cache.
            if (type == AudioCacheService.class && intent.getAction() == null || AudioService.ACTION_START.equals(intent.getAction()))
                continue;
            // Only intents actually routed are kept in started, for tests to inspect.
            started.add(intent);
            if (type == AudioService.class)
                player.onStartCommand(intent, 0, 1);
            else if (type == AudioCacheService.class)
                cache.onStartCommand(intent, 0, 1);
            else if (IntentService.class.isAssignableFrom(type))
                StartedServices.finish(StartedServices.start(intent));
            // Idling after each intent lets its broadcasts and any new starts join the queue
            // before the next poll.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Saves the screen's playlist file as its manager writes it: an asset track of the screen's
     * folder, a remote file, a live stream, a live stream without a status page, a missing asset.
     */
    static void savePlaylist(Application app, Class<?> screen, String folder, String base) throws Exception {
        // The list order fixes the row indexes, so the asset is row 0 and the missing asset row 4.
        Playlist playlist = new Playlist(screen.getName(), "Saved", Arrays.asList(
                new AudioItem("Asset", "An asset", "track_1.wav", AudioItem.Source.ASSET),
                new AudioItem("Remote", "A remote file", base + "/song.mp3", AudioItem.Source.REMOTE),
                new AudioItem("Live", "A live stream", base + "/live", AudioItem.Source.LIVE),
                new AudioItem("Gone", "", base + "/gone", AudioItem.Source.LIVE),
                new AudioItem("Missing", "Not there", "missing.wav", AudioItem.Source.ASSET)));
        playlist.folder = folder;
        // The file is named after the screen's simple class name plus _playlist.json.
        new Playlist.PlaylistLoader(playlist).save(app, screen.getSimpleName() + "_playlist.json");
    }

    static View row(Activity screen, int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // RecyclerView creates row views only after measure and layout, done here at a fixed 480
        // by 2000 px.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        // Returns null for a row that the layout did not place.
        return list.getLayoutManager().findViewByPosition(index);
    }

    // the row's context menu, as a long press opens it
    static ContextMenu rowMenu(Activity screen, int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Fills the menu from the row's own context-menu handling, as a long press would.
        row(screen, index).createContextMenu(menu);
        return menu;
    }

    // the menu's entry of the group, or null where it offers none
    static MenuItem entry(ContextMenu menu, int group) {
        // Returns the first entry of that group.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                return menu.getItem(i);
        return null;
    }

    // chooses the menu's entry of the group, as a tap on it does
    void choose(Activity screen, ContextMenu menu, int group) throws Exception {
        MenuItem item = entry(menu, group);
        // A missing entry fails the test instead of passing null on.
        if (item == null)
            throw new AssertionError("no entry of group " + group);
        screen.onContextItemSelected(item);
        // run then carries out any services that the choice started.
        run();
    }
}
