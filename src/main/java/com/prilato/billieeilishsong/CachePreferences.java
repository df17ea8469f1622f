package com.prilato.billieeilishsong;

/**
 * Whether the cache may download or delete files now.
 */
public class CachePreferences {
    /**
     * True when the cache directory's storage is writable.
     */
    public static boolean canDownload() {
        return DeviceState.canDownload();
    }
}
