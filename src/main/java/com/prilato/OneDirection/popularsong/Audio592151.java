/*
 * Runs an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, next and previous to a bound AudioService as service intents. A second
 * bound AudioCacheService handles downloads, and a background CacheSyncTask brings each track's
 * cache entry in line with the network state and the service's current track. Local broadcasts
 * from the audio service, the ringtone service and the playlist manager drive the controls, seek
 * bar and list. onStart binds both services and registers the receivers, and onStop undoes each of
 * these steps. Shuffle and repeat modes are kept in SharedPreferences and win over the playlist's
 * own values.
 */
package com.prilato.OneDirection.popularsong;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the transport controls, and as the adapter's listener for track
 * taps and per-track context menus. The adapter is created in refreshList with this activity
 * passed in all three roles.
 */
public class Audio592151 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackMenuListener {

    /**
     * Keys in the file from getPrefs. Each holds an enum constant's name, read back with valueOf;
     * PREFS_PLAYLIST_MODE stores the shuffle mode.
     */
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Request code for the system write-settings screen, checked in onActivityResult. It differs
     * from 1, 2 and 3, which are the storage permission request codes.
     */
    private static final int REQUEST_SETTINGS = 50;

    private static boolean defaultEnabled = true;
    /**
     * One helper shared by every instance; isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();

    /**
     * Stays -1 until onCreate fills it from AppNameHelper; share fallbacks pass it to
     * AppNameHelper.getAppName.
     */
    int appNameRes = -1;
    /**
     * These flags gate the ringtone, notification, alarm and share entries. onTrackMenu adds an
     * entry only while its flag is set, and onContextItemSelected checks the flag again before
     * acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the toolbar share action instead of pinning it as
     * always shown.
     */
    private boolean shareVisible = true;

    /**
     * UI
     */
    private int toolbarColor;
    private TextView titleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private String statusText;
    private Toast toast = null;
    /**
     * Both colors start at the same fixed value until applyToolbarColors replaces them.
     * playingColor tints active controls and selected indicators; normalColor tints indicators
     * that are off.
     */
    private int playingColor = -536870913;
    private int normalColor = -536870913;
    /**
     * Each blinker tick applies this value to the current time view and then flips it, so the view
     * shows and hides on alternate ticks.
     */
    private boolean blinkVisible = false;
    /**
     * Read from the default display in onCreate; -1 only until then.
     */
    private int displayRotation = -1;
    /**
     * Content view of dialog 2, kept so onPrepareDialog can fill its fields and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * The track info fields are the dialog's content. They are saved and restored with the
     * instance state, so an open dialog comes back with the same text and scroll offset after
     * recreation.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Permission requests
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist index of the chosen track. The ringtone type comes from
     * pendingRequestCode.
     */
    private int pendingTrackIndex = -1;

    /**
     * Receivers
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver is created and registered in onStart, then unregistered and nulled in onStop;
     * null means not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Service connections
     */
    private boolean serviceBound = false;
    /**
     * serviceBinding is set when bindService is called and serviceBound once connected. onStart
     * checks both so a bind still in progress is not repeated.
     */
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * The connection callback takes over the service's playlist state, starts any pending
     * auto-play, and refreshes the controls.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // The bound service returns a ServiceBinder whose serviceRef supplies the instance.
            // Its get can yield null, which is why the code below checks audioService before using
            // it.
            ServiceBinder binder = (ServiceBinder)iBinder;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // updateSeekBar reads audioService, so it must run after the assignment above.
            updateSeekBar();
            // A service paused on this playlist restarts the blinker, so the paused time keeps
            // flashing after the screen rebinds.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks receives the screen's playlist with auto-start off, so
                // it knows the list but plays nothing yet.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A pending auto-play request is used once and then cleared. An explicit track
                // from the launch intent wins over playing from track 0. As in refreshList, it
                // plays only while the service is stopped, or paused on a different playlist.
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !isSame);
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayPlay) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
            // The indicators are refreshed here because getShuffleMode and getRepeatMode can fall
            // back to the service's values once it is bound.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Connection to the download cache. On connect it chooses the cache file and starts the sync
     * pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder)iBinder;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            // Picks the shared cache file first, then calls mergeAndDelete with this screen's own
            // file name; both names are fixed strings.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio592151_cache.dat");
            // The sync needs cacheService, so it can start only now. startCacheSync also needs the
            // playlist; if that is not loaded yet, refreshList starts the sync later.
            startCacheSync();
        }

        public void onServiceDisconnected(ComponentName name) {
            // pendingTask is cleared with the binding because it belongs to the lost connection.
            cacheBound = false;
            pendingTask = null;
        }

    };

    /**
     * File data
     */
    private boolean configChanging;

    /**
     * List UI
     */
    protected RecyclerView recyclerView;
    /**
     * Used by saveListPosition and restoreListPosition to read and set the scroll position.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Playlist data
     */
    private Playlist playlist;
    private AudioCacheApi pendingTask;
    /**
     * At most one sync pass runs at a time. startCacheSync creates it only when this is null, and
     * onStop cancels it and sets it back to null.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Updated from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Services
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Handlers
     */
    private final Handler handler = new Handler();

    /**
     * Refresh header status
     */
    private MenuItem refreshItem;
    /**
     * Records that a refresh spinner was asked for before the menu existed; onCreateOptionsMenu
     * starts it once the item is there.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the menu. It is true for playlists the manager can
     * expand.
     */
    private boolean needRefresh;
    boolean showingTrackInfo;
    /**
     * The track whose info is being fetched for dialog 3. It is parcelled into the saved state so
     * the fetch can resume after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch. Cancelling dialog 3 or destroying the activity cancels it.
     */
    InfoTaskHolder infoTask;
    /**
     * Declared volatile, so a write from another thread is seen by the next read; isNewUri
     * compares uris against it.
     */
    volatile String lastBadUri;
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. It asks for track 0 once
     * a playlist and service are both present.
     */
    private boolean autoPlayPending;
    /**
     * Explicit track index from the launch intent, or -1. It takes priority over autoPlayPending
     * and is cleared after its first use.
     */
    private int autoPlayTrack = -1;

    // Makes the current time blink while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag flips after every tick, so the view alternates between visible and
                // invisible for as long as the blinker runs.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and the current time along once a second. It reschedules itself only
     * while the service reports playing, so pausing ends the loop, and updateSeekBar starts it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // onStop sets seekBar to null, so a run that fires after the screen has stopped does
            // nothing.
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means there is none yet. The bar is handed -1, which the
                // standard ProgressBar clamps to its minimum, and the text shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * With color -1 the playing color comes from the toolbar theme's text color; any other value
     * is used as it is. If the theme attribute is missing, playingColor keeps its previous value.
     * normalColor is then derived from playingColor as the theme's secondary color, or equals it
     * when there is no theme. onCreate passes -1, and onToolbarSwatchReady passes the swatch text
     * color.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context themedContext = ThemeUtils.createThemedContext(this, themeId);
                playingColor = ThemeUtils.getTextColor(themedContext);
            }
        } else {
            playingColor = color;
        }
        normalColor = playingColor;
        int themeId = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Context themedContext = ThemeUtils.createThemedContext(this, themeId);
            normalColor = ThemeUtils.getSecondaryColor(themedContext, playingColor);
        }
        // Play, pause, title, both time labels, prev and next get playingColor. Shuffle and repeat
        // get normalColor here, but the indicator update methods later retint them to match their
        // mode.
        ImageView icon = (ImageView)findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(playingColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(playingColor, PorterDuff.Mode.SRC_IN);
        }
        TextView label = (TextView)findViewById(R.id.track_title);
        if (label != null) {
            label.setTextColor(playingColor);
        }
        label = (TextView)findViewById(R.id.time_current);
        if (label != null) {
            label.setTextColor(playingColor);
        }
        icon = (ImageView)findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(playingColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(playingColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        label = (TextView)findViewById(R.id.time_total);
        if (label != null) {
            label.setTextColor(playingColor);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        applySoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Below API 23 there is no separate write-settings grant, so the check always passes there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Remembers the request, then checks storage permission. There are three outcomes. A rationale
     * dialog asks first, a direct request reports back to onRequestPermissionsResult under the
     * same code, or with the grant already held setTrackAs runs at once. For example, requestCode
     * 2 with index 5 sets track 5 as the notification sound.
     */
    private void applySoundWithPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode is used as the request code, so the
                                        // permission result maps back to the sound type chosen.
                                        ActivityCompat.requestPermissions(Audio592151.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    // Anything other than OK, including the negative button,
                                    // abandons the request just like a cancel.
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dlg) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Request code to ringtone type: 1 is TYPE_RINGTONE, 2 is TYPE_NOTIFICATION, 3 is
            // TYPE_ALARM. Other codes do nothing, but the pending state is still cleared.
            switch (requestCode) {
                case 1:
                    setTrackAs(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAs(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAs(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }

    }

    /**
     * Receives the item and its fetch result, clears the fetch state at once, then posts the
     * dialog work to the handler. The posted step dismisses progress dialog 3, builds the text and
     * opens dialog 2. For a stream result with description "Hits", the title becomes the item
     * title, a blank line, then "Hits". The status text lists online or offline, current and total
     * listeners, peak, max and bitrate, one per line.
     */
    void showTrackInfo(AudioItem item, DownloadResult result) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String newline = System.getProperty("line.separator");
                    // The none() result, compared by identity, is treated like null: only the item
                    // title is shown, with no stream status.
                    if (result == null || result == DownloadResult.none()) {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    } else {
                        if (result.getDescription().length() > 0) {
                            trackTitle = item.title + newline + newline + result.getDescription();
                        } else {
                            trackTitle = item.title;
                        }
                        // online is an int flag; any nonzero value selects the online string.
                        String status = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
                        status += getString(R.string.metadata_current_listeners, result.currentListeners, result.totalListeners) + newline;
                        status += getString(R.string.metadata_peak_listeners, result.peakListeners) + newline;
                        status += getString(R.string.metadata_max_listeners, result.maxListeners) + newline;
                        status += getString(R.string.metadata_bitrate, result.bitrate);
                        trackShoutcast = status;
                    }
                    // Artist, album and year are always blank on this path, so onPrepareDialog
                    // hides those three sections.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    // A new dialog starts at the top; only a restored one reuses a saved scroll
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUri(item.uri);
                }
            });
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Back or an
     * outside touch goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Builds the text used when sharing a track. The title is followed by whichever details exist,
     * in parentheses. Title "Song" with artist "A" and album "B" gives "Song (A, B)", and a year
     * alone gives "Song (year)". A remote item gets its uri appended after a space. An untitled
     * item falls back to its uri. The result is always passed through the listening_to format
     * string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details are joined with ", " in the fixed order artist, album, year, skipping
                // empty ones, so no stray comma appears.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // The title is non-empty in this branch, so a remote item always reads as the
                // title, a space, then the uri.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the screen playlist to the service and starts it at the playlist's current index,
     * or 0 without a playlist. Pause and stop only send their actions. Prev and next go through
     * the service when it holds this playlist; otherwise they move only the local cursor and
     * redraw the list. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to
     * OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.prilato.OneDirection.popularsong.extra.TRACK_INDEX", currentIndex);
                    // Player type 0 is sent here and in every other play or start intent in this
                    // class.
                    intent.putExtra("com.prilato.OneDirection.popularsong.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    // Records a play event with category Audio, action Play and the screen name as
                    // label.
                    Analytics.track("Audio", "Play", "Audio592151");
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // isCurrentPlaylistPlaying is true whenever the service holds this playlist,
                // whatever its play state, so a paused service still handles prev.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // The MANUAL reason is passed to the playlist's next with no service involved;
                    // the adapter redraw then shows the new current row.
                    playlist.next(Playlist.TrackChangeReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Info only records pendingItem and opens dialog 3; onPrepareDialog for id 3 starts
            // the actual fetch.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                playTrackAt(index);
                getEventKey();
                getActivityTitleForAnalytics();
                Analytics.track("Audio", "Play", "Audio592151");
                break;
            }
            // When system settings may be written, the flow goes straight to the storage
            // permission step. Otherwise the user is first sent to the write-settings screen, and
            // onActivityResult picks the flow back up.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(1, index);
                    } else {
                        requestSettingsPermission(1, index);
                    }
                }
                break;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(2, index);
                    } else {
                        requestSettingsPermission(2, index);
                    }
                }
                break;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(3, index);
                    } else {
                        requestSettingsPermission(3, index);
                    }
                }
                break;
            }
            // Shares one track's text. An empty message falls back to listening_to with the app
            // name. No intent is started when the playlist or the item is missing.
            case 4: {
                Intent intent = null;
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String message = buildNowPlayingText(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Download-then-play: builds a PLAY intent for the track, wraps it in a PendingIntent,
            // and hands it to the cache so playback can start once the file is downloaded. Live
            // streams and items that are not downloadable are skipped. A bound cache gets a direct
            // call; otherwise a DOWNLOAD service intent with AUTOPLAY true carries the same
            // PendingIntent.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem == null || !audioItem.isDownloadable() || audioItem.source.isLive()) {
                        break;
                    }
                    // PendingIntent matching ignores extras, so a fresh request code keeps this
                    // one from reusing an earlier PendingIntent with different extras.
                    int requestCode = UniqueIds.next();
                    Playlist playlistCopy = playlist;
                    String titleCopy = audioItem.title;
                    Intent intent = new Intent("com.prilato.OneDirection.popularsong.audio.action.PLAY", null, this, AudioService.class);
                    intent.putExtra("com.prilato.OneDirection.popularsong.extra.TRACK_INDEX", index);
                    intent.putExtra("com.prilato.OneDirection.popularsong.extra.PLAYER_TYPE", 0);
                    if (playlistCopy != null) {
                        intent.putExtra("com.prilato.OneDirection.popularsong.extra.PLAYLIST_ID", playlistCopy.id);
                    }
                    intent.putExtra("com.prilato.OneDirection.popularsong.extra.PLAYLIST_MANAGER_PREFIX", Audio592151_PlaylistManager.getActionPrefix());
                    if (titleCopy != null && !titleCopy.isEmpty()) {
                        intent.putExtra("com.prilato.OneDirection.popularsong.extra.TITLE", titleCopy);
                    }
                    // A second PendingIntent lets the play intent reload this screen's playlist
                    // file; it gets its own unique request code for the same reason.
                    Intent loadIntent = Audio592151_PlaylistManager.createLoadIntent(this, "Audio592151_playlist.json");
                    intent.putExtra("com.prilato.OneDirection.popularsong.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0));

                    PendingIntent pendingIntent
                            = PendingIntent.getService(this, requestCode, intent, 0);

                    if (pendingIntent != null) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true, pendingIntent);
                        } else {
                            Intent svc = new Intent("com.prilato.OneDirection.popularsong.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            svc.putExtra("com.prilato.OneDirection.popularsong.extra.FROM_URI", audioItem.uri);
                            svc.putExtra("com.prilato.OneDirection.popularsong.extra.AUTOPLAY", true);
                            svc.putExtra("com.prilato.OneDirection.popularsong.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(svc);
                        }
                        getEventKey();
                        getActivityTitleForAnalytics();
                        Analytics.track("Audio", "Play", "Audio592151");
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }

                break;
            }
            // Download only, with autoplay false. A bound cache is called directly; otherwise the
            // cache service is started with a DOWNLOAD intent.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem == null || !audioItem.isDownloadable() || audioItem.source.isLive()) {
                        break;
                    }
                    if (cacheService != null) {
                        cacheService.downloadFile(audioItem.uri);
                    } else {
                        Intent svc = new Intent("com.prilato.OneDirection.popularsong.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        svc.putExtra("com.prilato.OneDirection.popularsong.extra.FROM_URI", audioItem.uri);
                        svc.putExtra("com.prilato.OneDirection.popularsong.extra.AUTOPLAY", false);
                        startService(svc);
                    }
                }
                break;
            }
            // Cancelling needs a bound cache; with no binding nothing happens.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Pause and stop act only when the service holds this playlist and the chosen index is
            // playable. Auto-start is turned off first.
            case 16: {
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // Reset: when the service holds this playlist and the index is playable, playback
            // seeks to 0 and the cached size is zeroed. Otherwise only the cached size is zeroed,
            // if the cache is bound. The list redraws when either branch ran.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean reload = playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(index);
                    if (reload) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getItemUri(index), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getItemUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deleting a cached file goes through the bound cache if there is one, else through a
            // DELETE service intent naming the uri.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent svc = new Intent("com.prilato.OneDirection.popularsong.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            svc.putExtra("com.prilato.OneDirection.popularsong.extra.FROM_URI", audioItem.uri);
                            startService(svc);
                        } else {
                            cacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);

        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio592151_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id the inflated layout gives its own root.
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up once and cached; updatePlayPauseButtons also fills them if
        // they are still null.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameRes == -1) {
            appNameRes = AppNameHelper.getAppNameRes(this);
        }
        boolean fromNotification = false;
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            // These keys must match those written in onSaveInstanceState, including the spelling
            // "LastBad7Html".
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // An info fetch that was under way also counts as pending track info; it shortens the
            // playlist age limit below.
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text goes back into the title view at once, before any service
            // state arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives -1, meaning no explicit track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Recreation after rotation has saved state, so auto-play happens only on a fresh launch.
        // Opening from a notification also skips it.
        autoPlayPending = (savedInstanceState == null && !fromNotification);
        // While the manager is already loading or expanding, no new request is sent; its finishing
        // broadcast delivers the playlist.
        if (!Audio592151_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.hasResources(this, R.array.Audio592151_track_types, R.array.Audio592151_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // DateUtils.DAY_IN_MILLIS is passed normally and 0 while a track info dialog is
                // showing or being fetched.
                long maxAge = (!showingTrackInfo && !trackInfoPending) ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylistIfStale(maxAge);
            } else {
                // Without expandable resources the playlist is built at once from the resource
                // arrays, with this screen's folder, the saved modes and the class name as id.
                // expandPlaylist uses the same folder and id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio592151/playlist_5";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Audio592151_track_files, R.array.Audio592151_track_titles, R.array.Audio592151_track_descriptions, R.array.Audio592151_track_types);
                resourceBuilder.folderMode = Playlist.PlaylistFolderMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // Only a fresh create recomputes these flags while the manager is busy; a restored
            // instance keeps the saved values.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasResources(this, R.array.Audio592151_track_types, R.array.Audio592151_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio592151_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.show(this, adLayout);
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Theme colors are applied first; onToolbarSwatchReady can replace them later.
        applyToolbarColors(-1);
    }

    /**
     * Builds the managed dialogs. Id 2 is track info and id 3 is the progress shown while info is
     * fetched. The platform creates each once and calls onPrepareDialog before every show;
     * removeDialog(3) discards the progress dialog so it is built fresh next time.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dlg, int which) {
                                // Cleared on OK and on cancel, so a closed dialog is not reopened
                                // from saved state.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                       public void onCancel(DialogInterface dlg) {
                                                           // Cancelling the progress dialog stops the fetch and
                                                           // clears the item. It then removes dialog 3 so no
                                                           // stale instance is kept.
                                                           if (infoTask != null) {
                                                               infoTask.cancel(true);
                                                               infoTask = null;
                                                               pendingItem = null;
                                                               removeDialog(3);
                                                           }
                                                       }
                                                   });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            // refreshItem must be set before startRefreshAnimation, which otherwise only records
            // the request again.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Called when a delayed ad finishes loading; shows it in the same layout slot used at create
     * time.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.show(this, adLayout);
    }

    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingTitle = audioService.getTrackTitle();
                    if (nowPlayingTitle != null && nowPlayingTitle.length() > 0 && !nowPlayingTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlayingTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += audioItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        message = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                Analytics.track("Audio", "Refresh", "Audio592151");
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on:
                // The shuffle entries leave handled false, so the superclass is still called after
                // the mode changes.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat entries count as handled only when a playlist exists; the mode is not
                // changed otherwise.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The scroll position is saved here because the playlist can be rebuilt before the screen
     * returns.
     */
    public void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;

    }

    /**
     * For id 2, every section is filled from the track fields and hidden when its text is empty.
     * The description section also restores the scroll offset. For id 3, the fetch starts. A live
     * stream gets a stream info task unless its uri equals lastBadUri. Asset tracks read tags
     * through an asset file descriptor, and other tracks by uri.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty title shows the track_has_no_title string.
                        titleView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                    }
                    final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist == null || trackArtist.length() <= 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum == null || trackAlbum.length() <= 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackYear == null || trackYear.length() <= 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast == null || trackShoutcast.length() <= 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription == null || trackDescription.length() <= 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        // Posted so the scroll is applied after layout, once the
                                        // text height is known.
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            case 3:
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        // A uri equal to lastBadUri skips the network call; the dialog opens at
                        // once with the none() result.
                        if (isNewUri(audioItem.uri)) {
                            pendingItem = audioItem;
                            StreamInfoTask task = new StreamInfoTask(new Audio592151_StreamInfoCallback(this, audioItem));
                            infoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, DownloadResult.none());
                        }
                    } else {
                        pendingItem = audioItem;
                        Audio592151_TagsCallback listener = new Audio592151_TagsCallback(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetLoadTask task = new AssetLoadTask(listener);
                            infoTask = task;
                            try {
                                // Asset tracks live under the playlist folder. For example, folder
                                // "Audio592151/playlist_5" with uri "a.mp3" opens
                                // "Audio592151/playlist_5/a.mp3". An empty or null folder uses the
                                // uri as given. A dialog restored after a rotation can come
                                // before the playlist is loaded again; the screen's folder serves.
                                String trackFile = audioItem.uri;
                                String playlistFolder = playlist != null ? playlist.folder : "Audio592151/playlist_5";
                                if (playlistFolder != null && !"".equals(playlistFolder)) {
                                    trackFile = playlistFolder + "/" + trackFile;
                                }
                                AssetFileDescriptor assetFile = getAssets().openFd(trackFile);
                                task.execute(new AssetFileDescriptor[]{assetFile});
                            } catch (IOException ex) {
                                // If the asset cannot be opened, the fetch state is cleared so
                                // nothing waits on it, and a callback is posted for the missing
                                // asset.
                                ex.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio592151_NoAssetCallback(this, audioItem));
                                }
                            }
                        } else {
                            AudioItemLoadTask task = new AudioItemLoadTask(listener);
                            infoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // No pending item, as when dialog 3 is prepared without a chosen track, posts
                    // the no-item callback.
                    if (handler != null) {
                        handler.post(new Audio592151_NoItemCallback(this));
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onTrackMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasPhone()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reload();
            PlaylistStatus status = Audio592151_PlaylistManager.readStatus(this);
            switch (status) {
                case EXPANDED:
                    expandPlaylist();
                    break;
                case SAVED:
                    loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
                    break;
                default:
                    break;
            }
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read only while the info dialog is open; otherwise the last stored
     * offset is written.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the audio service with a START intent unless bound or binding,
     * binds the cache, and registers the three receivers. On the first start audioService is still
     * null, so updateSeekBar shows the idle state until the connection calls it again.
     */
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service for the binding, so it exists while the screen
            // is started.
            Intent intent = new Intent("com.prilato.OneDirection.popularsong.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.prilato.OneDirection.popularsong.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.prilato.OneDirection.popularsong.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.prilato.OneDirection.popularsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.prilato.OneDirection.popularsong.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.prilato.OneDirection.popularsong.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.prilato.OneDirection.popularsong.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.prilato.OneDirection.popularsong.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.prilato.OneDirection.popularsong.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.prilato.OneDirection.popularsong.Audio592151.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.prilato.OneDirection.popularsong.Audio592151.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.prilato.OneDirection.popularsong.Audio592151.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.prilato.OneDirection.popularsong.Audio592151.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.prilato.OneDirection.popularsong.Audio592151.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the sync, unbinds both services and unregisters the receivers. Finally it drops
     * cached views and stops the spinner.
     */
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio592151_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping these views makes setTrackTitle and updateSeekBar look them up again after the
        // next start.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A bgColor of -1 leaves the controls background unchanged; the text color is always passed on
     * to applyToolbarColors.
     */
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    protected void onUserLeaveHint() {

    }

    /**
     * Supplies the layout that the base activity installs.
     */
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A named prefs file for the shuffle and repeat modes. List position and player state go to
     * the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.prilato.OneDirection.popularsong.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, with the playlist's
     * player state and current index. commit writes at once, before the activity can go away.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // Save the current listview position so it can be restored if the activity is recreated.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    // Preserve state info
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * False without a bound cache or with an empty name; otherwise checks the file at the cache
     * service's path for that name.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Resets the bar and text to zero, finding the seek bar again if onStop dropped it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Gives the service a newly loaded playlist while keeping its place. If the service list
     * differs from the old screen list, the new one must be the same list by isSameAs, or nothing
     * changes. The index comes from the service list when its item matches the service's current
     * item. Otherwise the new list is searched by item, then by uri. For example, a service at
     * index 3 on a matching item keeps 3. An index -1 with the item found at 5 gives 5.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's player state is copied so the new list shows the same playing or
                // paused row.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // Reached also when the service has no playlist; the new playlist is then simply
            // installed.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Registered in onStart for the ringtone service's set and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.prilato.OneDirection.popularsong.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.prilato.OneDirection.popularsong.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Runs on a background thread and reads the activity's fields directly. Stored entries stay
     * marked downloaded only on Wi-Fi with the file present. DOWNLOADED entries become stored when
     * that holds, else NONE. On cellular, queued items start downloading. The service's current
     * track gets STREAMING, PLAYING or PAUSED, and other playing entries become STOPPED. It
     * returns whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio592151 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // The network type is read once per pass, so every item is judged by the same
                // state.
                boolean isWifi = NetworkState.isWifi();
                boolean isCellular = NetworkState.isCellular();
                if (activity.audioService != null) {
                    boolean sameAs = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, none() is used as the current item, so
                    // no row matches it.
                    AudioItem currentItem = sameAs ? activity.audioService.getCurrentItem() : AudioItem.none();
                    int size = activity.playlist.size();
                    // The loop checks isCancelled each step, so onStop's cancel stops a long pass
                    // early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean matches = item.matches(currentItem);
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cached = activity.cacheService.getItem(uri);
                                if (cached.stored) {
                                    // A stored entry, for example on cellular or with its file
                                    // gone, is marked not downloaded.
                                    if (!(isWifi && activity.cacheFileExists(cached.fileName))) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        updated = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isWifi && activity.cacheFileExists(cached.fileName)) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = cached.state;
                                // QUEUED items start downloading on cellular, but only if they are
                                // downloadable and not live.
                                if (isCellular && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!sameAs || !matches)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            if (sameAs && matches) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cached = activity.cacheService.getItem(uri);
                                if (cached.stored) {
                                    if (isWifi && activity.cacheFileExists(cached.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemDownloaded(uri, false);
                                } else {
                                    if (cached.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isWifi && activity.cacheFileExists(cached.fileName)) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread, so it can redraw the list; a cancelled pass or one with no
            // change leaves the list as it is.
            Boolean updated = (Boolean)result;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Seeds the manager with an empty playlist carrying this screen's folder, modes and id, then
     * asks it to expand from the resource arrays. It also asks the manager to save the result to
     * the playlist file. The result arrives as PLAYLIST_EXPANDED or an ERROR broadcast, and the
     * spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.prilato.OneDirection.popularsong.Audio592151.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio592151_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio592151/playlist_5";
        builder.folderMode = Playlist.PlaylistFolderMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio592151_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.prilato.OneDirection.popularsong.PlaylistManager.extra.FILES_RES_ID", R.array.Audio592151_track_files);
        intent.putExtra("com.prilato.OneDirection.popularsong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio592151_track_titles);
        intent.putExtra("com.prilato.OneDirection.popularsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio592151_track_descriptions);
        intent.putExtra("com.prilato.OneDirection.popularsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio592151_track_types);
        intent.putExtra("com.prilato.OneDirection.popularsong.PlaylistManager.extra.FILENAME", "Audio592151_playlist.json");
        intent.putExtra("com.prilato.OneDirection.popularsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved playlist file with the given age in milliseconds. The
     * reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxLocalFileAgeMillis) {
        Intent intent = new Intent("com.prilato.OneDirection.popularsong.Audio592151.PlaylistManager.action.LOAD", null, this, Audio592151_PlaylistManager.class);
        intent.putExtra("com.prilato.OneDirection.popularsong.PlaylistManager.extra.FILENAME", "Audio592151_playlist.json");
        intent.putExtra("com.prilato.OneDirection.popularsong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxLocalFileAgeMillis);
        startService(intent);
    }

    /**
     * The playlist reaches the manager through its static setCurrentPlaylist, set before the SAVE
     * intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.prilato.OneDirection.popularsong.Audio592151.PlaylistManager.action.SAVE", null, this, Audio592151_PlaylistManager.class);
        intent.putExtra("com.prilato.OneDirection.popularsong.PlaylistManager.extra.FILENAME", "Audio592151_playlist.json");
        Audio592151_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio592151_activity_title);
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

    /**
     * loadSavedShuffleMode returns non-null whenever the prefs exist, since its default is
     * SEQUENTIAL. The playlist, service and constant fallbacks are reached only when getPrefs
     * gives null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString(PREFS_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Same pattern as the shuffle mode, with OFF as the default and the same valueOf rule.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
                : null;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Lowercases the category, giving "audio_event".
     */
    private static String getEventKey() {
        String eventCategory = "Audio";
        return eventCategory.toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasPhone() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            return true;
        }
    }

    /**
     * Only compares playlists; a stopped or paused service on this list still counts.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Starts the cache sync once the download cache is bound and the screen has its playlist. It
     * runs once a start: onStop cancels and clears it.
     */
    private void startCacheSync() {
        if (cacheSyncTask == null && playlist != null && cacheService != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Binds the playlist to the list and restores the saved scroll position, then uses any pending
     * auto-play request. Auto-play only happens while the service is stopped, or while it is paused
     * on a different playlist. A service paused on this same playlist keeps its position.
     * autoPlayTrack is always consumed here once the service is bound. autoPlayPending is cleared
     * only when one of the two auto-play branches ran.
     */
    private void refreshList() {
        startCacheSync();
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio592151, true));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist == null || audioService == null) {
            return;
        }
        if (autoPlayTrack >= 0) {
            boolean isSame = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            boolean isSame = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                playTrackAt(0);
            }
        } else {
            return;
        }
        autoPlayPending = false;
    }

    private void restoreListPosition() {
        // Restore the current listview position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Moves the local cursor, then plays only if the adapter has an item at that index and the
     * service is known. The service gets this playlist with auto-start off and a play intent with
     * the index. If it is not bound, the same intent is used to bind; otherwise the seek bar
     * refreshes.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.prilato.OneDirection.popularsong.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes updateSeekBar set the new track title instead
            // of keeping the old one.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, updates the indicator, and stores the
     * name. The message is toasted only when it is non-empty; menu selections pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and for ringtones a phone. Each failure shows a toast. Otherwise SetRingtoneService
     * gets the item, the playlist folder and the type.
     */
    private void setTrackAs(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.prilato.OneDirection.popularsong.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.prilato.OneDirection.popularsong.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.prilato.OneDirection.popularsong.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * SHUFFLE reorders the local playlist and, unless it matches, the service's playlist.
     * SEQUENTIAL only changes the mode fields and does no reordering here. The name is stored and
     * the message toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle unless the service playlist matches the displayed one.
                boolean shuffle = true;
                if (playlist != null) {
                    shuffle = !audioServicePlaylist.matches(playlist);
                }
                if (shuffle) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Only SHUFFLE keeps the current drawable, tinted playingColor. Other modes restore the
     * shuffle icon tinted normalColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(playingColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon. ONE_TRACK and ALL_TRACKS end up tinted playingColor,
     * since the last setColorFilter call wins. OFF and any other mode use normalColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(playingColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(playingColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The pause button shows only while playing on this playlist; otherwise play shows. Exactly
     * one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The blinker may have left the time hidden, so after stopping it the view is set visible
     * again.
     */
    private void showCurrentTime() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onTrackSelected(int index) {
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getEventKey();
        getActivityTitleForAnalytics();
        Analytics.track("Audio", "Play", "Audio592151");
    }

    /**
     * Shows a progress bar as the refresh item's action view. If the menu is not built yet, the
     * request is recorded in startProgressWhenReady and onCreateOptionsMenu replays it.
     */
    private void startRefreshAnimation() {
        boolean startPending = false;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
        } else {
            startPending = true;
        }
        startProgressWhenReady = startPending;
    }

    /**
     * Clears the action view and any recorded request, so a later menu build does not start a
     * spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Maps a RingtoneManager type to its label string; any other type throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        int resid;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resid = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resid = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resid = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resid);
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED; a read-only mount does not
     * count.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Ignores every broadcast unless the service holds this playlist. STATE_CHANGED updates
     * buttons, time, blink and title, then redraws the list. POSITION_CHANGED moves the bar.
     * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows the message as the title.
     * TRACK_CHANGED changes nothing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.prilato.OneDirection.popularsong.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.prilato.OneDirection.popularsong.extra.STATE");
                intent.getIntExtra("com.prilato.OneDirection.popularsong.extra.PLAYER_TYPE", 0);
                // valueOf needs a PlayerState name in the STATE extra; a missing or unknown name
                // throws.
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        showCurrentTime();
                        if (statusText != null) {
                            // After a stop the title is cleared, except when it already shows the
                            // no_track text.
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        break;
                    // Pausing does not call showCurrentTime, so the blinking continues until a
                    // Stopped, Preparing or Playing broadcast.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.prilato.OneDirection.popularsong.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.prilato.OneDirection.popularsong.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.prilato.OneDirection.popularsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.prilato.OneDirection.popularsong.extra.NOW_PLAYING_TEXT");
                // Text that arrives after a stop is dropped unless the title still reads no_track.
                // An empty text shows the no_track string.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null
                            && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if (!"com.prilato.OneDirection.popularsong.broadcast.TRACK_CHANGED".equals(action)
                    && "com.prilato.OneDirection.popularsong.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.prilato.OneDirection.popularsong.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * LOADED and EXPANDED adopt the manager's playlist with the saved modes, sync it to the
     * service and refresh the list and indicators. LOADED also saves it back and updates the seek
     * bar and blink, while EXPANDED stops the spinner. NOT_LOADED starts an expansion, and
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.prilato.OneDirection.popularsong.Audio592151.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isSame is computed against the old playlist, before it is replaced below. It is
                // true when the service holds no playlist or the same list.
                boolean isSame = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio592151_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is written straight back through the manager's SAVE
                    // action.
                    savePlaylist();
                    // If the service was on the old list, or had none, it is pointed at the new
                    // object and restarts counting from index 0.
                    if (isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.prilato.OneDirection.popularsong.Audio592151.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.prilato.OneDirection.popularsong.Audio592151.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSame = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio592151_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.prilato.OneDirection.popularsong.Audio592151.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.prilato.OneDirection.popularsong.Audio592151.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorName = intent.getStringExtra("com.prilato.OneDirection.popularsong.PlaylistManager.extra.STATUS");
                if (errorName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Looks the view up on first use and caches it; a layout without it makes this a no-op.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * One toast is reused, so a new message replaces the shown one instead of queuing behind it.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Null is never new; any other uri is new unless it equals lastBadUri.
     */
    private boolean isNewUri(String uri) {
        return uri != null && !uri.equals(lastBadUri);
    }

    /**
     * Always looks the seek bar up again. With the service on this playlist the bar is enabled,
     * and for a loaded track it gets the duration, position, both times and the title. The update
     * loop starts while playing. Otherwise the bar is disabled, zeroed and labelled no_track, and
     * the list redraws.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view is not cached or still reads
                    // no_track; other status text is kept.
                    if (titleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    } else if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    String text = "";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    int duration = audioService.getDuration();
                    text = "0:00";
                    // A duration of -1 leaves the total at 0:00.
                    if (duration != -1) {
                        text = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(text);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags (fromUser) seek. Progress set from code, including the
                        // once-a-second updates, is ignored here.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // The play and pause buttons follow the service's live playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                showCurrentTime();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The text is also kept in statusText, which is saved with the instance and checked against
     * no_track elsewhere.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Records the request, then asks the user to allow system settings writes. OK opens the system
     * write-settings screen for this package, and onActivityResult continues under
     * REQUEST_SETTINGS. Cancel or any other choice clears the pending values.
     */
    private void requestSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri names this app, so the settings screen opens on
                                // its own entry.
                                intent.setData(Uri.parse("package:com.prilato.OneDirection.popularsong"));
                                startActivityForResult(intent, REQUEST_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dlg) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

}
