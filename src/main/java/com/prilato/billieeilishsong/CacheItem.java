package com.prilato.billieeilishsong;

/**
 * One entry of an AudioCacheMap: the download record of one URI.
 */
public class CacheItem {
    /**
     * Every state the cache service and the screen give an entry.
     */
    public enum CacheState {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /** True while the downloaded file at filePath belongs to this entry. */
    public boolean cached;
    public CacheState state = CacheState.NONE;
    /** Absolute path of the (planned) download file, "" for none. */
    public String filePath = "";
    public long totalBytes;
    public long progressBytes;
    /** Saved playback position in milliseconds. */
    public int position;
    /** Time of the last change (System.currentTimeMillis()). */
    public long time;

    /**
     * A new entry with no file, state NONE.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem ret = new CacheItem();
        ret.cached = cached;
        ret.state = state;
        ret.filePath = filePath;
        ret.totalBytes = totalBytes;
        ret.progressBytes = progressBytes;
        ret.position = position;
        ret.time = time;
        return ret;
    }
}
