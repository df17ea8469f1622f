package com.prilato.billieeilishsong;

/**
 * Told when the state of a cache entry changes.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
}
