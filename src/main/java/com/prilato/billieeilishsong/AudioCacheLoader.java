/*
 * IntentService runs each queued intent on one worker thread, so loads happen one at a time off
 * the main thread. readMap is also used by AudioCacheUpdater when no map is registered yet.
 */
package com.prilato.billieeilishsong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads getFileStreamPath(FILENAME) into a new AudioCacheMap, registers it with
 * AudioCacheService.registerCacheMap under FILENAME and then broadcasts LOADED; or FILE_NOT_FOUND or
 * ERROR. Every broadcast carries FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Extra keys and broadcast actions are these prefixes plus a name, for example BROADCAST +
     * "LOADED", so receivers must build the same strings.
     */
    private static final String EXTRA = "com.prilato.billieeilishsong.extra.";
    private static final String BROADCAST = "com.prilato.billieeilishsong.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        // Defaults to false; it changes nothing here and is only echoed back in the broadcast.
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false);
        File file = getFileStreamPath(fileName);
        String result;
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheMap map = readMap(file);
                AudioCacheService.registerCacheMap(fileName, map);
                result = "LOADED";
            } catch (IOException | JSONException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }
        Intent i = new Intent(BROADCAST + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA + "FILENAME", fileName);
        i.putExtra(EXTRA + "MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    /**
     * A new map (AudioCacheService.defaultCacheSize(), no delete listener) holding the file's
     * entries. A bad text throws JSONException or IllegalArgumentException.
     */
    static AudioCacheMap readMap(File file) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        FileInputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) >= 0)
                bytes.write(buffer, 0, n);
        } finally {
            in.close();
        }
        // Capacity is the service default, so a file holding more entries than that loses its
        // oldest ones as fromJson adds them.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        // UTF-8 matches the encoding AudioCacheSaver.writeMap uses for toJson().
        map.fromJson(bytes.toString("UTF-8"));
        return map;
    }
}
