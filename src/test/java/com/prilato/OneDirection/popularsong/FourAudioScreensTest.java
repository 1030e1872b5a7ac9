/*
 * Runs each audio screen end to end under Robolectric. launch builds the activity from a launcher
 * intent and then runs every IntentService it started, so the playlist is in place before any
 * assertion. setUp binds one real AudioService for every bind request and maps every asset
 * descriptor to one data source with fixed duration and tags. It also starts a local HTTP server
 * that answers 200 only at /live/7.html and records each path asked for. trackInfo opens a row's
 * track-info dialog through its context menu, and sections reads the dialog's six text views in a
 * fixed order.
 */
package com.prilato.OneDirection.popularsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The four audio screens Audio591589, Audio592007, Audio592018 and Audio592129 share their code
 * paths; each test runs once per screen, started as the launcher starts it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class FourAudioScreensTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each row is one constructor argument, and the name "{0}" labels each run by its screen
        // class.
        return Arrays.asList(new Object[][]{{Audio591589.class}, {Audio592007.class}, {Audio592018.class}, {Audio592129.class}});
    }

    private final Class<? extends Activity> type;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The server's handler thread writes here while the test thread reads, hence the copy-on-write
     * list. It keeps request paths in arrival order.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private ServiceController<AudioService> playerController;
    private AudioService player;
    private HttpServer server;
    private String base;

    public FourAudioScreensTest(Class<? extends Activity> type) {
        this.type = type;
    }

    // the player is bound as the screens bind it, and knows every asset as the same tagged sound
    @Before
    public void setUp() throws Exception {
        // The service is created but never started here. The tapping test hands it its start
        // intent by hand.
        playerController = Robolectric.buildService(AudioService.class).create();
        player = playerController.get();
        // Any bindService call for AudioService gets this instance's binder, so the screen and the
        // test share one player.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(null));
        // Every asset opened by descriptor maps to the key "asset" whatever its offset, so the
        // media info and tags below apply to all asset tracks.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Gives a duration of 60000 ms and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop");
        // Port 0 lets the system pick a free port. base reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The path is recorded before replying, so the test sees every request even when it
            // got a 404.
            requests.add(exchange.getRequestURI().getPath());
            // The trackInfoOfALiveStreamShowsItsStatusPage test expects 12 and 30 as current
            // listeners, 40 as peak, 500 as max, 128 as bitrate and the last field as the song
            // title.
            byte[] page = "<html><body>12,1,40,500,30,128,Now On Air</body></html>".getBytes();
            // The body is the same for every path and only the code differs. A stream under /gone
            // therefore gets 404 and must show as a failed page.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/live/7.html") ? 200 : 404, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Resets the static DataSource state set in setUp, so the transform does not carry into
        // the next run.
        DataSource.reset();
        playerController.destroy();
    }

    private Activity launch() throws Exception {
        // setup() drives the activity through create, start and resume with the same intent a
        // launcher sends.
        Activity screen = Robolectric.buildActivity(type, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // onCreate starts the screen's playlist manager. runAll finishes it, and any service it
        // starts, before the screen is returned.
        StartedServices.runAll();
        return screen;
    }

    // the saved playlist's asset is looked for in a folder that does not hold it
    private Activity launchWithSavedPlaylist() throws Exception {
        // Stores a playlist for this screen under the folder "elsewhere", with streams pointing at
        // the local server, so the launch loads it instead of expanding resources.
        AudioScreenHost.savePlaylist(app, type, "elsewhere", base);
        return launch();
    }

    private Dialog trackInfo(Activity screen, int index) throws Exception {
        MenuItem item = AudioScreenHost.rowMenu(screen, index).getItem(0);
        // The hand-built item in trackInfoWithoutTagsOrItemShowsWhatThereIs uses this same group
        // 6.
        assertEquals(6, item.getGroupId());
        screen.onContextItemSelected(item);
        // The dialog appears only after the info has been gathered, so the main looper is idled
        // until a support AlertDialog is showing.
        StartedServices.idleMainUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Robolectric's showDialog prepares a managed dialog only when it creates it (a device does
        // each time): the next showing starts from a new one
        dialog.dismiss();
        // Removing the managed dialog lets a second trackInfo on the same screen get a fresh one,
        // as the loop over row 3 needs.
        screen.removeDialog(2);
        return dialog;
    }

    // the dialog's sections, "" for a hidden one
    private static List<String> sections(Dialog dialog) {
        List<String> texts = new ArrayList<>();
        // This order matches every expected list: title, artist, album, genre, shoutcast, path.
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.genre_text, R.id.shoutcast_text, R.id.path_text}) {
            TextView view = (TextView)dialog.findViewById(id);
            // A hidden view counts as "", so hidden text can never match an expected section.
            texts.add(view.getVisibility() == View.VISIBLE ? view.getText().toString() : "");
        }
        return texts;
    }

    @Test
    public void opensWithItsPlaylistExpandedAndSavedThenLoaded() throws Exception {
        List<String> launchable = new ArrayList<>();
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0))
            launchable.add(info.activityInfo.name);
        // launch() starts the screen as the launcher does, so the manifest must declare it
        // launchable.
        assertTrue(launchable.contains(type.getName()));

        // no saved file yet: LOAD finds none, and the screen has its manager expand and save the arrays
        Activity screen = launch();
        // The first start builds three rows from the screen's resource arrays.
        assertEquals(3, ((RecyclerView)screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Track 2", ((TextView)AudioScreenHost.row(screen, 1).findViewById(R.id.row_title)).getText().toString());
        // The saved file is named after the screen's simple class name plus "_playlist.json".
        assertTrue(app.getFileStreamPath(type.getSimpleName() + "_playlist.json").exists());

        // the next start loads that file, with no new expansion
        Activity again = Robolectric.buildActivity(type).setup().get();
        List<IntentService> handled = StartedServices.runAll();
        // Exactly one service ran, and it was the screen's own manager, so the second start caused
        // no expansion.
        assertEquals(1, handled.size());
        assertEquals(type.getName() + "_PlaylistManager", handled.get(0).getClass().getName());
        assertEquals("Track 2", ((TextView)AudioScreenHost.row(again, 1).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void tappingATrackPlaysItThroughAudioService() throws Exception {
        Activity screen = launch();
        AudioScreenHost.row(screen, 1).performClick();
        // The row click only queues a start intent. The test delivers it to the bound player as
        // the system would.
        player.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // Idling delivers the player's state change to the screen so it redraws its rows.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioService.PlayerState.Playing, player.getPlayerState());
        assertEquals("Track 2", player.getCurrentItem().title);
        // the player's state change redraws the rows: the current one shows it plays
        ImageView state = (ImageView)AudioScreenHost.row(screen, 1).findViewById(R.id.row_state);
        assertEquals(android.R.drawable.ic_media_play, shadowOf(state.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void trackInfoOfAnAssetTrackShowsItsTags() throws Exception {
        Activity screen = launch();
        // Row 0 is an asset track, so all tags from setUp show, shoutcast stays hidden and path is
        // the file name.
        assertEquals(Arrays.asList("Track 1", "The Artist", "The Album", "Pop", "", "track_1.wav"), sections(trackInfo(screen, 0)));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception {
        Activity screen = launchWithSavedPlaylist();
        // The sections join lines with the platform separator, so the expected text must use the
        // same one.
        String nl = System.getProperty("line.separator");
        assertEquals(Arrays.asList("Live" + nl + nl + "Now On Air", "", "", "",
                screen.getString(R.string.metadata_status_online) + nl
                        + screen.getString(R.string.metadata_current_listeners, 12, 30) + nl
                        + screen.getString(R.string.metadata_peak_listeners, 40) + nl
                        + screen.getString(R.string.metadata_max_listeners, 500) + nl
                        + screen.getString(R.string.metadata_bitrate, 128),
                base + "/live"), sections(trackInfo(screen, 2)));
    }

    @Test
    public void trackInfoWithoutTagsOrItemShowsWhatThereIs() throws Exception {
        Activity screen = launchWithSavedPlaylist();
        // an asset that cannot be opened: title and file only
        assertEquals(Arrays.asList("Asset", "", "", "", "", "track_1.wav"), sections(trackInfo(screen, 0)));

        // a stream whose status page fails: its title only, and the page is not asked again
        for (int i = 0; i < 2; i++)
            assertEquals(Arrays.asList("Gone", "", "", "", "", base + "/gone"), sections(trackInfo(screen, 3)));
        // Both showings of row 3 together made one request, and the live page was never asked for.
        assertEquals(Arrays.asList("/gone/7.html"), requests);

        // a track no longer in the playlist: the progress dialog goes, with a toast
        RoboMenuItem gone = new RoboMenuItem(9);
        gone.setGroupId(6);
        screen.onContextItemSelected(gone);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The progress dialog, id 3, is no longer held by the screen once the toast shows.
        assertNull(shadowOf(screen).getDialogById(3));
    }
}
