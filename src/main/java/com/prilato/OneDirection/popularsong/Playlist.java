/*
 * Holds a screen's tracks and walks them. next and previous turn the current track index into a
 * play position, step it, and turn it back. In SEQUENTIAL mode play order is the list itself; in
 * SHUFFLE mode it is the order array, which shuffleOnce builds on the first move and shuffle
 * rebuilds with the current track first. PlaylistBuilder and PlaylistExpander make playlists from
 * resource string arrays, and PlaylistLoader writes one to a JSON file and reads it back with its
 * modes and current index. Playlists are compared at three strengths: same id, same tracks and
 * current track, and same play order.
 */
package com.prilato.OneDirection.popularsong;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's tracks, with the current track, the shuffle and repeat modes and the player state
 * shown for it. The id names the playlist, so a copy read back from its file is the same playlist.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * MANUAL is a user's request; TRACK_ENDED follows the repeat mode.
     */
    public enum TrackChangeReason {
        MANUAL,
        TRACK_ENDED
    }

    /**
     * AUTOMATIC: asset tracks are found under the playlist's folder.
     */
    public enum PlaylistFolderMode {
        AUTOMATIC
    }

    private static final boolean DEBUG = false;
    /**
     * One generator is shared by all playlists, so successive shuffles give different orders.
     */
    private static final Random random = new Random();

    public String id;
    public String name;
    public String description;
    public String author;
    public String category;
    public String version;
    public String folder;
    public PlaylistFolderMode folderMode;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * Held as given, not copied; order is sized from it once, in the constructor.
     */
    private final List<AudioItem> items;
    /**
     * The play order when shuffling: order[position] is a track index.
     */
    private int[] order;
    /**
     * False until shuffle first runs and true from then on, even after a switch back to
     * SEQUENTIAL, so shuffleOnce won't reshuffle a playlist that is later set to SHUFFLE again.
     */
    private boolean shuffled;
    /**
     * -1 means there is no current track. setCurrentIndex, next and previous only store valid
     * indices, so the value is -1 or a valid index.
     */
    private int currentIndex = -1;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = items;
        // Starts as the identity order, track i at position i, which is also the order that
        // SEQUENTIAL mode follows without reading the array.
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    static boolean isDebugEnabled() {
        return DEBUG;
    }

    /**
     * True when both arrays can be read and name the same, non-zero, number of tracks.
     */
    static boolean hasResources(Context context, int typesId, int filesId) {
        try {
            Resources resources = context.getResources();
            String[] types = resources.getStringArray(typesId);
            String[] files = resources.getStringArray(filesId);
            // Titles and descriptions are not checked here, because tracksFrom fills in missing
            // ones. Files and types must have the same count.
            return files.length > 0 && types.length == files.length;
        } catch (Resources.NotFoundException e) {
            // getStringArray throws NotFoundException for an unknown id, so a missing array reads
            // as no resources instead of a crash.
            return false;
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * True for the current track, the one the player plays or would play.
     */
    public boolean isPlayable(int index) {
        // While currentIndex is -1 no index is playable, not even a valid one.
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index is ignored and the current track stays as it was, so passing -1
        // can't clear it.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order and returns its index. At the end a manual change
     * starts again from the first track, as does a track ending with ALL_TRACKS; with OFF it
     * returns -1 and the current track stays. A track ending with ONE_TRACK stays on it.
     */
    public int next(TrackChangeReason reason) {
        // With an empty list there is no track to move to, and currentIndex is left unchanged.
        if (items.isEmpty()) {
            return -1;
        }
        // The random order has to exist before positionOf and trackAt read it; otherwise the first
        // move in SHUFFLE mode would follow list order.
        shuffleOnce();
        // This needs a valid current track. Without one, ONE_TRACK falls through and playback
        // starts at the first position.
        if (reason == TrackChangeReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        // With no current track positionOf gives -1, so the move lands on position 0. For example,
        // a new 3-track SEQUENTIAL playlist returns 0, then 1, then 2.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            // With 3 tracks and the current one at position 2, TRACK_ENDED with OFF returns -1 and
            // leaves currentIndex at 2, while MANUAL, or ALL_TRACKS, wraps to position 0.
            if (reason == TrackChangeReason.TRACK_ENDED && repeatMode == RepeatMode.OFF) {
                return -1;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return currentIndex;
    }

    /**
     * Moves to the previous track in play order, from the first to the last.
     */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        shuffleOnce();
        // With no current track this is -2, and it wraps to the last position just as position 0
        // does.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            position = items.size() - 1;
        }
        currentIndex = trackAt(position);
        return currentIndex;
    }

    /**
     * Makes a new random play order that starts with the current track.
     */
    public void shuffle() {
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            // The current track is left out of the shuffle so it can be put first and playback
            // carries on from it.
            if (i != currentIndex) {
                indexes.add(i);
            }
        }
        Collections.shuffle(indexes, random);
        // With no valid current track every index is shuffled and none is put first. Either way
        // the list has one entry per track, so it fills order exactly.
        if (isValidIndex(currentIndex)) {
            indexes.add(0, currentIndex);
        }
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
        shuffled = true;
    }

    // a playlist built or read in SHUFFLE mode gets its random order before it first moves
    private void shuffleOnce() {
        // Only the first move in SHUFFLE mode builds the order; later moves reuse it, so the
        // sequence stays the same from track to track.
        if (shuffleMode == ShuffleMode.SHUFFLE && !shuffled) {
            shuffle();
        }
    }

    private int trackAt(int position) {
        // In SEQUENTIAL mode the position and the index are the same number, and order is not
        // read.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    private int positionOf(int index) {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            for (int i = 0; i < order.length; i++) {
                if (order[i] == index) {
                    return i;
                }
            }
            // -1 for an index that isn't in order, such as no current track; callers add 1 to it
            // or subtract 1 from it.
            return -1;
        }
        return index;
    }

    /**
     * The same playlist: the same id.
     */
    public boolean isSameAs(Playlist playlist) {
        // A null id never matches, not even another playlist whose id is null.
        return playlist != null && id != null && id.equals(playlist.id);
    }

    /**
     * The same playlist with the same tracks and the same current track.
     */
    public boolean isEqualTo(Playlist playlist) {
        if (playlist == this) {
            return true;
        }
        // The cheap checks come first, id, current index and size, before each pair of tracks goes
        // through AudioItem.areEqual.
        if (!isSameAs(playlist) || playlist.currentIndex != currentIndex || playlist.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areEqual(items.get(i), playlist.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The same playlist playing its tracks in the same order.
     */
    public boolean matches(Playlist playlist) {
        if (!isSameAs(playlist) || playlist.size() != size()) {
            return false;
        }
        for (int position = 0; position < items.size(); position++) {
            // Compares URIs position by position, each playlist through its own mode, so two
            // playlists with the same tracks shuffled in different orders don't match.
            if (!TextUtils.equals(getItemUri(trackAt(position)), playlist.getItemUri(playlist.trackAt(position)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tracks from a playlist's resource arrays; a missing title or description is empty.
     */
    static List<AudioItem> tracksFrom(String[] files, String[] titles, String[] descriptions, String[] types) {
        List<AudioItem> tracks = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            // Only files sets the count. Titles and descriptions that are too short are padded
            // with empty text, and missing types are passed to AudioItem.Source.fromType as null.
            tracks.add(new AudioItem(i < titles.length ? titles[i] : "",
                    i < descriptions.length ? descriptions[i] : "",
                    files[i],
                    AudioItem.Source.fromType(i < types.length ? types[i] : null)));
        }
        return tracks;
    }

    /**
     * Builds a screen's playlist in place, from its resource arrays.
     */
    public static class PlaylistBuilder {
        public String id;
        public String name;
        public String folder;
        public PlaylistFolderMode folderMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private List<AudioItem> tracks = new ArrayList<>();

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder withResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources resources = context.getResources();
            // Each id must name an existing array, or getStringArray throws NotFoundException;
            // hasResources can check the files and types arrays beforehand.
            tracks = tracksFrom(resources.getStringArray(filesId), resources.getStringArray(titlesId),
                    resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
            return this;
        }

        public Playlist build() {
            // tracks starts as an empty list, so build without withResources gives an empty
            // playlist.
            Playlist playlist = new Playlist(id, name, tracks);
            playlist.folder = folder;
            playlist.folderMode = folderMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * Builds a playlist from the four arrays a manager reads from resources; cancel() may be
     * called from another thread while it works.
     */
    public static class PlaylistExpander {
        public String name;
        public String description;
        public String author;
        public String category;
        public String version;
        public String folder;
        private final String id;
        private List<AudioItem> tracks = new ArrayList<>();
        /**
         * These are volatile, so a cancel from another thread, and the status getters, see the
         * latest flags without locking.
         */
        private volatile boolean running;
        private volatile boolean done;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Marks the run as started before the cancel check, so from here on isPending is
            // false, even when cancelled.
            running = true;
            if (!cancelled) {
                tracks = tracksFrom(files, titles, descriptions, types);
            }
            return this;
        }

        /**
         * Returns null once cancelled.
         */
        public Playlist build() {
            // done is set before the cancel check, so a cancelled expander also reports that it is
            // neither pending nor running.
            running = false;
            done = true;
            if (cancelled) {
                return null;
            }
            Playlist playlist = new Playlist(id, name, tracks);
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.version = version;
            playlist.folder = folder;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Pending means that neither addTracks nor build has run and that cancel has not been
         * called.
         */
        public boolean isPending() {
            return !running && !done && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Reads and writes a playlist file in the app's files folder. The file is JSON and holds the
     * time it was written.
     */
    public static class PlaylistLoader {
        public enum LoadState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Set to CANCELLED from another thread to cancel.
         */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * When the loaded file was written, in milliseconds.
         */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its time; a missing file throws FileNotFoundException, a corrupt one
         * IOException.
         */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts reads nothing, and its state stays CANCELLED.
            if (state == LoadState.CANCELLED) {
                return;
            }
            state = LoadState.RUNNING;
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[4096];
                    int count;
                    // The cancel flag is checked between 4 KB chunks, so a cancel stops the read
                    // at the next chunk; the finally block still closes the stream.
                    while ((count = in.read(buffer)) != -1 && state != LoadState.CANCELLED) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                // A cancel during the read skips parsing, which leaves json and timestamp as they
                // were and the state at CANCELLED.
                if (state == LoadState.CANCELLED) {
                    return;
                }
                // The file must hold one JSON object with a numeric timestamp; otherwise the
                // JSONException becomes an IOException and the state becomes FAILED.
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("Corrupt playlist file " + filename, e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
            // Reached only on success; finish keeps CANCELLED if a cancel came in meanwhile.
            finish();
        }

        /**
         * The playlist of the file load() read.
         */
        public Playlist read(Context context) throws IOException {
            try {
                // Works on the JSON kept by load, so load must have completed first.
                JSONArray array = json.getJSONArray("tracks");
                List<AudioItem> tracks = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject track = array.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("title"), track.optString("description"),
                            track.getString("uri"), AudioItem.Source.valueOf(track.getString("source")));
                    item.artist = track.optString("artist");
                    item.album = track.optString("album");
                    item.year = track.optString("year");
                    tracks.add(item);
                }
                // An absent id or name reads as null, not as empty text. JSONObject.put with a
                // null value drops the key, so null fields that save wrote come back as null.
                Playlist result = new Playlist(json.optString("id", null), json.optString("name", null), tracks);
                result.description = json.optString("description", null);
                result.author = json.optString("author", null);
                result.category = json.optString("category", null);
                result.version = json.optString("version", null);
                result.folder = json.optString("folder", null);
                if (json.has("folderMode")) {
                    result.folderMode = PlaylistFolderMode.valueOf(json.getString("folderMode"));
                }
                // Both modes are required, and an unknown name makes the file count as corrupt.
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // setCurrentIndex ignores an index outside the read tracks and leaves -1. The
                // shuffle order is not stored, so a SHUFFLE playlist that is read back makes a new
                // order on its first move.
                result.setCurrentIndex(json.getInt("currentIndex"));
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
                throw new IOException("Corrupt playlist", e);
            }
        }

        /**
         * Writes the playlist given to the constructor, stamped with the present time.
         */
        public void save(Context context, String filename) throws IOException {
            // This overwrites any earlier CANCELLED, so save always writes once it is called; only
            // a cancel that comes during the write is kept, by finish.
            state = LoadState.RUNNING;
            try {
                JSONObject out = new JSONObject();
                // Written at save time and read back by load into timestamp, so a reader can tell
                // how old the file is.
                out.put("timestamp", System.currentTimeMillis());
                out.put("id", playlist.id);
                out.put("name", playlist.name);
                out.put("description", playlist.description);
                out.put("author", playlist.author);
                out.put("category", playlist.category);
                out.put("version", playlist.version);
                out.put("folder", playlist.folder);
                // Left out when unset; read only parses folderMode when the key exists, so the
                // null is kept.
                if (playlist.folderMode != null) {
                    out.put("folderMode", playlist.folderMode.name());
                }
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("uri", item.uri);
                    track.put("source", item.source.name());
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    tracks.put(track);
                }
                out.put("tracks", tracks);
                // MODE_PRIVATE replaces any file of that name in the app's own files folder, the
                // same folder that openFileInput reads.
                OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    stream.write(out.toString().getBytes("UTF-8"));
                } finally {
                    stream.close();
                }
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("Unable to write playlist file " + filename, e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
            finish();
        }

        private void finish() {
            // A cancel set during the run takes precedence over DONE.
            if (state != LoadState.CANCELLED) {
                state = LoadState.DONE;
            }
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }
    }
}
