package com.prilato.billieeilishsong;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * For SET_DOWNLOADED (AUDIO_CACHE_FILENAME, KEY, PATH): records in that cache file that KEY is
 * downloaded at PATH and saves the file. The map comes from the registry, else from the file (or
 * starts empty), and is registered. Broadcasts SAVED (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT),
 * CANCELLED (KEY; the file at PATH is gone, nothing recorded) or ERROR (KEY). Runs in the
 * foreground while it works.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.prilato.billieeilishsong.extra.";
    private static final String BROADCAST = "com.prilato.billieeilishsong.AudioCacheUpdater.broadcast.";
    private static final String ACTION_SET_DOWNLOADED =
            "com.prilato.billieeilishsong.AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started with startForegroundService: go to the foreground at once
        startForeground(R.id.audio_cache_updater_notification,
                AudioCacheSaver.buildNotification(this, getString(R.string.audio_cache_updating)));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        Intent i;
        if (!new File(path).exists()) {
            i = new Intent(BROADCAST + "CANCELLED");
        } else {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                if (map == null) {
                    File file = getFileStreamPath(fileName);
                    map = file.exists() ? AudioCacheLoader.readMap(file) :
                            new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    AudioCacheService.registerCacheMap(fileName, map);
                }
                map.setFilePath(key, path);
                map.setDownloaded(key, true);
                map.setState(key, CacheItem.CacheState.DOWNLOADED);
                AudioCacheSaver.writeMap(this, fileName, map);
                i = new Intent(BROADCAST + "SAVED");
                i.putExtra(EXTRA + "PATH", path);
                i.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
                PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
                if (autoplayIntent != null)
                    i.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
            } catch (IOException | JSONException | IllegalArgumentException e) {
                i = new Intent(BROADCAST + "ERROR");
            }
        }
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA + "KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    @Override
    public void onDestroy() {
        // the queue is done
        stopForeground(true);
        super.onDestroy();
    }
}
