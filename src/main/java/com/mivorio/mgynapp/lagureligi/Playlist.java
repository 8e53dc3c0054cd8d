/*
 * Models a playlist: its tracks, the current position, a shuffle order and a repeat mode, which
 * next and previous use to move through the list. Expander builds a Playlist from a screen's
 * parallel track arrays and fetches remote m3u lists when asked. Loader writes the list as JSON
 * with save and reads it back with load, after which the Loader-taking constructor rebuilds the
 * object from that JSON. isExpandable says, per screen class and cached in a static map, whether
 * the fetch is needed, and refreshState empties that cache. position -1 means no current track.
 */
package com.mivorio.mgynapp.lagureligi;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A screen's list of tracks with its current index, shuffle order and repeat mode.
 */
public class Playlist {
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum PlaylistSource {
        AUTOMATIC,
        USER
    }

    public enum AdvanceReason {
        MANUAL,
        TRACK_COMPLETED
    }

    /**
     * isExpandable's answers by screen class, until refreshState clears them.
     */
    private static final Map<String, Boolean> expandable = new HashMap<>();

    public String playlistId;
    public String name;
    public String category;
    public String folder;
    public String context;
    public String description;
    public String groupName;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public int sortOrder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * -1 means no current track; next then starts at the first slot of the play order.
     */
    public int position = -1;
    public ArrayList<AudioItem> items = new ArrayList<>();
    /**
     * Null until shuffle runs or a saved order is loaded; otherwise it holds every item index
     * exactly once, in play order.
     */
    public ArrayList<Integer> shuffleOrder;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * Used by Expander.build, which fills in the fields itself.
     */
    Playlist() {
    }

    /**
     * Makes the list that the loader read.
     */
    Playlist(Loader loader, Context context) throws IOException {
        // The loader must have completed load; before that its json is null.
        try {
            JSONObject json = loader.json;
            // playlistId, source, modes, sortOrder, position and items are required, and a missing
            // one ends in IOException. The text fields fall back to null, which is how save's null
            // values come back, because a null put leaves the key out.
            playlistId = json.getString("playlistId");
            name = json.optString("name", null);
            category = json.optString("category", null);
            folder = json.optString("folder", null);
            this.context = json.optString("context", null);
            description = json.optString("description", null);
            groupName = json.optString("groupName", null);
            // Enum names must be exactly the name() values that save wrote.
            source = PlaylistSource.valueOf(json.getString("source"));
            sortOrder = json.getInt("sortOrder");
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            position = json.getInt("position");
            JSONArray jsonItems = json.getJSONArray("items");
            for (int i = 0; i < jsonItems.length(); i++) {
                items.add(AudioItem.fromJson(jsonItems.getJSONObject(i)));
            }
            // Optional: when absent, shuffleOrder stays null and isShuffling builds a new order on
            // first use.
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                shuffleOrder = new ArrayList<>();
                for (int i = 0; i < order.length(); i++) {
                    shuffleOrder.add(order.getInt(i));
                }
            }
        } catch (JSONException e) {
            // Parse errors are wrapped, so callers deal with IOException only.
            throw new IOException(e);
        }
    }

    /**
     * Whether the screen's track list holds a remote m3u list, so that it must be expanded from
     * its sources (its "<ClassName>_track_types" array has an m3u entry).
     */
    public static synchronized boolean isExpandable(Context context) {
        // The simple class name keys both the cache and the resource lookup: for a class
        // MainScreen the array is MainScreen_track_types.
        String screen = context.getClass().getSimpleName();
        Boolean result = expandable.get(screen);
        if (result == null) {
            result = false;
            // 0 when the screen has no such array; the answer is then false and is cached like any
            // other.
            int id = context.getResources().getIdentifier(screen + "_track_types", "array", context.getPackageName());
            if (id != 0) {
                for (String type : context.getResources().getStringArray(id)) {
                    // A single M3U entry anywhere in the array makes the answer true.
                    result |= AudioItem.TrackType.fromString(type) == AudioItem.TrackType.M3U;
                }
            }
            expandable.put(screen, result);
        }
        return result;
    }

    /**
     * Forgets what isExpandable found, so that it looks again.
     */
    public static synchronized void refreshState() {
        expandable.clear();
    }

    public int size() {
        // A null items list counts as empty, so every index is invalid.
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int getCurrentIndex() {
        return position;
    }

    public void setCurrentIndex(int index) {
        position = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(position);
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == position;
    }

    /**
     * Same list: the same playlistId.
     */
    public boolean isSameAs(Playlist other) {
        // A null id never matches, not even another list with a null id.
        return other != null && playlistId != null && playlistId.equals(other.playlistId);
    }

    /**
     * Makes a new random play order; the current track, if any, comes first.
     */
    public void shuffle() {
        // Example with 4 tracks and position 2: a shuffle giving [3,0,2,1] becomes [3,0,1] and
        // then [2,3,0,1], so the current track plays first and is not repeated later in the round.
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
        if (isValidIndex(position)) {
            // Boxed on purpose, so remove takes the value 2 and not the element at index 2.
            shuffleOrder.remove(Integer.valueOf(position));
            shuffleOrder.add(0, position);
        }
    }

    private boolean isShuffling() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        // Rebuilt when there is no order yet or the item count has changed. A change that keeps
        // the count keeps the old order.
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        return true;
    }

    /**
     * Moves to the track after the current one in play order and returns its index, or returns
     * -1 and stays where it is when nothing follows. A completed track repeats on ONE_TRACK; the
     * end of the list wraps to its start only on ALL_TRACKS.
     */
    public int next(AdvanceReason reason) {
        if (size() == 0) {
            return -1;
        }
        // Only a finished track repeats; a manual next moves on even on ONE_TRACK.
        if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(position)) {
            return position;
        }
        boolean shuffling = isShuffling();
        // slot is a place in play order, not an item index. Sequential with 3 tracks at position
        // 2: slot 3 runs past the end, so OFF returns -1 and ALL_TRACKS wraps to 0. Shuffled with
        // order [2,0,1] at position 0: slot 1+1=2, so position becomes 1.
        int slot = isValidIndex(position) ? (shuffling ? shuffleOrder.indexOf(position) : position) + 1 : 0;
        if (slot >= size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            slot = 0;
        }
        // In shuffle mode the slot is mapped back to an item index through shuffleOrder.
        position = shuffling ? shuffleOrder.get(slot) : slot;
        return position;
    }

    /**
     * Moves to the track before the current one in play order, by the same rules as next.
     */
    public int previous() {
        if (size() == 0) {
            return -1;
        }
        boolean shuffling = isShuffling();
        // With no valid position, previous also starts at slot 0, the first track in play order.
        // ONE_TRACK has no effect here.
        int slot = isValidIndex(position) ? (shuffling ? shuffleOrder.indexOf(position) : position) - 1 : 0;
        if (slot < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            // Wraps to the last slot of the play order, not necessarily the last item.
            slot = size() - 1;
        }
        position = shuffling ? shuffleOrder.get(slot) : slot;
        return position;
    }

    /**
     * Builds a playlist from a screen's track arrays: straight from them (setTracks), or with each
     * remote m3u list fetched and replaced by its entries (expand).
     */
    public static class Expander {
        public enum ExpanderState {
            STATIC,
            PENDING,
            EXPANDING,
            EXPANDED,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile, so cancel called from another thread is seen by the expand loop between
         * entries.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;
        public String name;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String context;
        public String description;
        public String groupName;
        public int sortOrder;
        private final String playlistId;
        private final String category;
        private final ArrayList<AudioItem> items = new ArrayList<>();

        /**
         * Keeps the screen's class name as context; with a null id and category, build uses the
         * name as the id.
         */
        public Expander(Context context) {
            this(null, null);
            this.context = context.getClass().getName();
        }

        public Expander(String playlistId, String category) {
            this.playlistId = playlistId;
            this.category = category;
        }

        /**
         * The four arrays are parallel and each must be at least as long as files. state is left
         * at PENDING, which build accepts.
         */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.fromString(types[i])));
            }
        }

        /**
         * Like setTracks, but each m3u entry is fetched and its entries take its place. A list that
         * can't be fetched fails the expansion.
         */
        public Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = ExpanderState.EXPANDING;
            // Cancellation is checked between entries, so an m3u fetch already running completes
            // first.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.TrackType type = AudioItem.TrackType.fromString(types[i]);
                if (type != AudioItem.TrackType.M3U) {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    continue;
                }
                try {
                    items.addAll(fetchM3u(files[i], descriptions[i]));
                } catch (IOException e) {
                    e.printStackTrace();
                    // Entries added so far stay in items, but build returns null for a FAILED
                    // expander.
                    state = ExpanderState.FAILED;
                    return this;
                }
            }
            // A cancelled run keeps CANCELLED, so build returns null for it as well.
            if (!isCancelled()) {
                state = ExpanderState.EXPANDED;
            }
            return this;
        }

        private static ArrayList<AudioItem> fetchM3u(String listUrl, String description) throws IOException {
            ArrayList<AudioItem> entries = new ArrayList<>();
            HttpURLConnection connection = (HttpURLConnection) new URL(listUrl).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // Any status other than 200 is reported as an IOException and fails the
                    // expansion.
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + listUrl);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                String title = null;
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    // An #EXTINF title applies only to the next URL line and is cleared once used;
                    // other lines starting with # are skipped.
                    if (line.startsWith("#EXTINF:")) {
                        // "#EXTINF:<seconds>,<title>"
                        int comma = line.indexOf(',');
                        title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String url = new URL(new URL(listUrl), line).toString();
                        // Every entry gets the m3u item's description and is typed REMOTE.
                        entries.add(new AudioItem(url, title, description, AudioItem.TrackType.REMOTE));
                        title = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
            return entries;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * The list, or null when the expansion failed or was cancelled.
         */
        public Playlist build() {
            if (state == ExpanderState.FAILED || state == ExpanderState.CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist();
            // name falls back to playlistId, and playlistId falls back to name; with neither set,
            // both stay null.
            playlist.name = name != null ? name : playlistId;
            playlist.playlistId = playlistId != null ? playlistId : playlist.name;
            playlist.category = category;
            int slash = playlist.name != null ? playlist.name.lastIndexOf('/') : -1;
            // The folder is the name up to its last slash: "rock/live/set1" gives "rock/live", and
            // a name without a slash gives "".
            playlist.folder = slash >= 0 ? playlist.name.substring(0, slash) : "";
            // ownerClassName, when set, takes precedence over the class name stored by the Context
            // constructor.
            playlist.context = ownerClassName != null ? ownerClassName : context;
            playlist.description = description;
            playlist.groupName = groupName;
            playlist.sortOrder = sortOrder;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Copied, so later changes to the expander's items leave the built list unchanged;
            // position stays -1 and shuffleOrder null.
            playlist.items = new ArrayList<>(items);
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist file (JSON) in the app's private files.
     */
    public static class Loader {
        public enum LoaderState {
            LOADING,
            LOADED,
            SAVING,
            SAVED,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile, so a CANCELLED value set from another thread stops the read loop.
         */
        public volatile LoaderState state;
        /**
         * When the loaded list was saved, in milliseconds since the epoch.
         */
        public long loadedAt;
        private final Playlist playlist;
        /**
         * Set only by a successful load; the Playlist constructor reads it.
         */
        private JSONObject json;

        public Loader() {
            this(null);
        }

        public Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file that save wrote; a missing file is a FileNotFoundException.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int count;
                // The read stops early once the loader is cancelled.
                while ((count = in.read(buffer)) > 0 && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
            }
            // A cancelled load leaves json as it was and loadedAt unchanged.
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
                // savedAt is required; a file without it fails like malformed JSON.
                loadedAt = json.getLong("savedAt");
                state = LoaderState.LOADED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * Requires a Loader built with a playlist; the no-argument Loader can only load. The
         * stream is neither flushed nor closed here, and state is not changed.
         */
        public void save(DataOutputStream out) throws IOException {
            try {
                JSONArray jsonItems = new JSONArray();
                for (AudioItem item : playlist.items) {
                    jsonItems.put(item.toJson());
                }
                // A null value passed to put removes the key, so null text fields are left out of
                // the file and come back as null.
                JSONObject saved = new JSONObject()
                        .put("savedAt", System.currentTimeMillis())
                        .put("playlistId", playlist.playlistId)
                        .put("name", playlist.name)
                        .put("category", playlist.category)
                        .put("folder", playlist.folder)
                        .put("context", playlist.context)
                        .put("description", playlist.description)
                        .put("groupName", playlist.groupName)
                        .put("source", playlist.source.name())
                        .put("sortOrder", playlist.sortOrder)
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("position", playlist.position)
                        .put("items", jsonItems);
                // Written only when an order exists; a list that never shuffled is saved without
                // one.
                if (playlist.shuffleOrder != null) {
                    saved.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
                // UTF-8, matching the decoding that load uses.
                out.write(saved.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
}
