/*
 * Runs an audio player screen: it lists a playlist's tracks in a RecyclerView, drives a bound
 * AudioService through direct calls and startService intents, and keeps the state of an
 * AudioCacheService download cache in step with that list. The playlist is either built at once
 * from resource arrays or requested from Audio592149_PlaylistManager, whose results come back as
 * local broadcasts to PlaylistManagerReceiver. onStart binds both services and registers the three
 * receivers, and onStop saves the list, cancels the cache sync, unbinds and unregisters, so
 * service and receiver fields are only live between those calls. Shuffle and repeat modes are
 * stored in shared preferences and copied into both the screen's playlist and the service's.
 * Per-track context menu actions reach onContextItemSelected by group ID and set sounds, share,
 * show track info, download or control playback.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * Audio592149 activity.
 */
public class Audio592149 extends AndromoActivity implements
        View.OnClickListener, AudioListAdapter.OnTrackClickListener,
        AudioListAdapter.OnTrackMenuListener {

    // ----------------------------------------------------------------------
    // Fields
    // ----------------------------------------------------------------------

    private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();

    /**
     * Application name resource ID.
     */
    int appNameRes = -1;

    /**
     * Name of the audio cache file.
     */
    private static final String AUDIO_CACHE_NAME = "Audio592149_cache.dat";
    /**
     * Passed as the file name extra to every load, save and expand request and to
     * createLoadIntent, so all of them read and write one playlist file.
     */
    private static final String PLAYLIST_FILENAME = "Audio592149_playlist.json";
    /**
     * Named preference file holding only the shuffle and repeat modes; scroll position and player
     * state go to the activity's own getPreferences file instead.
     */
    private static final String PREFS_NAME = "com.prilato.OneDirection.popularsong.AudioActivity";
    /**
     * Stores ShuffleMode.name(); loadShuffleMode passes the stored string straight to valueOf, so
     * anything written here must be an exact constant name.
     */
    private static final String PREF_SHUFFLE = "PLAYLIST_MODE";
    /**
     * Stores RepeatMode.name(), read back the same way through valueOf in loadRepeatMode.
     */
    private static final String PREF_REPEAT = "REPEAT_MODE";
    private static final String EVENT_CATEGORY = "Audio";
    /**
     * Key in the getPreferences file for the first fully visible row, written by saveListState and
     * read by restoreListScroll.
     */
    private static final String LIST_INDEX_KEY = "listIndex";

    /**
     * Pending permission request and the track it applies to.
     */
    private int pendingRequestCode = -1;
    /**
     * Both pending values use -1 for "nothing pending"; onActivityResult only replays a request
     * when neither is -1, and every finished, denied or cancelled path resets both.
     */
    private int pendingTrackIndex = -1;

    /**
     * Player type read from the podcast preferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Last text given to setTrackTitle; kept even when the title view is missing, saved across
     * rotation, and compared with the no_track string to decide whether the service's title may
     * replace it.
     */
    private String statusText;
    /**
     * A single Toast is reused so a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;

    /**
     * Toolbar background color.
     */
    private int toolbarColor;
    /**
     * defaultColor tints controls and switched-on indicators, accentColor tints switched-off
     * indicators; both start equal and are recomputed by applyThemeColors.
     */
    private int defaultColor = 0xdfffffff, accentColor = defaultColor;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; it decides whether
     * playTrack must bind or can just refresh the views.
     */
    private boolean serviceBound = false;
    /**
     * Stops onStart from issuing a second bind while one is still outstanding; onStop clears it
     * only when the connection had completed.
     */
    private boolean bindingStarted = false;

    /**
     * Flags for features.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Controls only the share action in the options menu; shareEnabled above gates the per-track
     * share entry.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Time blinker state field. Used to alternate the visibility of the time label.
     */
    private boolean blinkState = false;

    /**
     * Track whose info is being fetched, if any.
     */
    AudioItem trackInfoItem;
    /**
     * Async fetch behind the "getting track info" dialog; cancelled when that dialog is cancelled
     * or the activity is destroyed, and cleared by showTrackInfo once a result is shown.
     */
    InfoTaskHolder pendingTask;
    /**
     * A live stream whose URI equals this value skips the network fetch in onPrepareDialog; it is
     * kept in the saved instance state so the rule holds after rotation.
     */
    volatile String lastBadUri;
    /**
     * The trackInfo fields are the content of the info dialog: onPrepareDialog reads them on every
     * show and onSaveInstanceState stores them so the dialog can be rebuilt after rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the description area, read from the scroll view when state is saved and
     * reapplied after the dialog is laid out again.
     */
    int trackInfoScrollY;
    /**
     * True when the track type and file arrays exist; it selects the PlaylistManager load path,
     * the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Remembers a request to show the refresh spinner that came before the menu existed;
     * onCreateOptionsMenu shows it once the refresh item is found.
     */
    private boolean progressPending;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item is kept or removed from the menu.
     */
    private boolean needRefreshAction;
    /**
     * True only on a fresh launch that did not come from a notification; refreshAdapter or
     * onServiceConnected consumes it once both a playlist and the service are present.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainedInstance;

    /**
     * The recyclerView.
     */
    protected RecyclerView recyclerView;

    /**
     * The layout manager for the recyclerView.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Handler for posting to the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Null until the menu is built, and null whenever the refresh item has been removed, which
     * makes showRefreshItem fall back to progressPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * These view references are looked up lazily; onStop drops trackTitleView and seekBar so the
     * next use finds the current views again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * True while the info dialog is showing; its OK and cancel handlers clear it, and onCreate
     * restores it from the saved state.
     */
    boolean showingTrackInfo;
    /**
     * Each receiver field is non-null exactly while that receiver is registered with
     * broadcastManager, which is between onStart and onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Screen rotation read from the default display in onCreate; -1 when no display was returned.
     */
    private int displayRotationValue = -1;
    private LocalBroadcastManager broadcastManager;
    /**
     * The screen's own playlist; onServiceConnected may swap it for the service's object when both
     * describe the same list, and the playlist receiver replaces it on every load or expand.
     */
    private Playlist playlist;
    /**
     * Non-null while a cache sync has been started in this start cycle; onStop cancels it and sets
     * it back to null so the next start runs a fresh one.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1; it is played once and
     * then reset, whether or not playback could start.
     */
    private int autoPlayTrack = -1;
    /**
     * Taken from the binder in onServiceConnected and only set to null in onDestroy, so after
     * onStop it still refers to the last service until a new connection arrives.
     */
    private AudioService audioService;
    private boolean cacheServiceBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi pendingPlaylistTask;
    /**
     * Set when the cache service connects; when null, cache actions fall back to starting
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * Content view of the info dialog, inflated in onCreateDialog and searched by onPrepareDialog
     * and onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Blinker helper instance.
     */
    private Blinker blinkHelper = new Blinker(new Runnable() {
        // Each run flips the time label between visible and invisible, which makes the paused time
        // blink.
        @Override public void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // Toggled after use, so the first run with blinkState false hides the label and
                // the next one shows it again.
                blinkState = !blinkState;
            }
        }
    });

    // ----------------------------------------------------------------------

    private String getListeningText(AudioItem item) {
        // With a null item the text stays empty, but the result is still the listening_to format
        // with an empty argument, so callers testing for length zero never see an empty string.
        String listeningText = "";

        if (item != null) {
            String trackName = item.title;

            if (trackName != null && trackName.length() > 0) {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean haveArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean haveAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean haveYear = (trackYear != null && trackYear.length() > 0);

                // Details are joined in the order artist, album, year inside brackets; for example
                // title "Song", artist "A", no album and year "2001" gives "Song (A, 2001)".
                if (haveArtist || haveAlbum || haveYear) {
                    String s = trackName + " (";

                    if (haveArtist) {
                        s += trackArtist;

                        if (haveAlbum) {
                            s += ", " + trackAlbum;
                        }

                        if (haveYear) {
                            s += ", " + trackYear;
                        }
                    } else if (haveAlbum) {
                        s += trackAlbum;

                        if (haveYear) {
                            s += ", " + trackYear;
                        }
                    } else if (haveYear) {
                        s += trackYear;
                    }

                    trackName = s + ")";
                }

                // Remote items get their URI appended after a space, so a shared text also carries
                // where the track can be reached.
                if (item.isRemote()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }

                    trackName += item.uri;
                }

                listeningText = trackName;
            } else {
                // Without a title only the item's URI is used, and with neither the listening text
                // stays empty.
                String fileName = item.uri;

                if (fileName != null && fileName.length() > 0) {
                    listeningText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, listeningText);
    }

    // ----------------------------------------------------------------------
    // Runnables
    // ----------------------------------------------------------------------

    /*
     * Shows the track info of a live stream.
     * Occurs on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // Clearing these first marks the fetch as finished, so a rotation after this point neither
        // saves the item nor starts the fetch again.
        pendingTask = null;
        trackInfoItem = null;

        if (uiHandler != null) {
            // The dialog work is posted to the UI handler, so it runs as a separate message on the
            // main looper after the caller returns.
            uiHandler.post(new Runnable() {
                @Override public void run() {
                    // The progress dialog is removed rather than dismissed so the next info
                    // request builds a new one and its onPrepareDialog starts a new fetch.
                    removeDialog(3);

                    String stats;

                    // DownloadResult.none() is compared by identity and treated the same as no
                    // result: only the title is shown.
                    if (result != null && result != DownloadResult.none()) {
                        String newLine = System.getProperty("line.separator");

                        if (result.getDescription().length() > 0) {
                            // A non-empty description from the result is shown under the title,
                            // separated by one blank line.
                            trackInfoTitle = item.title + newLine + newLine + result.getDescription();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Builds five lines: online status, current and total listeners, peak
                        // listeners, maximum listeners and bitrate, each from its own string
                        // resource.
                        stats = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.totalListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        stats = "";
                    }

                    trackInfoShoutcast = stats;
                    // Artist, album and year are blanked because a stream result has none, which
                    // makes onPrepareDialog hide those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // All trackInfo fields must be set before this call, because showDialog runs
                    // onPrepareDialog, which reads them to fill the dialog.
                    showDialog(2);

                    isNewUri(item.uri);
                }
            });
        }
    }

    // ----------------------------------------------------------------------

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The mode goes into both the screen's playlist and the service's playlist, because the
        // two can be different objects.
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            // A service list that matches the local one is not shuffled a second time; a different
            // service list, or one with no local list beside it, is shuffled on its own.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.matches(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                // Saved so that getShuffleMode, which reads the preference first, returns this
                // mode from now on.
                prefsEditor.putString(PREF_SHUFFLE, mode.name());
                prefsEditor.commit();
            }
        }

        // The options menu passes null and gets no toast; the indicator button passes a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffle != null) {
            // SHUFFLE keeps whatever drawable is already set and only changes its tint to
            // defaultColor, while the other modes reset the drawable and use accentColor.
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffle.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service gets the mode through its setter, while the local playlist field is written
        // directly.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                // Saved so getRepeatMode returns this mode on the next call and after a restart.
                prefsEditor.putString(PREF_REPEAT, mode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeat != null) {
            switch (mode) {
                // OFF uses the accent tint; ONE_TRACK switches to the repeat-one drawable, and
                // both on-modes are tinted with defaultColor.
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener confirmListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        // Both permission flows use this dialog; both buttons report to confirmListener, which
        // tells them apart by the button value, and dismissing the dialog goes to cancelListener.
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, confirmListener)
                .setNegativeButton(android.R.string.cancel, confirmListener)
                .setOnCancelListener(cancelListener)
                .create();

        dlg.show();
    }

    // ----------------------------------------------------------------------
    // Helper methods
    // ----------------------------------------------------------------------

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when the service is playing this screen's playlist; if it
        // plays another playlist, this screen shows the play button.
        boolean showPause = isPlaying && isCurrentPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isCachedFilePresent(String path) {
        // False when the cache service is not bound or the path is empty; otherwise the service
        // maps the cached name to a file path and the file must exist on disk. CacheSyncTask calls
        // this from its background thread.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    private boolean isNewUri(String uri) {
        // Returns true for any non-null URI other than lastBadUri.
        return uri != null && !uri.equals(lastBadUri);
    }

    private void setTrackTitle(String title) {
        // statusText is updated even if the view cannot be found, so the saved instance state
        // still carries the latest title.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // ----------------------------------------------------------------------

    private void setCurrentTime(String time) {
        // The view is looked up once and kept; onStop does not drop this one, so it stays until
        // the activity is recreated.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Connection to the audio service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder's serviceRef gives the AudioService instance that all later calls in this
            // class go through.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Views are refreshed before the playlist sync below, so they first show the service's
            // state as it was on connect.
            updateViews();

            if (audioService != null) {
                // A service paused on this screen's playlist restarts the blinking time label,
                // since the blink state does not survive a reconnect.
                if (isCurrentPlaying()) {
                    if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // If the service holds a non-empty list describing the same playlist, the screen
                // adopts the service's object so both share one current index and state; a
                // different non-empty list is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Resetting the start index and turning off auto start makes sure handing
                        // over or adopting the list does not start playback by itself.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had no tracks, so it is given this screen's playlist without
                    // starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // A requested track plays once and is then cleared. Otherwise a pending autoplay
                // starts from track 0. As in refreshAdapter, neither interrupts the service while
                // it is playing, or while it is paused on this same playlist.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            // The indicators are refreshed because getShuffleMode and getRepeatMode can fall back
            // to the service's modes now that it is bound.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its old reference until the next
            // connection or onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // setCurrentFile is called with the shared cache name before mergeAndDelete is given
            // this screen's own cache name.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete(AUDIO_CACHE_NAME);
            // The sync can start only once audioCacheService is set; if the playlist is not ready
            // yet, refreshAdapter starts it later.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag and the pending playlist task are cleared; audioCacheService
            // keeps its reference.
            cacheServiceBound = false;
            pendingPlaylistTask = null;
        }
    };

    // ----------------------------------------------------------------------

    /**
     * Hands the given playlist to the audio service, keeping the service's current track.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing until both the service and a new list exist; callers pass the list just
        // stored in the playlist field.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();

            if (current != null) {
                Playlist.isDebugEnabled();

                // When the service's list equals the screen's playlist, no index is carried over;
                // otherwise a service list that is not the same playlist as the new one ends the
                // method and the service keeps its list.
                if (!current.isEqualTo(playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service list's own index is kept if it still points at the service's
                    // current item; otherwise the item is looked up in the new list by equality,
                    // then by URI, and a null current item gives -1.
                    int index = current.getCurrentIndex();

                    if (index == -1 || !AudioItem.areEqual(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            index = newPlaylist.indexOf(item);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index that is -1 or out of range for the new list is not applied, so the
                    // new list keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The player state is copied so the list rows show whether the carried-over track
                // is playing, paused or stopped.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            // The start index is reset whenever the service receives a new list, whether or not an
            // index was carried over.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored, so callers may pass optional text straight through.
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

    private void requestSetSound(final int type, final int selectedItemPosition) {
        final  Context context = this;

        // The type code (1 ringtone, 2 notification, 3 alarm) and the row are stored because the
        // permission answer arrives later in a callback that only carries the request code.
        pendingRequestCode = type;
        pendingTrackIndex = selectedItemPosition;

        // First, we check the external storage write permission.

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted, so we check if we should show an explanation.

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first, then request the permission if the user agrees.

                final DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio592149.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(
                        context.getString(R.string.file_save_permission_request),
                        confirmListener,
                        cancelListener);
            } else {
                // Request the permission. The result will be delivered to the
                // onRequestPermissionsResult method (callback).

                ActivityCompat.requestPermissions(
                        this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        } else {
            // Permission has already been granted.

            switch (type) {
                // The type codes are turned into RingtoneManager constants here; note that
                // setAsSound takes the row first and the sound type second.
                case 1:
                    setAsSound(selectedItemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(selectedItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(selectedItemPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared because the request was handled at once and no callback will use them.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void requestWriteSettings(final int type, final int selectedItemPosition) {
        final  Context context = this;

        pendingRequestCode = type;
        pendingTrackIndex = selectedItemPosition;

        final DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen where the user lets this package change system
                        // settings; the answer returns to onActivityResult with request code 50.
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionIntent.setData(Uri.parse("package:com.prilato.OneDirection.popularsong"));
                        startActivityForResult(permissionIntent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(
                context.getString(R.string.write_settings_permission_request),
                confirmListener,
                cancelListener);
    }

    private void applyThemeColors(int color) {
        // -1 means no color was supplied: the text color of the toolbar theme is used, and when
        // that theme attribute is 0 the previous defaultColor stays.
        if (color == -1) {
            int activityThemeResId = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);

            if (activityThemeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, activityThemeResId));
                defaultColor = color;
            }
        } else {
            defaultColor = color;
        }

        // The accent starts equal to the default color and is replaced by the theme's secondary
        // color whenever a toolbar theme exists.
        accentColor = defaultColor;

        int activityThemeResId = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);

        if (activityThemeResId != 0) {
            accentColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.createThemedContext(this, activityThemeResId), defaultColor);
        }

        // Controls and time labels take defaultColor; the shuffle and repeat indicators below take
        // accentColor until updateShuffleIndicator or updateRepeatIndicator retints them for the
        // current mode.
        ImageView play = (ImageView) findViewById(R.id.play);

        if (play != null) {
            play.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);

        if (pause != null) {
            pause.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);

        if (trackTitle != null) {
            trackTitle.setTextColor(defaultColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);

        if (timeCurrent != null) {
            timeCurrent.setTextColor(defaultColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);

        if (prev != null) {
            prev.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);

        if (next != null) {
            next.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffle != null) {
            shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeat != null) {
            repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);

        if (timeTotal != null) {
            timeTotal.setTextColor(defaultColor);
        }
    }

    private void setAsSound(final int selectedItemPosition, final int type) {
        // Checks run in order: mounted external storage, a loaded playlist, a valid row, a track
        // that is not a live stream, and telephony for ringtones; each failure ends with its own
        // long toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;

                if (playlist.isValidIndex(selectedItemPosition)) {
                    item = playlist.getItem(selectedItemPosition);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG
                        ).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                        ).show();
                    } else {
                        // The actual work is handed to SetRingtoneService with the item, the
                        // playlist folder and the RingtoneManager type as extras.
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.prilato.OneDirection.popularsong.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.prilato.OneDirection.popularsong.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.prilato.OneDirection.popularsong.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    private static String getEventPrefix() {
        // Builds the fixed lowercase prefix "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String getSoundTypeName(int type) {
        int id;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                // Only the three RingtoneManager types have names; any other value throws, which
                // the error toasts in setAsSound would trigger if given a wrong type.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The current index is set before anything else, so even without a bound service the
            // row becomes the list's current track.
            playlist.setCurrentIndex(trackIndex);
        }

        // Relies on recyclerView having been set in onCreate; the adapter returns null for rows it
        // does not have, and then nothing is started.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {
            // The service gets this playlist with auto start off, and the play intent names the
            // row to start from through the TRACK_INDEX extra.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.prilato.OneDirection.popularsong.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // Dropping the cached view makes the next setTrackTitle look the view up again.
            trackTitleView = null;

            // When not yet bound, the same play intent is used to bind, and onServiceConnected
            // then refreshes the views; otherwise they are refreshed at once.
            if (!serviceBound) {
                bindingStarted = true;

                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateViews();
            }
        }
    }

    // ----------------------------------------------------------------------

    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.prilato.OneDirection.popularsong.Audio592149.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio592149_PlaylistManager.class);

        // The builder gets folder, modes and the class name as ID but no tracks; the manager fills
        // them from the resource arrays passed as extras below.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio592149/playlist_4";
        builder.folderMode = Playlist.PlaylistFolderMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        // The empty list goes through the manager's static current-playlist slot, the same slot
        // the receiver reads back with getCurrentPlaylist after an expand or load.
        Audio592149_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.prilato.OneDirection.popularsong.PlaylistManager.extra.FILES_RES_ID", R.array.Audio592149_track_files);
        intent.putExtra("com.prilato.OneDirection.popularsong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio592149_track_titles);
        intent.putExtra("com.prilato.OneDirection.popularsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio592149_track_descriptions);
        intent.putExtra("com.prilato.OneDirection.popularsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio592149_track_types);
        intent.putExtra("com.prilato.OneDirection.popularsong.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager is asked to save after expanding, which is why the expanded branch of the
        // receiver does not call savePlaylist itself.
        intent.putExtra("com.prilato.OneDirection.popularsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The spinner stays until the receiver gets PLAYLIST_EXPANDED or an ERROR with
        // ERROR_EXPANDING.
        showRefreshItem();
    }

    /**
     * Loads the list of tracks from disk.
     */
    private void loadPlaylist(long ageLimit) {
        // The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second makes the
        // receiver fall back to expandPlaylist.
        Intent intent = new Intent(
                "com.prilato.OneDirection.popularsong.Audio592149.PlaylistManager.action.LOAD",
                null,
                this,
                Audio592149_PlaylistManager.class);

        intent.putExtra(
                "com.prilato.OneDirection.popularsong.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        // The age limit is in milliseconds; onCreate and onRestart pass one day as 24 * 60 * 60 *
        // 1000 = 86,400,000, and onCreate passes 0 while a track info dialog is pending.
        intent.putExtra(
                "com.prilato.OneDirection.popularsong.PlaylistManager.extra.MAX_AGE_MILLISECS",
                ageLimit);

        startService(intent);
    }

    /**
     * Starts the cache sync once the download cache is bound and the screen has its playlist. It
     * runs once a start: onStop cancels and clears it.
     */
    private void startCacheSync() {
        if (cacheSyncTask == null && playlist != null && audioCacheService != null) {
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and both services through this reference, so it is set
            // before execute starts the background work.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Refreshes the present list of tracks.
     */
    private void refreshAdapter() {
        // Called before the recyclerView check, so the cache sync can start as soon as a playlist
        // exists, even without a list view.
        startCacheSync();

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The adapter is made once, with this activity as context and both listeners; later
            // calls only swap in the new playlist.
            recyclerView.setAdapter(new AudioListAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio592149,
                    true));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        // Auto play needs both a playlist and the service; without the service the request stays
        // pending and onServiceConnected handles it.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // Playback starts only if the service is stopped or is paused on a different
                // playlist; for example, a service paused on this same playlist keeps its place
                // and the request is dropped.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }

                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }

            // Reached only with both playlist and service present, so a pending autoplay is
            // consumed once, whether or not playback started.
            autoPlayPending = false;
        }
    }

    // ----------------------------------------------------------------------

    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored preference wins; the playlist, then the service, then OFF are only used when
        // nothing could be read.
        Playlist.RepeatMode repeat = loadRepeatMode();

        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }

        return repeat;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = loadShuffleMode();

        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffle;
    }

    // ----------------------------------------------------------------------

    private Playlist.RepeatMode loadRepeatMode() {
        // prefs.getString supplies OFF's name when the key is missing, so a fresh install reads
        // OFF rather than null.
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            repeat = Playlist.RepeatMode.valueOf(
                    prefs.getString(PREF_REPEAT, Playlist.RepeatMode.OFF.name()));
        }

        return repeat;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffle = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            shuffle = Playlist.ShuffleMode.valueOf(
                    prefs.getString(PREF_SHUFFLE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffle;
    }

    private void restoreListScroll() {
        // getPreferences is this activity's own file, separate from the named PREFS_NAME file.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null) {
            // Missing or never saved, the index is 0 and the list scrolls to the top.
            int listIndex = preferences.getInt(LIST_INDEX_KEY, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    // ----------------------------------------------------------------------

    private void saveListState() {
        if (layoutManager != null) {
            // NO_POSITION, as with an empty list or no fully visible row, is stored as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, firstVisible);

                    if (playlist != null) {
                        // The player state and current index are written under their own keys next
                        // to the scroll position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    // ----------------------------------------------------------------------

    /**
     * Indicates whether the audio service is using this activity's playlist.
     */
    private boolean isCurrentPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below API 23 (M) there is no runtime write-settings grant, so writing is always allowed
        // there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as telephony present; only a device reporting
        // PHONE_TYPE_NONE, such as a Wi-Fi-only tablet, loses the ringtone entry.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // ----------------------------------------------------------------------

    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            // A ProgressBar as action view replaces the refresh icon while the list is expanding.
            MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            progressPending = false;
        } else {
            // Without a menu item yet, the request is remembered so onCreateOptionsMenu can show
            // the spinner later.
            progressPending = true;
        }
    }

    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        // Cleared even without a menu item, so a later menu build does not bring back a finished
        // spinner.
        progressPending = false;
    }

    // ----------------------------------------------------------------------
    // Other public methods
    // ----------------------------------------------------------------------

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent screen can be navigated to is decided by the shared ParentHelper for
        // the "material" style.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_CATEGORY;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio592149_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private void updateViews() {
        // The seek bar is looked up on every call because onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Seek controls are only live when the service is playing this screen's playlist;
            // otherwise the whole control area is reset.
            if (audioService != null && isCurrentPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    int progress;

                    // The bar's maximum is the service's duration, so progress and position values
                    // share the service's units and TimeFormatter formats both.
                    seekBar.setMax(audioService.getDuration());

                    // The service's title only replaces the label when none was set or the label
                    // still shows the no_track placeholder, so an error message or stream text is
                    // kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    progress = audioService.getPosition();

                    // -1 marks an unknown position and shows as 0:00; an unknown duration is
                    // handled the same way below.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    progress = audioService.getDuration();

                    if (progress != -1) {
                        setTotalTime(TimeFormatter.format(progress));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // The progress loop starts only while playing; progressUpdater then posts
                        // itself again every 1000 ms until playback stops.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each call; user drags seek the service only when it
                // plays this list, but the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar arg0, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaying()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));

                resetBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // ----------------------------------------------------------------------
    // Helper methods
    // ----------------------------------------------------------------------

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Stops by itself when the service is gone or onStop has dropped the seek bar, because
            // it then posts nothing further.
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();

                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        // A -1 position is passed straight to the bar, which clamps negative
                        // progress to zero, while the label shows 0:00.
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Reposted only while the service still reports playing, which ends the
                        // loop on pause or stop.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Saves the present playlist.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.prilato.OneDirection.popularsong.Audio592149.PlaylistManager.action.SAVE",
                null,
                this,
                Audio592149_PlaylistManager.class);

        intent.putExtra("com.prilato.OneDirection.popularsong.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The list is put in the manager's static slot before the service starts, so the save
        // request works on this list.
        Audio592149_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Stops the blinking of the current time and shows it.
     */
    private void resetBlink() {
        // Needs both the helper and the time view; without the view there is nothing to show
        // again.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // ----------------------------------------------------------------------
    // Callback methods
    // ----------------------------------------------------------------------

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Shows the content ad again once a delayed ad load is ready.
        AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // ----------------------------------------------------------------------
    // Android methods
    // ----------------------------------------------------------------------

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write settings request; if the grant was given the stored sound request
        // is replayed, otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    // Going back through requestSetSound means the storage permission is still
                    // checked before the sound is set.
                    requestSetSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // ----------------------------------------------------------------------

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                // Play acts only when the service is bound; it hands over this list and starts
                // from its current index, or from 0 without a list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.prilato.OneDirection.popularsong.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.prilato.OneDirection.popularsong.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    Analytics.track(EVENT_CATEGORY, "Play", "Audio592149");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop go to the service even when it is playing another screen's
                    // playlist.
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this list it changes tracks; otherwise only the list's
                // current row moves, nothing plays, and the rows are redrawn.
                if (isCurrentPlaying()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // MANUAL tells the playlist this step came from the user rather than from
                    // playback.
                    if (playlist != null) {
                        playlist.next(Playlist.TrackChangeReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The button toggles between SEQUENTIAL and SHUFFLE and announces the new mode in
                // a toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on)
                    );
                } else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off)
                    );
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song)
                        );
                        break;

                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs)
                        );
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off)
                        );
                        break;

                    default:
                        break;
                }
            }
        }
    }

    // ----------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set here, because onStart registers all receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title.

        setToolbarTitle(R.string.Audio592149_activity_title);

        // Inflate the playback music controls.

        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);

        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the ID from its own layout instead of taking the
            // stub's.
            vs.setInflatedId(View.NO_ID);
            View v = vs.inflate();

            // A stub that inflates nothing is hidden so it leaves no gap.
            if (v == null) {
                vs.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton) findViewById(R.id.prev);

        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);

        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The recycler view is required: much of this class dereferences it without a null check.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppNameHelper.getAppNameRes(this);
        }

        // First of all, we look up our restored state, if any.

        boolean trackInfoPending = false;

        // A saved state means a configuration change; the info dialog fields, status title and
        // menu flags are brought back from it.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Either a visible dialog or an unfinished fetch makes trackInfoPending true, and that
            // later sets the load age limit to 0.
            trackInfoPending = showingTrackInfo;
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // We check if we have received an intent:
        // if it supplies a selected track index, we'll start playing automatically.

        Intent intent = getIntent();
        boolean isNotification = false;

        if (intent != null) {
            // An AutoPlayTrack extra starts that row once the list and service are ready; -1 means
            // no specific row.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            isNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Automatic playback is only wanted on a first launch that did not come from a
        // notification, never after rotation.
        autoPlayPending = (savedInstanceState == null) && !isNotification;

        // We check if we need to go through an asynchronous load of the playlist,
        // or if we can go directly to updating the list.

        if (!Audio592149_PlaylistManager.isLoadingOrExpanding(this)) {
            // When the manager is idle, the presence of the type and file arrays decides between
            // loading through the manager and building the list at once.
            playlistExpandable = Playlist.hasResources(
                    this,
                    R.array.Audio592149_track_types,
                    R.array.Audio592149_track_files
            );

            if (playlistExpandable) {
                needRefreshAction = true;

                // 0 while a track info dialog is pending, otherwise one day, 24 * 60 * 60 * 1000 =
                // 86,400,000 ms.
                long maxAge = (showingTrackInfo || trackInfoPending) ? 0 : 24 * 60 * 60 * 1000L;
                loadPlaylist(maxAge);
            } else {
                // Build the playlist directly from the resources.

                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio592149/playlist_4";
                builder = builder.withResources(
                        this,
                        R.array.Audio592149_track_files,
                        R.array.Audio592149_track_titles,
                        R.array.Audio592149_track_descriptions,
                        R.array.Audio592149_track_types
                );
                builder.folderMode = Playlist.PlaylistFolderMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();

                playlist = builder.build();

                refreshAdapter();
            }
        } else {
            // The manager is already loading or expanding, so its broadcast will deliver the list;
            // on a fresh creation the flags are worked out again, after rotation the restored ones
            // stay.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasResources(
                        this,
                        R.array.Audio592149_track_types,
                        R.array.Audio592149_track_files
                );

                needRefreshAction = playlistExpandable;
            }

            // An expand already running gets its spinner back, delayed through progressPending if
            // the menu is not ready.
            if (Audio592149_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Make the volume key control the media volume.

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Assumes the window service exists; only the display may be null.
        Display d = wm.getDefaultDisplay();

        if (d != null) {
            displayRotationValue = d.getRotation();
        }

        // -1 makes the colors come from the toolbar theme until onToolbarSwatchReady supplies real
        // ones.
        applyThemeColors(-1);
    }

    // ----------------------------------------------------------------------

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // Dialog 2 shows track info; it is built once and filled on each show by
            // onPrepareDialog from the trackInfo fields.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface di, int button) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // Dialog 3 is the waiting dialog; showing it makes onPrepareDialog start the fetch,
            // and cancelling it cancels that fetch.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface di) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            trackInfoItem = null;
                            // Removed so that the next request creates it afresh and the fetch
                            // starts again.
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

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

        // With sharing on, the share item always shows as an icon in the toolbar; otherwise it is
        // removed from the menu.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when the list can be expanded, and a spinner requested
        // earlier is shown on it now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDestroy() {
        // A running fetch is cancelled and references are dropped, so no result is shown for a
        // destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    // ----------------------------------------------------------------------

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isProcessed = false;
        int id = item.getItemId();

        // This item only shows a toast and never scrolls the list.
        if (id == R.id.goto_current_track) {
            Toast.makeText(
                    this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG
            ).show();

            isProcessed = true;
        } else if (id == R.id.refresh) {
            // The scroll position is saved before the list is rebuilt, so refreshAdapter can
            // scroll back to it.
            saveListState();
            expandPlaylist();

            getEventPrefix();
            getActivityTitleForAnalytics();
            Analytics.track(EVENT_CATEGORY, "Refresh", "Audio592149");

            isProcessed = true;
        } else if (id == R.id.shuffle_mode_off) {
            // Shuffle items leave isProcessed false, so the base class also sees them after the
            // mode changes.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.repeat_mode_off) {
            // Repeat items only act, and only count as handled, when a playlist exists.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                isProcessed = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                isProcessed = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                isProcessed = true;
            }
        } else if (id == R.id.share) {
            // Share text comes from the service's title first, then from this list's current item,
            // and lastly names the app.
            String shareText = "";

            // Try to get the present track's name, starting with the audio service.

            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getTrackTitle();

                // The service's title is ignored when empty or equal to the no_track placeholder;
                // a remote current item still adds its URI.
                if (trackTitle != null &&
                        trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, trackTitle);
                }

                AudioItem currentItem = audioService.getCurrentItem();

                if (currentItem != null && currentItem.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }

                    shareText += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = getListeningText(playlist.getCurrentItem());
            }

            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameRes));
            }

            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");

            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

            startActivity(shareIntent);

            isProcessed = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

            isProcessed = true;
        }

        return isProcessed || super.onOptionsItemSelected(item);
    }

    // ----------------------------------------------------------------------

    @Override
    public void onPause() {
        super.onPause();

        // Saving on pause keeps the scroll position and player state even if the activity is
        // killed before onStop.
        saveListState();
        retainedInstance = false;
    }

    // ----------------------------------------------------------------------

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section (artist, album, year, stream stats, description) shows heading, line and
        // text only when its field is non-empty and hides all three otherwise.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    // An empty title shows the track_has_no_title text instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout; scrolling before the text
                        // is measured would be lost.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Restore the previous scroll position once laid out.
                            scrollView.post(new Runnable() {
                                @Override public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Showing dialog 3 is what starts the fetch; the track comes from trackInfoItem, set
            // by the context menu or restored after rotation.
            AudioItem item = trackInfoItem;

            if (item != null) {
                if (item.source.isLive()) {
                    // A live stream whose URI equals lastBadUri skips the fetch and shows the
                    // info at once with an empty result.
                    if (isNewUri(item.uri)) {
                        trackInfoItem = item;
                        Audio592149_StreamInfoCallback listener = new Audio592149_StreamInfoCallback(this, item);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        pendingTask = task;
                        task.execute(new String[] { item.uri });
                        return;
                    }

                    showTrackInfo(item, DownloadResult.none());
                    return;
                }

                trackInfoItem = item;
                Audio592149_TagsCallback listener = new Audio592149_TagsCallback(this, item);

                // Bundled assets are read through a file descriptor; for folder
                // "Audio592149/playlist_4" and URI "a.mp3" the path is
                // "Audio592149/playlist_4/a.mp3", and an empty folder leaves the URI alone.
                if (item.isAsset()) {
                    AssetLoadTask task = new AssetLoadTask(listener);
                    pendingTask = task;

                    try {
                        String fileName = item.uri;
                        // A dialog restored after a rotation can come before the playlist is
                        // loaded again; the screen's folder serves then.
                        String folder = playlist != null ? playlist.folder : "Audio592149/playlist_4";
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        // openFd throws IOException for a missing or compressed asset; the catch
                        // then clears the fetch state and posts the no-asset callback.
                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        trackInfoItem = null;

                        if (uiHandler != null) {
                            uiHandler.post(new Audio592149_NoAssetCallback(this, item));
                        }

                        return;
                    }
                }

                // Every other track is read by URI in the background, with the same tags callback.
                AudioItemLoadTask task = new AudioItemLoadTask(listener);
                pendingTask = task;
                task.execute(new String[] { item.uri });
                return;
            }

            // No track was set, so the no-item callback is posted instead of a fetch.
            if (uiHandler != null) {
                uiHandler.post(new Audio592149_NoItemCallback(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The submenu check marks are set from the stored modes every time the menu opens, so they
        // follow changes made through the indicator buttons.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();

            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem item = shuffleMenu.findItem(id);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();

            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;

                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem item = repeatMenu.findItem(id);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound type codes from requestSetSound; on a grant the
        // stored row is set as that sound type.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset on every result, granted or not, so a later settings result cannot replay the
        // request.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    // ----------------------------------------------------------------------

    @Override protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only lists built by the manager are reloaded; its saved status decides between expanding
        // again and loading the saved file with a one-day age limit.
        if (playlistExpandable) {
            AdManager.reload();

            PlaylistStatus status = Audio592149_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // ----------------------------------------------------------------------

    @Override public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being kept across a configuration change; onPause clears the
        // mark.
        retainedInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A fetch still in progress is saved, so onCreate can treat the info dialog as pending.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is only read while the dialog is showing; otherwise the field keeps
        // its last value and is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);

            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is read on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bound with the START action and player type 0; onServiceConnected finishes the setup.
        if (!serviceBound) {
            if (!bindingStarted) {
                bindingStarted = true;

                Intent intent = new Intent("com.prilato.OneDirection.popularsong.audio.action.START",
                        null,
                        this,
                        AudioService.class);
                intent.putExtra("com.prilato.OneDirection.popularsong.extra.PLAYER_TYPE", 0);

                bindService(intent,
                        playerConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }

        // The cache service is bound on every start where it is not bound, because onStop always
        // unbinds it.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The player receiver listens for state, now-playing text, position, track change and
        // error broadcasts.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prilato.OneDirection.popularsong.broadcast.STATE_CHANGED");
            filter.addAction("com.prilato.OneDirection.popularsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.prilato.OneDirection.popularsong.broadcast.POSITION_CHANGED");
            filter.addAction("com.prilato.OneDirection.popularsong.broadcast.TRACK_CHANGED");
            filter.addAction("com.prilato.OneDirection.popularsong.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prilato.OneDirection.popularsong.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.prilato.OneDirection.popularsong.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prilato.OneDirection.popularsong.Audio592149.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.prilato.OneDirection.popularsong.Audio592149.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.prilato.OneDirection.popularsong.Audio592149.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.prilato.OneDirection.popularsong.Audio592149.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.prilato.OneDirection.popularsong.Audio592149.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Views are brought up to date now in case the service is already bound from before.
        updateViews();
    }

    @Override
    public void onStop() {
        super.onStop();

        // A manager-built list is saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio592149_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The running sync is cancelled and dropped, so startCacheSync can begin a new one after
        // the next start.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindingStarted is cleared only here with serviceBound, so a bind still in progress at
        // stop keeps onStart from binding twice.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingStarted = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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

        // Both views are dropped so they are looked up again; this also ends the progress loop on
        // its next run.
        trackTitleView = null;
        seekBar = null;

        // The spinner is hidden when the screen stops; an expand still running shows it again
        // through onCreate or onRestart.
        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int text) {
        // -1 means no primary swatch; the music controls keep their background and only the text
        // color is applied.
        if (primary != -1) {
            toolbarColor = primary;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // A text value of -1 again makes applyThemeColors fall back to the toolbar theme.
        applyThemeColors(text);
    }

    @Override public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Menu items without a row position go to the base class.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        // The group ID selects the action and the item ID is the row position, as set by
        // onTrackMenu and the row adapter.
        int type = item.getGroupId();

        switch (type) {
            case 1: // Ringtone.
                if (ringtoneEnabled) {
                    // Each sound type first needs the write settings grant; with it the storage
                    // permission flow starts, without it the user is first sent to the settings
                    // screen.
                    if (canWriteSettings()) {
                        requestSetSound(1, id);
                    } else {
                        requestWriteSettings(1, id);
                    }
                }

                break;

            case 2: // Notification sound.
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(2, id);
                    } else {
                        requestWriteSettings(2, id);
                    }
                }

                break;

            case 3: // Alarm.
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(3, id);
                    } else {
                        requestWriteSettings(3, id);
                    }
                }

                break;

            case 4: // Share.
                if (shareEnabled) {
                    Intent shareIntent = null;

                    // Shares the chosen row's listening text, falling back to naming the app; any
                    // failure shows a toast and nothing is shared.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);

                        if (audioItem != null) {
                            String shareText = getListeningText(audioItem);

                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameRes));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");

                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        ).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }

                break;

            case 6: // Track info.
                // Remembers the row and shows the waiting dialog, whose onPrepareDialog starts the
                // fetch.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);

                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }

                break;

            case 11: // Download, then play.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);

                    // Only downloadable tracks that are not live streams can be downloaded and
                    // played.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        // Each PendingIntent gets its own request code from UniqueIds, so neither
                        // the play intent nor the load intent overwrites another one.
                        int requestCode = UniqueIds.next();

                        String name = audioItem.title;

                        Intent playIntent = new Intent(
                                "com.prilato.OneDirection.popularsong.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.prilato.OneDirection.popularsong.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.prilato.OneDirection.popularsong.extra.PLAYER_TYPE", 0);

                        if (playlist != null) {
                            playIntent.putExtra("com.prilato.OneDirection.popularsong.extra.PLAYLIST_ID", playlist.id);
                        }

                        // The play intent also carries the manager's action prefix and a
                        // PendingIntent that loads this playlist file, so the service can get the
                        // list back when the download finishes.
                        playIntent.putExtra(
                                "com.prilato.OneDirection.popularsong.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio592149_PlaylistManager.getActionPrefix()
                        );

                        if (name != null && !name.isEmpty()) {
                            playIntent.putExtra("com.prilato.OneDirection.popularsong.extra.TITLE", name);
                        }

                        Intent loadIntent = Audio592149_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);

                        playIntent.putExtra(
                                "com.prilato.OneDirection.popularsong.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0)
                        );

                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (pendingPlay != null) {
                            // When bound the cache service is called directly; otherwise a
                            // DOWNLOAD intent carries the URI, autoplay and the play
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingPlay);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.prilato.OneDirection.popularsong.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);

                                cacheIntent.putExtra("com.prilato.OneDirection.popularsong.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.prilato.OneDirection.popularsong.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.prilato.OneDirection.popularsong.extra.AUTOPLAY_INTENT", pendingPlay);

                                startService(cacheIntent);
                            }

                            getEventPrefix();
                            getActivityTitleForAnalytics();
                            Analytics.track(EVENT_CATEGORY, "Play", "Audio592149");
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                }

                break;

            case 12: // Download.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        // Download only: bound services are called directly, otherwise the request
                        // goes as a DOWNLOAD intent with autoplay off.
                        if (audioCacheService == null) {
                            Intent intent = new Intent(
                                    "com.prilato.OneDirection.popularsong.AudioCache.action.DOWNLOAD",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra("com.prilato.OneDirection.popularsong.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.prilato.OneDirection.popularsong.extra.AUTOPLAY", false);

                            startService(intent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }

                break;

            case 13:
                // Cancelling only works while the cache service is bound; without it nothing
                // happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;

            case 14: // Play.
            case 15:
                // Both group IDs play the row, the same as tapping it.
                playTrack(id);

                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.track(EVENT_CATEGORY, "Play", "Audio592149");
                break;

            case 16: // Pause.
                if (audioService != null && playlist != null) {
                    // Pause acts only when the service holds this list and the row can be played;
                    // otherwise the item is ignored.
                    boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(id);

                    if (isPlaying) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }

                break;

            case 17: // Stop.
                if (audioService != null && playlist != null) {
                    // Stop has the same condition as pause.
                    boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(id);

                    if (isPlaying) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }

                break;

            case 18: { // Rewind to the start.
                if (audioService != null && playlist != null) {
                    boolean needUpdate = false;
                    // When the service plays this list it seeks to 0; in both branches the cached
                    // item size is set to 0 when the cache service is bound, and rows are redrawn
                    // only if something changed.
                    boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(id);

                    if (isPlaying) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(id), 0);
                        }

                        needUpdate = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(id), 0);
                            needUpdate = true;
                        }
                    }

                    if (needUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            case 19: { // Delete the cached file.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);

                    if (audioItem != null) {
                        // Deletes the cached file for the row, directly when bound, otherwise with
                        // a DELETE intent.
                        if (audioCacheService == null) {
                            Intent intent = new Intent(
                                    "com.prilato.OneDirection.popularsong.AudioCache.action.DELETE",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra("com.prilato.OneDirection.popularsong.extra.FROM_URI", audioItem.uri);

                            startService(intent);
                        } else {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }

                break;
            }

            default:
                // Unknown group IDs go to the base class; all handled groups end by returning
                // true.
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onTrackMenu(ContextMenu menu, int position) {
        // A missing playlist or an out-of-range row leaves the menu empty.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            // The header is the track title, and the info entry (group 6) is added only for a real
            // item.
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Need telephony to have ringtone setting available.
        if (ringtoneEnabled) {
            // The ringtone entry needs telephony, the same test setAsSound makes again before
            // setting it.
            if (hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
        }

        // Other sound types available regardless of telephony.
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onTrackSelected(int position) {
        // Negative positions, such as a row the adapter no longer holds, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventPrefix();
        getActivityTitleForAnalytics();
        Analytics.track(EVENT_CATEGORY, "Play", "Audio592149");
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * A {@link android.content.BroadcastReceiver BroadcastReceiver} subclass to
     * process updates from the player service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this screen's playlist, so
            // another screen's playback does not change these controls.
            if (!isCurrentPlaying()) {
                return;
            }

            if ("com.prilato.OneDirection.popularsong.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.prilato.OneDirection.popularsong.extra.STATE");
                intent.getIntExtra("com.prilato.OneDirection.popularsong.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name, so the service must always
                // send a PlayerState name.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);

                switch (playerState) {
                    // While preparing, the title comes from the service, the pause button shows
                    // and the time returns to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        updatePlayPauseButtons(true);
                        resetBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        break;

                    case Playing:
                        // updateViews also restarts the one-second progress loop for the new
                        // playback.
                        updateViews();
                        updatePlayPauseButtons(true);
                        resetBlink();

                        break;

                    case Paused:
                        // A paused track shows the play button and a blinking time.
                        updatePlayPauseButtons(false);

                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }

                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        resetBlink();

                        // Stopping clears a real title but leaves the no_track placeholder as it
                        // is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so the row for the playing track shows
                // its new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.prilato.OneDirection.popularsong.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.prilato.OneDirection.popularsong.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.prilato.OneDirection.popularsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.prilato.OneDirection.popularsong.extra.NOW_PLAYING_TEXT");

                // Empty text shows the placeholder; while the service is stopped, any text clears
                // a real title shown before.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }

                setTrackTitle(title);
            } else if (!"com.prilato.OneDirection.popularsong.broadcast.TRACK_CHANGED".equals(action)
                    && "com.prilato.OneDirection.popularsong.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.prilato.OneDirection.popularsong.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.prilato.OneDirection.popularsong.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.prilato.OneDirection.popularsong.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.prilato.OneDirection.popularsong.Audio592149.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service must take the new list is decided before the field is
                // replaced, so it compares the service's list with the old one.
                boolean interrupt = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Modes are read before the swap so the stored preferences, not the loaded list's
                // own modes, win.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio592149_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service keeps its current track when the new list still has it;
                    // refreshAdapter then shows the list and may start autoplay.
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A list that was only loaded is saved again at once.
                    savePlaylist();

                    // A service that had no list or held this screen's list is given the new list
                    // directly.
                    if (interrupt) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateViews();

                    // A service paused on this list restarts the blinking time after the views are
                    // refreshed.
                    if (audioService != null && isCurrentPlaying()) {
                        if (audioService.getPlayerState()
                                == AudioService.PlayerState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            } else if ("com.prilato.OneDirection.popularsong.Audio592149.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so it is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.prilato.OneDirection.popularsong.Audio592149.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, without an immediate save because the expand request asked
                // the manager to save, and the spinner is hidden at the end.
                boolean interrupt = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio592149_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (interrupt) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshItem();
            } else if ("com.prilato.OneDirection.popularsong.Audio592149.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here.
            } else if ("com.prilato.OneDirection.popularsong.Audio592149.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.prilato.OneDirection.popularsong.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // Only a failed expand ends the spinner; valueOf throws if the status name is
                    // not a PlaylistStatus constant.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Checks every cache record for this screen's list on a background thread and returns whether
     * any changed, so onPostExecute only redraws rows when needed.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio592149 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean updated = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Network type is read once at the start, so the whole pass uses the same Wi-Fi
                // and cellular values.
                boolean isWifi = NetworkState.isWifi();
                boolean isCellular = NetworkState.isCellular();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.none() stands in for the
                    // current item, so no track here counts as current.
                    AudioItem currentItem = isCurrentPlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.none();

                    // Each row checks for cancellation first and the loop stops at the first
                    // cancelled check.
                    for (int i = 0, n = activity.playlist.size(); i < n; i++) {
                        if (!isCancelled()) {
                            AudioItem item = activity.playlist.getItem(i);

                            if (item != null) {
                                String fileUri = item.uri;
                                // The match test against AudioItem.none() fails for every row, so
                                // only a service on this list can have a current row.
                                boolean isCurrentItem = item.matches(currentItem);

                                if (activity.audioCacheService.containsItem(fileUri)) {
                                    CacheItem cachedItem = activity.audioCacheService.getItem(fileUri);

                                    // A record marked DOWNLOADED but not yet flagged is confirmed
                                    // when its file exists and the device is on Wi-Fi. Otherwise
                                    // it is reset to NONE.
                                    if (!cachedItem.stored) {
                                        CacheItem.CacheState status = cachedItem.state;

                                        if (status == CacheItem.CacheState.DOWNLOADED) {
                                            boolean fileExists = isWifi &&
                                                    activity.isCachedFilePresent(cachedItem.fileName);

                                            if (fileExists) {
                                                activity.audioCacheService.setItemDownloaded(fileUri, true);
                                            } else {
                                                activity.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.NONE);
                                            }

                                            updated = true;
                                        }
                                    } else {
                                        // A record flagged as downloaded loses the flag when its
                                        // file is gone or the device is not on Wi-Fi.
                                        boolean fileExists = isWifi &&
                                                activity.isCachedFilePresent(cachedItem.fileName);

                                        if (!fileExists) {
                                            activity.audioCacheService.setItemDownloaded(fileUri, false);

                                            updated = true;
                                        }
                                    }

                                    // The state is read from the record fetched before the updates
                                    // above, so those updates do not change this decision in the
                                    // same pass.
                                    CacheItem.CacheState status = cachedItem.state;

                                    // Queued downloads resume only on a cellular network, and
                                    // never for live streams.
                                    if (isCellular && status == CacheItem.CacheState.QUEUED) {
                                        if (item.isDownloadable() && !item.source.isLive()) {
                                            activity.audioCacheService.downloadFile(item.uri);
                                        }
                                    } else if (status == CacheItem.CacheState.PLAYING ||
                                            status == CacheItem.CacheState.STREAMING) {
                                        // A row marked playing or streaming is set to STOPPED when
                                        // it is no longer the service's current track on this
                                        // list.
                                        if (!isCurrentPlaylist || !isCurrentItem) {
                                            activity.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.STOPPED);
                                            updated = true;
                                        }
                                    }
                                }

                                // The service's current row gets its status from the player:
                                // STREAMING or PLAYING while playing, PAUSED while paused.
                                if (isCurrentPlaylist && isCurrentItem) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.PLAYING);
                                        }

                                        updated = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.PAUSED);
                                        updated = true;
                                    }
                                }
                            }
                        } else {
                            break;
                        }
                    }
                } else {
                    // Without a player service only the downloaded flags are checked; playback
                    // states are left alone.
                    for (int i = 0, n = activity.playlist.size(); i < n; i++) {
                        if (!isCancelled()) {
                            AudioItem item = activity.playlist.getItem(i);

                            if (item != null) {
                                String fileUri = item.uri;

                                // The file URI is the cache key.
                                if (activity.audioCacheService.containsItem(fileUri)) {
                                    CacheItem cachedItem = activity.audioCacheService.getItem(fileUri);

                                    if (cachedItem.stored) {
                                        boolean fileExists = isWifi &&
                                                activity.isCachedFilePresent(cachedItem.fileName);

                                        if (!fileExists) {
                                            activity.audioCacheService.setItemDownloaded(fileUri, false);

                                            updated = true;
                                        }
                                    } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = isWifi &&
                                                activity.isCachedFilePresent(cachedItem.fileName);

                                        if (fileExists) {
                                            activity.audioCacheService.setItemDownloaded(fileUri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.NONE);
                                        }

                                        updated = true;
                                    }
                                }
                            }
                        } else {
                            break;
                        }
                    }
                }
            }

            // Returned as a boxed Boolean and cast back in onPostExecute.
            return updated;
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean updateNeeded = (Boolean) result;

            // The rows are redrawn only if the pass changed a record and the task was not
            // cancelled in the meantime.
            if (!isCancelled() && updateNeeded) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
