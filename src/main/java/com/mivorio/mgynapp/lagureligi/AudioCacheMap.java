/*
 * Keeps the state of every cached download in memory, keyed by URL, and reads and writes it as
 * JSON in the app's private files. Mutators create an entry on first use through entry(), so
 * setting any field of an unknown URL adds it; readers fall back to CacheItem.empty() or NONE
 * instead. Status changes go to itemListener and merge deletions to mapListener, both called after
 * the lock is released. Only file names are stored; full paths are always rebuilt against
 * getDirectory().
 */
package com.mivorio.mgynapp.lagureligi;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache: URL to CacheItem. Used from the main thread, the loader and saver threads and
 * CacheSyncTask, so the entries are guarded by the map's lock; listeners are called outside it.
 */
public class AudioCacheMap {
    public interface MapListener {
        void onDeleteResult(String file, String path, boolean deleted);
    }

    /**
     * A shared placeholder. AudioCacheService never works on it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Receives each redundant-file deletion result from mergeFrom; it is read once per result, so
     * it may be replaced or cleared at any time.
     */
    public MapListener mapListener;
    /**
     * Told of every setStatus call and of setKeep calls that change the keep flag; null means
     * nobody listens.
     */
    public AudioCacheCallbacks.StatusListener itemListener;

    /**
     * Touched only while holding this object's monitor; getItem returns the stored entry itself,
     * not a copy.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    /**
     * The folder downloads go to: the app's Music folder on external storage, the one that
     * Context.getExternalFilesDir(Environment.DIRECTORY_MUSIC) names.
     */
    public static String getDirectory() {
        // Builds a path only; nothing checks that the folder exists or that storage is mounted.
        File files = new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.mgynapp.lagureligi/files");
        return new File(files, Environment.DIRECTORY_MUSIC).getPath();
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key yields the shared empty item rather than null, and nothing is added to the
        // map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public void setStatus(String key, CacheItem.CacheState state) {
        synchronized (this) {
            // entry() adds the key if absent, so a status for an unknown URL creates its entry.
            entry(key).state = state;
        }
        // The field is read once into a local, so the null check and the call see the same
        // listener, and the call runs after the lock is dropped so a listener never runs while
        // holding it.
        AudioCacheCallbacks.StatusListener listener = itemListener;
        if (listener != null) {
            listener.onStatusChange(key, state);
        }
    }

    /**
     * A change is reported to itemListener with the entry's state, so the owner knows the cache
     * changed.
     */
    public void setKeep(String key, boolean keep) {
        boolean changed;
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = entry(key);
            // Example: an entry with available false and keep true reports a change; a second call
            // with true reports nothing.
            changed = item.available != keep;
            item.available = keep;
            state = item.state;
        }
        AudioCacheCallbacks.StatusListener listener = itemListener;
        if (changed && listener != null) {
            listener.onStatusChange(key, state);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    /**
     * Only the file's name is kept; the path is rebuilt from getDirectory().
     */
    public synchronized void setPath(String key, String path) {
        // Example: "/any/dir/a_b.mp3" stores "a_b.mp3"; getCachePath then returns it inside
        // getDirectory(), whatever folder the given path had.
        entry(key).fileName = new File(path).getName();
    }

    /**
     * A path in the cache folder for the URL's file name (its extension kept) that no file and no
     * other entry uses yet: "name.ext", else "name-1.ext", "name-2.ext" and so on.
     */
    public synchronized String createPath(String url) {
        // A URL with no path segment gives null and falls back to "audio".
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        // Every character outside letters, digits, '.', '_' and '-' becomes '_', e.g. "my song
        // (1).mp3" becomes "my_song__1_.mp3".
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading dot in the base: ".mp3" gets no extension, while "a.b.mp3"
        // splits into "a.b" and ".mp3".
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File directory = new File(getDirectory());
        String candidate = base + extension;
        // Tries names in order until one is free both on disk and among other entries; this URL's
        // own entry is skipped, so its stored name blocks only if that file exists. Example: with
        // a_b.mp3 on disk and a_b-1.mp3 held by another URL, the result ends in a_b-2.mp3. Nothing
        // is reserved until setPath stores the name.
        for (int i = 1; new File(directory, candidate).exists() || isNameUsed(candidate, url); i++) {
            candidate = base + "-" + i + extension;
        }
        return new File(directory, candidate).getPath();
    }

    private boolean isNameUsed(String fileName, String exceptKey) {
        // Runs under createPath's lock and scans every entry.
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            if (!e.getKey().equals(exceptKey) && fileName.equals(e.getValue().fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns "" when the entry has no file name.
     */
    public synchronized String getCachePath(String key) {
        CacheItem item = items.get(key);
        if (item == null || item.fileName == null || item.fileName.length() == 0) {
            return "";
        }
        return new File(getDirectory(), item.fileName).getPath();
    }

    /**
     * True for an entry whose file is kept and is DOWNLOADED or READY.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && hasFile(item)
                && (item.state == CacheItem.CacheState.DOWNLOADED || item.state == CacheItem.CacheState.READY);
    }

    /**
     * A file counts only when the entry is marked available and has a non-empty name; the disk is
     * not checked.
     */
    private static boolean hasFile(CacheItem item) {
        return item.available && item.fileName != null && item.fileName.length() > 0;
    }

    /**
     * Takes the other map's entries. For a URL in both, this map's entry stays unless only the
     * other's has a file. When both have a different file, the other's is redundant: it is deleted
     * in the background and the result goes to mapListener. Call on the main thread.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The other map is copied under its own lock before this map's lock is taken, so the two
        // locks are never held together, and the copies stored here share no objects with the
        // other map.
        Map<String, CacheItem> theirs = other.copyItems();
        final List<String> redundantKeys = new ArrayList<>();
        final List<String> redundantPaths = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : theirs.entrySet()) {
                String key = e.getKey();
                CacheItem their = e.getValue();
                CacheItem mine = items.get(key);
                // By example: mine missing, or mine without a file and theirs with one, takes
                // theirs; both holding a.mp3 keeps mine; mine a.mp3 and theirs b.mp3 keeps mine
                // and queues b.mp3 for deletion; theirs without a file changes nothing.
                if (mine == null || (!hasFile(mine) && hasFile(their))) {
                    items.put(key, their);
                } else if (hasFile(mine) && hasFile(their) && !mine.fileName.equals(their.fileName)) {
                    redundantKeys.add(key);
                    redundantPaths.add(new File(getDirectory(), their.fileName).getPath());
                }
            }
        }
        // Deletions start only after the lock is released; keys and paths are parallel lists
        // matched by index, and each deleter reports its own key and path.
        for (int i = 0; i < redundantKeys.size(); i++) {
            final String key = redundantKeys.get(i);
            final String path = redundantPaths.get(i);
            new FileDeleter(new FileDeleter.DeleteListener() {
                @Override
                public void onResult(boolean deleted) {
                    MapListener listener = mapListener;
                    if (listener != null) {
                        listener.onDeleteResult(key, path, deleted);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * Field-by-field copies, so the caller can store them without sharing entries with this map.
     */
    private synchronized Map<String, CacheItem> copyItems() {
        Map<String, CacheItem> copy = new HashMap<>();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = new CacheItem();
            item.state = e.getValue().state;
            item.fileName = e.getValue().fileName;
            item.progress = e.getValue().progress;
            item.available = e.getValue().available;
            copy.put(e.getKey(), item);
        }
        return copy;
    }

    /**
     * Callers must hold the lock; a new key gets a default CacheItem.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * The cache file's form: {"items":[{"url","state","fileName","progress","available"}, ...]}.
     */
    synchronized String toJson() throws JSONException {
        // Runs under the lock, so the text is one consistent snapshot while other threads change
        // entries. A null fileName leaves its key out, which fromJson reads back as "".
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            JSONObject o = new JSONObject();
            o.put("url", e.getKey());
            o.put("state", item.state.name());
            o.put("fileName", item.fileName);
            o.put("progress", item.progress);
            o.put("available", item.available);
            array.put(o);
        }
        return new JSONObject().put("items", array).toString();
    }

    static AudioCacheMap fromJson(String text) throws JSONException {
        // The loaded map has no listeners; its owner sets them.
        AudioCacheMap map = new AudioCacheMap(null);
        JSONArray array = new JSONObject(text).getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            // "state" and "url" are required and a missing one throws JSONException; fileName,
            // progress and available default to "", 0 and false.
            item.state = CacheItem.CacheState.valueOf(o.getString("state"));
            item.fileName = o.optString("fileName", "");
            item.progress = o.optInt("progress");
            item.available = o.optBoolean("available");
            map.items.put(o.getString("url"), item);
        }
        return map;
    }

    /**
     * Reads the cache file of that name from the app's private files. A missing file throws
     * FileNotFoundException.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException, JSONException {
        InputStream in = context.openFileInput(filename);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // Reads to the end in 8 KB blocks and decodes the whole text as UTF-8 once, so a
            // multi-byte character split across blocks stays intact.
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            return fromJson(bytes.toString("UTF-8"));
        } finally {
            // Closed on success and on failure alike.
            in.close();
        }
    }

    void save(Context context, String filename) throws IOException, JSONException {
        // The JSON is built before the file is opened, so a JSONException leaves the existing file
        // untouched; opening with MODE_PRIVATE replaces its contents.
        byte[] text = toJson().getBytes("UTF-8");
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(text);
        } finally {
            out.close();
        }
    }
}
