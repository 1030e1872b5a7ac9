/*
 * onCreate registers the receiver and asks the manager to load the saved playlist, unless the
 * manager is already busy. A PLAYLIST_NOT_LOADED answer leads to expandPlaylist, while LOADED or
 * EXPANDED brings the playlist through getCurrentPlaylist into showPlaylist. onStart binds
 * AudioService and onStop saves and unbinds; the receiver stays registered until onDestroy, which
 * also cancels any running info fetch. The playlist and the track info pass through the abstract
 * hooks, so the manager and the callbacks share them with this screen.
 */
package com.prilato.OneDirection.popularsong;

import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

/**
 * An audio screen that lists its playlist, loaded, expanded and saved through its own
 * PlaylistManager, and plays a tapped track through AudioService. The row menu's track info shows
 * dialog 3 while the info is fetched through the screen's track info callbacks, then dialog 2.
 * The screen keeps the track info fields its callbacks set, and hands them over through the hooks
 * below.
 */
public abstract class AudioPlaylistScreen extends AndromoActivity implements AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackMenuListener {

    /**
     * Static, so every instance shares one helper.
     */
    private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();

    /**
     * Example: name "Foo" gives the file "Foo_playlist.json".
     */
    private final String playlistFile;
    /**
     * What the manager's action and broadcast names start with.
     */
    private final String managerPrefix;
    /**
     * The IntentService that receives the LOAD, EXPAND and SAVE intents built from managerPrefix.
     */
    private final Class<? extends IntentService> managerClass;
    /**
     * Copied into the template playlist by expandPlaylist.
     */
    private final String playlistFolder;
    /**
     * The toolbar title, followed by the four array resources the manager reads when expanding.
     */
    private final int titleId;
    private final int filesId;
    private final int titlesId;
    private final int descriptionsId;
    private final int trackTypesId;

    /**
     * Track info
     */
    private View trackInfoView;
    /**
     * Saved across recreation, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Set just before showDialog(3) and cleared when the fetch ends or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running fetch, kept so it can be cancelled; null when none is running.
     */
    InfoTaskHolder infoTask;

    /**
     * Created during construction on the main thread, so everything posted to it runs there.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    private BroadcastReceiver receiver;
    private RecyclerView recyclerView;
    private Playlist playlist;
    /**
     * Null until the binder connects, and again after disconnect or destroy; every use checks for
     * this.
     */
    private AudioService audioService;
    /**
     * bindService's result, so that onStop unbinds only a binding that was actually made.
     */
    private boolean serviceBound;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
            // A playlist that arrived before the service connected is shown again, so it can
            // switch to the service's own instance.
            if (playlist != null) {
                showPlaylist(playlist);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    /**
     * @param name the screen's name, which its playlist file and its manager's actions carry
     * @param folder the playlist folder the asset tracks live under
     */
    protected AudioPlaylistScreen(String name, Class<? extends IntentService> managerClass, String folder, int titleId,
                                  int filesId, int titlesId, int descriptionsId, int trackTypesId) {
        this.playlistFile = name + "_playlist.json";
        // Example: name "Foo" gives "com.prilato.OneDirection.popularsong.Foo.PlaylistManager.",
        // to which "action.LOAD" or "broadcast.PLAYLIST_LOADED" is appended.
        this.managerPrefix = "com.prilato.OneDirection.popularsong." + name + ".PlaylistManager.";
        this.managerClass = managerClass;
        this.playlistFolder = folder;
        this.titleId = titleId;
        this.filesId = filesId;
        this.titlesId = titlesId;
        this.descriptionsId = descriptionsId;
        this.trackTypesId = trackTypesId;
    }

    /**
     * The manager's static state: whether it is busy, and the playlist it hands over.
     */
    protected abstract boolean isLoadingOrExpanding();

    protected abstract boolean isSavingOrExpanding();

    protected abstract Playlist getCurrentPlaylist();

    /**
     * Called just before the EXPAND and SAVE intents start, so the playlist is in place when the
     * manager runs.
     */
    protected abstract void setCurrentPlaylist(Playlist playlist);

    /**
     * The info the dialog shows: title, artist, album, genre, comment and path, in this order.
     */
    protected abstract String[] getTrackInfo();

    /**
     * Parameters follow getTrackInfo's order. The dialog shows the comment slot in its stream
     * section.
     */
    protected abstract void setTrackInfo(String title, String artist, String album, String genre, String comment, String path);

    protected abstract boolean isTrackInfoShown();

    protected abstract void setTrackInfoShown(boolean shown);

    /**
     * The URI of the live stream whose status page could not be read last.
     */
    protected abstract String getLastBadUri();

    /**
     * The screen's callbacks for a live stream's status, for tags, for an asset that cannot be
     * opened and for no item.
     */
    protected abstract Downloader.DownloadCallback newStreamInfoCallback(AudioItem item);

    protected abstract TrackInfoCallback newTagsCallback(AudioItem item);

    protected abstract Runnable newNoAssetCallback(AudioItem item);

    protected abstract Runnable newNoItemCallback();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(titleId);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The info dialog comes back after recreation with what it showed.
        if (savedInstanceState != null) {
            // Restored before onPrepareDialog runs for the re-shown dialog, so it fills from these
            // values.
            setTrackInfoShown(savedInstanceState.getBoolean("ShowingTrackInfo"));
            setTrackInfo(savedInstanceState.getString("TrackInfoTitle"),
                    savedInstanceState.getString("TrackInfoArtist"),
                    savedInstanceState.getString("TrackInfoAlbum"),
                    savedInstanceState.getString("TrackInfoGenre"),
                    savedInstanceState.getString("TrackInfoComment"),
                    savedInstanceState.getString("TrackInfoPath"));
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        }
        // One receiver handles the three manager answers and the player's STATE_CHANGED, all as
        // local broadcasts.
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction("com.prilato.OneDirection.popularsong.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new PlaylistReceiver();
        // Registered here and unregistered only in onDestroy, so answers that arrive while the
        // screen is stopped are still handled.
        broadcastManager.registerReceiver(receiver, filter);
        // While the manager is loading or expanding, its broadcast brings the playlist.
        if (!isLoadingOrExpanding()) {
            loadPlaylist();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Intent intent = new Intent("com.prilato.OneDirection.popularsong.audio.action.START", null, this, AudioService.class);
        // Binding is repeated on every start, and the connection callback fills in audioService.
        serviceBound = bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The playlist is saved unless the manager is saving or expanding, which writes the file
     * itself.
     */
    @Override
    public void onStop() {
        super.onStop();
        // A playlist still loading is null, and nothing is saved for it.
        if (playlist != null && !isSavingOrExpanding()) {
            savePlaylist();
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
        }
    }

    /**
     * The info task is cancelled so it cannot call back into a destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        // Runs after the cancel, so a task that finishes late cannot reach a torn-down receiver.
        broadcastManager.unregisterReceiver(receiver);
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("ShowingTrackInfo", isTrackInfoShown());
        // The live scroll position is read only while the info shows and its view exists;
        // otherwise the last stored value is saved.
        if (isTrackInfoShown() && trackInfoView != null) {
            trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
        }
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        // getTrackInfo must return at least six slots, because indexes 0 to 5 are read.
        String[] info = getTrackInfo();
        outState.putString("TrackInfoTitle", info[0]);
        outState.putString("TrackInfoArtist", info[1]);
        outState.putString("TrackInfoAlbum", info[2]);
        outState.putString("TrackInfoGenre", info[3]);
        outState.putString("TrackInfoComment", info[4]);
        outState.putString("TrackInfoPath", info[5]);
    }

    @Override
    public void onTrackSelected(int index) {
        // A negative index comes from NO_POSITION on a row tapped during an update.
        if (index < 0 || playlist == null) {
            return;
        }
        // The cursor moves first, so the service receives the list pointing at the chosen track.
        playlist.setCurrentIndex(index);
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            // The service starts from index 0 with no auto start, and the track to play travels in
            // the TRACK_INDEX extra.
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            // The action and class come from the bound service, so the intent reaches that same
            // service.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.prilato.OneDirection.popularsong.extra.TRACK_INDEX", index);
            startService(intent);
        }
    }

    /**
     * The menu item id carries the track index that onContextItemSelected reads.
     */
    @Override
    public void onTrackMenu(ContextMenu menu, int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 is the track info entry that onContextItemSelected handles; every other
            // group goes to the superclass.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
    }

    /**
     * A track no longer in the playlist leaves no pending item; dialog 3 then reports that.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() != 6) {
            return super.onContextItemSelected(item);
        }
        pendingItem = playlist != null ? playlist.getItem(item.getItemId()) : null;
        // showDialog calls onPrepareDialog every time, and that is where the fetch for pendingItem
        // starts.
        showDialog(3);
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
                // fields.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_tags, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Either closing path clears the flag, so the dialog does not come
                            // back after recreation.
                            public void onClick(DialogInterface dlg, int which) {
                                setTrackInfoShown(false);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dlg) {
                                setTrackInfoShown(false);
                            }
                        })
                        .create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dlg) {
                        // With no task stored, cancelling only closes the dialog and leaves
                        // pendingItem and dialog 3 as they were.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            // removeDialog discards the dialog, so the next request builds a fresh
                            // one through onCreateDialog.
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Unless the info is flagged as shown, the dialog's fields are left as they were.
                if (isTrackInfoShown() && trackInfoView != null) {
                    String[] info = getTrackInfo();
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    // A null or empty title shows the no-title string instead.
                    titleView.setText(info[0] != null && info[0].length() > 0 ? info[0] : getString(R.string.track_has_no_title));
                    showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, info[1]);
                    showSection(R.id.album_heading, R.id.album_line, R.id.album_text, info[2]);
                    showSection(R.id.genre_heading, R.id.genre_line, R.id.genre_text, info[3]);
                    // The comment slot fills the stream section, which holds a live stream's
                    // status text.
                    showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, info[4]);
                    showSection(R.id.path_heading, R.id.path_line, R.id.path_text, info[5]);
                    // The scroll is posted so it runs after the text has been laid out.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    scrollView.post(new Runnable() {
                        public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
                break;
            // Preparing the progress dialog starts the fetch: a live stream's status page, or the
            // tags of an asset or a remote file.
            case 3:
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        // A stream whose status page already failed is not fetched again, and its
                        // info shows only the title and the URI.
                        if (!audioItem.uri.equals(getLastBadUri())) {
                            StreamInfoTask task = new StreamInfoTask(newStreamInfoCallback(audioItem));
                            infoTask = task;
                            task.execute(audioItem.uri);
                        } else {
                            showTrackInfo(audioItem, DownloadResult.none());
                        }
                    } else {
                        // One tags callback serves both the asset read and the remote read.
                        TrackInfoCallback listener = newTagsCallback(audioItem);
                        if (audioItem.isAsset()) {
                            AssetLoadTask task = new AssetLoadTask(listener);
                            infoTask = task;
                            try {
                                // Asset tracks live under the playlist folder.
                                String trackFile = audioItem.uri;
                                // Example: folder "songs" and uri "a.mp3" open "songs/a.mp3"; with
                                // a null or empty folder, the uri is opened as it is.
                                if (playlist.folder != null && !"".equals(playlist.folder)) {
                                    trackFile = playlist.folder + "/" + trackFile;
                                }
                                // openFd throws IOException both for a missing asset and for one
                                // stored compressed.
                                task.execute(getAssets().openFd(trackFile));
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                // The callback is posted rather than run here, so it runs after
                                // onPrepareDialog returns and the dialog is up.
                                handler.post(newNoAssetCallback(audioItem));
                            }
                        } else {
                            AudioItemLoadTask task = new AudioItemLoadTask(listener);
                            infoTask = task;
                            task.execute(audioItem.uri);
                        }
                    }
                } else {
                    // A null pendingItem means the chosen row had no item.
                    handler.post(newNoItemCallback());
                }
                break;
        }
    }

    /**
     * A section's heading, divider and text are hidden together when its value is null or empty.
     */
    private void showSection(int headingId, int lineId, int textId, String text) {
        // Example: a null or "" value hides all three views; "x" shows them with that text.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView)trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /**
     * Shows a live stream's info: its current song below the title, its status in the stream section. The
     * handler moves the dialog work to the main thread.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // Cleared at once on the caller's thread, so a cancel of dialog 3 from then on finds no
        // task.
        infoTask = null;
        pendingItem = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                String newline = System.getProperty("line.separator");
                String title;
                String comment;
                // none() stands for "no stream details": only the item title is shown.
                if (result == null || result == DownloadResult.none()) {
                    title = item.title;
                    comment = "";
                } else {
                    if (result.getDescription().length() > 0) {
                        title = item.title + newline + newline + result.getDescription();
                    } else {
                        title = item.title;
                    }
                    // online is an int, and any nonzero value reads as online. The status gets
                    // five lines: state, current of total listeners, peak, maximum and bitrate.
                    String status = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
                    status += getString(R.string.metadata_current_listeners, result.currentListeners, result.totalListeners) + newline;
                    status += getString(R.string.metadata_peak_listeners, result.peakListeners) + newline;
                    status += getString(R.string.metadata_max_listeners, result.maxListeners) + newline;
                    status += getString(R.string.metadata_bitrate, result.bitrate);
                    comment = status;
                }
                // Artist, album and genre stay empty, so those sections hide. The path section
                // shows the stream URI.
                setTrackInfo(title, "", "", "", comment, item.uri);
                trackInfoScrollY = 0;
                setTrackInfoShown(true);
                showDialog(2);
            }
        });
    }

    /**
     * While the service plays this playlist, its instance is shown, so the rows follow its track
     * and state.
     */
    private void showPlaylist(Playlist loaded) {
        playlist = loaded;
        if (audioService != null && loaded.matches(audioService.getPlaylist())) {
            playlist = audioService.getPlaylist();
        }
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        if (adapter == null) {
            // false leaves this screen's rows without download or player entries, so they offer
            // only the track info entry.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio592151, false));
        } else {
            adapter.setPlaylist(playlist);
        }
    }

    /**
     * A playlist file older than a day is not loaded; the playlist is expanded again instead.
     */
    private void loadPlaylist() {
        Intent intent = new Intent(managerPrefix + "action.LOAD", null, this, managerClass);
        intent.putExtra("com.prilato.OneDirection.popularsong.PlaylistManager.extra.FILENAME", playlistFile);
        // 86400000 ms is 24 × 3600 × 1000, one day.
        intent.putExtra("com.prilato.OneDirection.popularsong.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        startService(intent);
    }

    /**
     * The manager builds the playlist from the resource arrays into the template set here, then
     * saves it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(managerPrefix + "action.EXPAND", null, this, managerClass);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = playlistFolder;
        builder.folderMode = Playlist.PlaylistFolderMode.AUTOMATIC;
        // The id is the concrete screen's class name.
        builder.id = getClass().getName();
        // The template is handed over before the intent starts, so the manager finds it when it
        // runs.
        setCurrentPlaylist(builder.build());
        intent.putExtra("com.prilato.OneDirection.popularsong.PlaylistManager.extra.FILES_RES_ID", filesId);
        intent.putExtra("com.prilato.OneDirection.popularsong.PlaylistManager.extra.TITLES_RES_ID", titlesId);
        intent.putExtra("com.prilato.OneDirection.popularsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsId);
        intent.putExtra("com.prilato.OneDirection.popularsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesId);
        intent.putExtra("com.prilato.OneDirection.popularsong.PlaylistManager.extra.FILENAME", playlistFile);
        // The manager writes the file itself after expanding, and onStop skips its own save while
        // this is under way.
        intent.putExtra("com.prilato.OneDirection.popularsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent(managerPrefix + "action.SAVE", null, this, managerClass);
        intent.putExtra("com.prilato.OneDirection.popularsong.PlaylistManager.extra.FILENAME", playlistFile);
        // The current list is handed over first, because the SAVE intent carries only the file
        // name.
        setCurrentPlaylist(playlist);
        startService(intent);
    }

    public class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both answers bring the list through getCurrentPlaylist, not through the intent
            // itself.
            if ((managerPrefix + "broadcast.PLAYLIST_LOADED").equals(action)
                    || (managerPrefix + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                Playlist loaded = getCurrentPlaylist();
                // A null hand-over leaves the current rows as they are.
                if (loaded != null) {
                    showPlaylist(loaded);
                }
            } else if ((managerPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // With no fresh saved playlist, it is built from the bundled resources instead.
                expandPlaylist();
            } else if (recyclerView.getAdapter() != null) {
                // The player's state changed: the rows show it.
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title is the same string as the toolbar title.
        return getString(titleId);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
}
