package com.prilato.OneDirection.popularsong;

import android.app.Dialog;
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
 * Lists its playlist, loaded, expanded and saved through Audio592129_PlaylistManager, and plays a
 * tapped track through AudioService. The row menu's track info shows dialog 3 while the info is
 * fetched through Audio592129$16 to $19, then dialog 2.
 */
public class Audio592129 extends AndromoActivity implements AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackMenuListener {

    private static final String PLAYLIST_FILE = "Audio592129_playlist.json";
    private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();

    /**
     * Track info
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    boolean infoReady;
    AudioItem pendingItem;
    InfoTaskHolder infoTask;
    /**
     * The live stream whose status page could not be read last; it is not asked again.
     */
    volatile String lastErrorMessage;

    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    private BroadcastReceiver receiver;
    private RecyclerView recyclerView;
    private Playlist playlist;
    private AudioService audioService;
    private boolean serviceBound;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
            if (playlist != null) {
                showPlaylist(playlist);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio592129_activity_title);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The info dialog comes back after recreation with what it showed.
        if (savedInstanceState != null) {
            infoReady = savedInstanceState.getBoolean("ShowingTrackInfo");
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoGenre = savedInstanceState.getString("TrackInfoGenre");
            infoComment = savedInstanceState.getString("TrackInfoComment");
            infoPath = savedInstanceState.getString("TrackInfoPath");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        }
        IntentFilter filter = new IntentFilter("com.prilato.OneDirection.popularsong.Audio592129.PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addAction("com.prilato.OneDirection.popularsong.Audio592129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction("com.prilato.OneDirection.popularsong.Audio592129.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        filter.addAction("com.prilato.OneDirection.popularsong.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new PlaylistReceiver();
        broadcastManager.registerReceiver(receiver, filter);
        // While the manager is loading or expanding, its broadcast brings the playlist.
        if (!Audio592129_PlaylistManager.isLoadingOrExpanding(this)) {
            loadPlaylist();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Intent intent = new Intent("com.prilato.OneDirection.popularsong.audio.action.START", null, this, AudioService.class);
        serviceBound = bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The playlist is saved unless the manager is saving or expanding, which writes the file
     * itself.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlist != null && !Audio592129_PlaylistManager.isSavingOrExpanding(this)) {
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
        broadcastManager.unregisterReceiver(receiver);
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("ShowingTrackInfo", infoReady);
        if (infoReady && trackInfoView != null) {
            trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
        }
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoGenre", infoGenre);
        outState.putString("TrackInfoComment", infoComment);
        outState.putString("TrackInfoPath", infoPath);
    }

    @Override
    public void onTrackSelected(int index) {
        if (index < 0 || playlist == null) {
            return;
        }
        // The cursor moves first, so the service receives the list pointing at the chosen track.
        playlist.setCurrentIndex(index);
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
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
        showDialog(3);
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_tags, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Either closing path clears the flag, so the dialog does not come
                            // back after recreation.
                            public void onClick(DialogInterface dlg, int which) {
                                infoReady = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dlg) {
                                infoReady = false;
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
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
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
                if (infoReady && trackInfoView != null) {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    titleView.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
                    showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
                    showSection(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
                    showSection(R.id.genre_heading, R.id.genre_line, R.id.genre_text, infoGenre);
                    showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, infoComment);
                    showSection(R.id.path_heading, R.id.path_line, R.id.path_text, infoPath);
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
                        if (!audioItem.uri.equals(lastErrorMessage)) {
                            StreamInfoTask task = new StreamInfoTask(new Audio592129$16(this, audioItem));
                            infoTask = task;
                            task.execute(audioItem.uri);
                        } else {
                            showTrackInfo(audioItem, DownloadResult.none());
                        }
                    } else {
                        Audio592129$17 listener = new Audio592129$17(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetLoadTask task = new AssetLoadTask(listener);
                            infoTask = task;
                            try {
                                // Asset tracks live under the playlist folder.
                                String trackFile = audioItem.uri;
                                if (playlist.folder != null && !"".equals(playlist.folder)) {
                                    trackFile = playlist.folder + "/" + trackFile;
                                }
                                task.execute(getAssets().openFd(trackFile));
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                handler.post(new Audio592129$18(this, audioItem));
                            }
                        } else {
                            AudioItemLoadTask task = new AudioItemLoadTask(listener);
                            infoTask = task;
                            task.execute(audioItem.uri);
                        }
                    }
                } else {
                    handler.post(new Audio592129$19(this));
                }
                break;
        }
    }

    /**
     * A section's heading, divider and text are hidden together when its value is null or empty.
     */
    private void showSection(int headingId, int lineId, int textId, String text) {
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
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        infoTask = null;
        pendingItem = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                String newline = System.getProperty("line.separator");
                // none() stands for "no stream details": only the item title is shown.
                if (result == null || result == DownloadResult.none()) {
                    infoTitle = item.title;
                    infoComment = "";
                } else {
                    if (result.getDescription().length() > 0) {
                        infoTitle = item.title + newline + newline + result.getDescription();
                    } else {
                        infoTitle = item.title;
                    }
                    String status = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
                    status += getString(R.string.metadata_current_listeners, result.currentListeners, result.totalListeners) + newline;
                    status += getString(R.string.metadata_peak_listeners, result.peakListeners) + newline;
                    status += getString(R.string.metadata_max_listeners, result.maxListeners) + newline;
                    status += getString(R.string.metadata_bitrate, result.bitrate);
                    infoComment = status;
                }
                infoArtist = "";
                infoAlbum = "";
                infoGenre = "";
                infoPath = item.uri;
                trackInfoScrollY = 0;
                infoReady = true;
                showDialog(2);
            }
        });
    }

    /**
     * What the $16 to $18 callbacks call: $16 has a stream's info shown; $17 and $18, in this
     * order, drop the finished task, open the dialog at its top and clear the pending item.
     */
    static void access$3300(Audio592129 audio, AudioItem item, DownloadResult result) {
        audio.showTrackInfo(item, result);
    }

    static void access$5300(Audio592129 audio) {
        audio.infoTask = null;
    }

    static void access$5100(Audio592129 audio) {
        audio.trackInfoScrollY = 0;
    }

    static void access$5500(Audio592129 audio) {
        audio.pendingItem = null;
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
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio592151));
        } else {
            adapter.setPlaylist(playlist);
        }
    }

    /**
     * A playlist file older than a day is not loaded; the playlist is expanded again instead.
     */
    private void loadPlaylist() {
        Intent intent = new Intent("com.prilato.OneDirection.popularsong.Audio592129.PlaylistManager.action.LOAD", null, this, Audio592129_PlaylistManager.class);
        intent.putExtra("com.prilato.OneDirection.popularsong.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.prilato.OneDirection.popularsong.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        startService(intent);
    }

    /**
     * The manager builds the playlist from the resource arrays into the template set here, then
     * saves it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.prilato.OneDirection.popularsong.Audio592129.PlaylistManager.action.EXPAND", null, this, Audio592129_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio592129/playlist_3";
        builder.folderMode = Playlist.PlaylistFolderMode.AUTOMATIC;
        builder.id = getClass().getName();
        Audio592129_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.prilato.OneDirection.popularsong.PlaylistManager.extra.FILES_RES_ID", R.array.Audio592129_track_files);
        intent.putExtra("com.prilato.OneDirection.popularsong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio592129_track_titles);
        intent.putExtra("com.prilato.OneDirection.popularsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio592129_track_descriptions);
        intent.putExtra("com.prilato.OneDirection.popularsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio592129_track_types);
        intent.putExtra("com.prilato.OneDirection.popularsong.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.prilato.OneDirection.popularsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.prilato.OneDirection.popularsong.Audio592129.PlaylistManager.action.SAVE", null, this, Audio592129_PlaylistManager.class);
        intent.putExtra("com.prilato.OneDirection.popularsong.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio592129_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    public class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.prilato.OneDirection.popularsong.Audio592129.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)
                    || "com.prilato.OneDirection.popularsong.Audio592129.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist loaded = Audio592129_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    showPlaylist(loaded);
                }
            } else if ("com.prilato.OneDirection.popularsong.Audio592129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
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
        return getString(R.string.Audio592129_activity_title);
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
