/*
 * Declares the cache operations a client can call; all but getCacheDirectory take a string naming
 * one track's record. Most read or change a single record, while download and requestDownload
 * start fetching, the latter with overwrite and autoplay choices and a PendingIntent.
 */
package com.prilato.billieeilishsong;

import android.app.PendingIntent;

/**
 * The operations AudioCacheService offers to bound clients.
 */
public interface AudioCacheControl {
    boolean download(String fromUri);

    boolean requestDownload(String fromUri, boolean overwrite, boolean autoplay,
                            PendingIntent autoplayIntent);

    void cancelDownload(String fromUri);

    String getCacheDirectory();

    boolean deleteItem(String fromUri);

    void updateItem(String fromUri, int totalBytes, CacheItem.CacheState status);

    void setItemState(String fromUri, CacheItem.CacheState state);

    CacheItem getItem(String fromUri);

    boolean isDownloaded(String fromUri);

    boolean hasCachedFile(String fromUri);

    String getFilePath(String fromUri);

    String getFileName(String fromUri);

    void setItemProgress(String key, int bytes);

    void setItemPinned(String key, boolean pinned);
}
