package com.prilato.billieeilishsong;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to
 * getFileStreamPath(FILENAME) and broadcasts SAVED, CANCELLED (no map is registered under that
 * name, nothing written) or ERROR, each with FILENAME. Runs in the foreground while it works.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA = "com.prilato.billieeilishsong.extra.";
    private static final String BROADCAST = "com.prilato.billieeilishsong.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started with startForegroundService: go to the foreground at once
        startForeground(R.id.audio_cache_saver_notification,
                buildNotification(this, getString(R.string.audio_cache_saving)));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result;
        if (map == null) {
            result = "CANCELLED";
        } else {
            try {
                writeMap(this, fileName, map);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }
        Intent i = new Intent(BROADCAST + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA + "FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    @Override
    public void onDestroy() {
        // the queue is done
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Writes map.toJson() to context.getFileStreamPath(fileName).
     */
    static void writeMap(Context context, String fileName, AudioCacheMap map)
            throws IOException, JSONException {
        FileOutputStream out = new FileOutputStream(context.getFileStreamPath(fileName));
        try {
            out.write(map.toJson().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * The small foreground notification of the cache's helper services, on the "audio_cache"
     * channel that AudioCacheService creates.
     */
    static Notification buildNotification(Context context, String text) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(text)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }
}
