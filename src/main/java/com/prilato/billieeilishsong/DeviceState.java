package com.prilato.billieeilishsong;

import android.os.Environment;

/**
 * State of the shared (external) storage that holds the download cache.
 */
public class DeviceState {
    /**
     * True when the storage is mounted, read-only or writable, so cached files can be read.
     */
    public static boolean isStorageReady() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * True when the storage is mounted writable, so files can be downloaded to it.
     */
    public static boolean canDownload() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
