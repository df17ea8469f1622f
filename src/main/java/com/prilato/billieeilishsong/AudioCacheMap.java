package com.prilato.billieeilishsong;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The download records of one cache file, keyed by URI. Methods are synchronized, since the
 * screen's sync task and the cache services use a map from other threads; listeners are called
 * outside the lock. At most maxSize entries are kept: when full, the oldest (least recently
 * changed) entry that is not cached goes; if every entry is cached, the oldest one goes, its file
 * is deleted and deleteListener is told.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /** A shared map that is never used as a service's cache. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public StatusListener statusChangeListener;
    public DeleteListener deleteListener;

    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** The cached flag of the entry. */
    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    /** Cached and with a file path (the file itself is not checked). */
    public synchronized boolean hasCachedFile(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached && item.filePath != null && item.filePath.length() > 0;
    }

    /** NONE for an unknown key. */
    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /** "" for an unknown key or no path. */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null && item.filePath != null ? item.filePath : "";
    }

    public synchronized String getFileName(String key) {
        return AudioCacheService.lastPathSegment(getFilePath(key));
    }

    /**
     * A copy of the entry, or null for an unknown key (the service hands out CacheItem.empty()
     * only when it has no map).
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : null;
    }

    /**
     * Sets the state, adding the entry if needed; statusChangeListener hears of a change.
     */
    public void setState(String key, CacheItem.CacheState state) {
        update(key, -1, state);
    }

    /**
     * Sets the total size (unless negative) and the state, adding the entry if needed;
     * statusChangeListener hears of a state change.
     */
    public void update(String key, long totalBytes, CacheItem.CacheState state) {
        boolean changed;
        List<CacheItem> evicted = new ArrayList<CacheItem>();
        List<String> evictedKeys = new ArrayList<String>();
        synchronized (this) {
            CacheItem item = obtain(key, evictedKeys, evicted);
            changed = item.state != state;
            item.state = state;
            if (totalBytes >= 0)
                item.totalBytes = totalBytes;
            item.time = System.currentTimeMillis();
        }
        reportEvicted(evictedKeys, evicted);
        StatusListener listener = statusChangeListener;
        if (changed && listener != null)
            listener.onStatusChanged(key, state);
    }

    /** Sets the cached flag, adding the entry if needed. */
    public void setDownloaded(String key, boolean cached) {
        List<CacheItem> evicted = new ArrayList<CacheItem>();
        List<String> evictedKeys = new ArrayList<String>();
        synchronized (this) {
            CacheItem item = obtain(key, evictedKeys, evicted);
            item.cached = cached;
            item.time = System.currentTimeMillis();
        }
        reportEvicted(evictedKeys, evicted);
    }

    public void setFilePath(String key, String path) {
        List<CacheItem> evicted = new ArrayList<CacheItem>();
        List<String> evictedKeys = new ArrayList<String>();
        synchronized (this) {
            CacheItem item = obtain(key, evictedKeys, evicted);
            item.filePath = path != null ? path : "";
            item.time = System.currentTimeMillis();
        }
        reportEvicted(evictedKeys, evicted);
    }

    public void setProgress(String key, long bytes) {
        List<CacheItem> evicted = new ArrayList<CacheItem>();
        List<String> evictedKeys = new ArrayList<String>();
        synchronized (this) {
            CacheItem item = obtain(key, evictedKeys, evicted);
            item.progressBytes = bytes;
            item.time = System.currentTimeMillis();
        }
        reportEvicted(evictedKeys, evicted);
    }

    /** Saves the playback position (ms) of the entry. */
    public void setPosition(String key, int ms) {
        List<CacheItem> evicted = new ArrayList<CacheItem>();
        List<String> evictedKeys = new ArrayList<String>();
        synchronized (this) {
            CacheItem item = obtain(key, evictedKeys, evicted);
            item.position = ms;
            item.time = System.currentTimeMillis();
        }
        reportEvicted(evictedKeys, evicted);
    }

    /**
     * The directory of downloaded files on shared storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.prilato.billieeilishsong/cache/audio").getAbsolutePath();
    }

    /**
     * An absolute path in getDirectory() named after the URI's last path segment, with "-1",
     * "-2", ... before the extension when a file or another entry of this map has the name.
     */
    public synchronized String createFilePath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.length() == 0)
            name = "audio";
        name = name.replaceAll("[/\\\\:*?\"<>|\\x00-\\x1f]", "_");
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File dir = new File(getDirectory());
        File f = new File(dir, name);
        for (int n = 1; f.exists() || isPathUsed(f.getPath()); n++)
            f = new File(dir, base + "-" + n + extension);
        return f.getPath();
    }

    /**
     * Adds the other map's entries. For a key in both, an entry that is cached with its file
     * present wins over one that is not; otherwise the one changed last wins. No listener is told.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> theirs = other.snapshot();
        List<CacheItem> evicted = new ArrayList<CacheItem>();
        List<String> evictedKeys = new ArrayList<String>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : theirs.entrySet()) {
                CacheItem mine = items.get(e.getKey());
                CacheItem their = e.getValue();
                if (mine == null) {
                    makeRoom(evictedKeys, evicted);
                    items.put(e.getKey(), their);
                } else {
                    boolean mineOnDisk = hasFileOnDisk(mine);
                    boolean theirOnDisk = hasFileOnDisk(their);
                    if (theirOnDisk != mineOnDisk ? theirOnDisk : their.time > mine.time)
                        items.put(e.getKey(), their);
                }
            }
        }
        reportEvicted(evictedKeys, evicted);
    }

    /**
     * {"items":[{"key", "cached", "state", "filePath", "totalBytes", "progressBytes", "position",
     * "time"}, ...]}
     */
    public synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            JSONObject o = new JSONObject();
            o.put("key", e.getKey());
            o.put("cached", item.cached);
            o.put("state", item.state.name());
            o.put("filePath", item.filePath);
            o.put("totalBytes", item.totalBytes);
            o.put("progressBytes", item.progressBytes);
            o.put("position", item.position);
            o.put("time", item.time);
            array.put(o);
        }
        JSONObject root = new JSONObject();
        root.put("items", array);
        return root.toString();
    }

    /**
     * Adds the entries of a toJson() text (the size bound applies). An unknown state name throws
     * IllegalArgumentException.
     */
    public void fromJson(String json) throws JSONException {
        JSONArray array = new JSONObject(json).getJSONArray("items");
        List<CacheItem> evicted = new ArrayList<CacheItem>();
        List<String> evictedKeys = new ArrayList<String>();
        synchronized (this) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.cached = o.getBoolean("cached");
                item.state = CacheItem.CacheState.valueOf(o.getString("state"));
                item.filePath = o.getString("filePath");
                item.totalBytes = o.getLong("totalBytes");
                item.progressBytes = o.getLong("progressBytes");
                item.position = o.getInt("position");
                item.time = o.getLong("time");
                String key = o.getString("key");
                if (!items.containsKey(key))
                    makeRoom(evictedKeys, evicted);
                items.put(key, item);
            }
        }
        reportEvicted(evictedKeys, evicted);
    }

    /** Copies of all entries, in order. */
    synchronized Map<String, CacheItem> snapshot() {
        LinkedHashMap<String, CacheItem> ret = new LinkedHashMap<String, CacheItem>();
        for (Map.Entry<String, CacheItem> e : items.entrySet())
            ret.put(e.getKey(), e.getValue().copy());
        return ret;
    }

    // the entry for key, added (after making room) when missing; caller holds the lock
    private CacheItem obtain(String key, List<String> evictedKeys, List<CacheItem> evicted) {
        CacheItem item = items.get(key);
        if (item == null) {
            makeRoom(evictedKeys, evicted);
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    // removes entries until one more fits; caller holds the lock
    private void makeRoom(List<String> evictedKeys, List<CacheItem> evicted) {
        while (!items.isEmpty() && items.size() >= maxSize) {
            String oldestKey = null;
            CacheItem oldest = null;
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem item = e.getValue();
                if (oldest == null || (oldest.cached && !item.cached) ||
                        (oldest.cached == item.cached && item.time < oldest.time)) {
                    oldestKey = e.getKey();
                    oldest = item;
                }
            }
            items.remove(oldestKey);
            if (oldest.cached) {
                evictedKeys.add(oldestKey);
                evicted.add(oldest);
            }
        }
    }

    // deletes the files of evicted cached entries and tells deleteListener; called without the lock
    private void reportEvicted(List<String> evictedKeys, List<CacheItem> evicted) {
        for (int i = 0; i < evicted.size(); i++) {
            String path = evicted.get(i).filePath;
            if (path == null || path.length() == 0)
                continue;
            File f = new File(path);
            boolean success = f.delete() || !f.exists();
            DeleteListener listener = deleteListener;
            if (listener != null)
                listener.onDeleted(evictedKeys.get(i), path, success);
        }
    }

    // caller holds the lock
    private boolean isPathUsed(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.filePath))
                return true;
        }
        return false;
    }

    private boolean hasFileOnDisk(CacheItem item) {
        return item.cached && item.filePath != null && item.filePath.length() > 0 &&
                new File(item.filePath).exists();
    }
}
