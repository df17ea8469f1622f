/*
 * Runs a bound and started Android service that owns the current audio cache map and turns
 * download, delete and status requests into calls on it. Work is handed to the FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services by intent. Their results come
 * back as local broadcasts to four inner receivers, which update the map, adjust pendingDownloads
 * and activeDownloads, and rebroadcast AudioCache events. When activeDownloads falls to zero, the
 * service saves if lastChangeTime is newer than lastSaveTime and leaves the foreground. A static
 * registry keyed by cache file name lets maps outlive the service and be found by other code in
 * the process.
 */
package com.prilato.billieeilishsong;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The AudioCacheControl entry points read the currentCache field at call time. After onDestroy
 * sets it to null, most of them return empty or false results or do nothing.
 */
public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * Capacity argument given to every AudioCacheMap this service creates: in the field
     * initializer, in onCreate and in switchCache.
     */
    static int defaultCacheSize() { return 1024; }

    /**
     * Handles FileDownloader results. A broadcast is applied to the current map when its
     * AUDIO_CACHE_FILENAME equals currentCacheName, or when the current map has the URI flagged
     * downloaded, the flag setItemPinned also sets. A DOWNLOADED result for another cache file is
     * forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String keyFilename = intent.getStringExtra("com.prilato.billieeilishsong.extra.AUDIO_CACHE_FILENAME");
            // True only when the download was requested while the same named cache was current. A
            // missing extra, or a cache switched since the request, makes it false.
            boolean keyFilenameActive = keyFilename != null &&
                    keyFilename.equals(currentCacheName);
            // DOWNLOADING moves the entry to that state and rebroadcasts it with the downloader's
            // target path.
            if ("com.prilato.billieeilishsong.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.prilato.billieeilishsong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // A URI the current map already flags downloaded is tracked here even when the
                    // broadcast names another cache file.
                    if (keyFilenameActive || currentCache.isDownloaded(fromUri)) {
                        String toPath = intent.getStringExtra("com.prilato.billieeilishsong.extra.TO_PATH");
                        currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Adding to pendingDownloads lets the later DOWNLOADED, CANCELLED or ERROR
                        // broadcast recognise the URI and lower activeDownloads. The set keeps one
                        // entry if requestDownload already added it.
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }

                }
            }
            // This is a separate if rather than else-if, so the chain below is still tested after
            // a DOWNLOADING broadcast, though none of its actions can match it.
            if ("com.prilato.billieeilishsong.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.prilato.billieeilishsong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // check if the cache that was triggering this download is active
                    if (keyFilenameActive || currentCache.isDownloaded(fromUri)) {
                        String toPath = intent.getStringExtra("com.prilato.billieeilishsong.extra.TO_PATH");
                        // Both the downloaded flag and the DOWNLOADED state are set here;
                        // deleteItem later reverses both, to false and READY.
                        currentCache.setDownloaded(fromUri, true);
                        currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // The autoplay PendingIntent is fired before the bookkeeping below. A
                        // cancelled PendingIntent is ignored, so the download still completes
                        // normally.
                        boolean autoplay = intent.getBooleanExtra("com.prilato.billieeilishsong.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent =
                                    intent.getParcelableExtra("com.prilato.billieeilishsong.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {}
                            }
                        }
                        // Computed before the URI is removed from pendingDownloads, because
                        // isPendingDownload returns false afterwards. Example: a URI queued by
                        // requestDownload is pending, so decrement is true even if the current
                        // cache name has changed since.
                        boolean decrement = keyFilenameActive || isPendingDownload(fromUri);
                        // pendingDownloads is set to null once empty. isPendingDownload treats
                        // null as empty, and addPendingDownload recreates the set.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Example: with two downloads running, activeDownloads is 2. The first
                        // DOWNLOADED leaves 1 and keeps the foreground notification. The second
                        // reaches 0, which triggers saveIfChanged and removes the notification.
                        // Clamping at 0 keeps an extra result from driving the count negative.
                        if (decrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whether or not the block above matched. When the download was requested
                    // under another cache file, that file's record is updated through
                    // AudioCacheUpdater, because the current map is not the one saved under
                    // keyFilename.
                    if (!keyFilenameActive) {
                        String toPath = intent.getStringExtra("com.prilato.billieeilishsong.extra.TO_PATH");
                        if (keyFilename != null && keyFilename.length() > 0 &&
                                fromUri != null && fromUri.length() > 0 &&
                                toPath != null && toPath.length() > 0) {
                            // The downloader's extras are copied first, so AUTOPLAY and
                            // AUTOPLAY_INTENT reach the updater. AUDIO_CACHE_FILENAME, KEY and
                            // PATH are then set explicitly.
                            Intent i = new Intent("com.prilato.billieeilishsong.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                i.putExtras(intent.getExtras());
                            i.putExtra("com.prilato.billieeilishsong.extra.AUDIO_CACHE_FILENAME", keyFilename);
                            i.putExtra("com.prilato.billieeilishsong.extra.KEY", fromUri);
                            i.putExtra("com.prilato.billieeilishsong.extra.PATH", toPath);
                            // ContextCompat.startForegroundService calls startForegroundService on
                            // API 26 and later and plain startService on earlier versions.
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            } else if ("com.prilato.billieeilishsong.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.prilato.billieeilishsong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // check if the cache that was triggering this download is active
                    if (keyFilenameActive || currentCache.isDownloaded(fromUri)) {
                        // Missing byte counts default to 0. Both longs are cast to int for
                        // setProgress, and the bar is determinate, showing progressBytes out of
                        // totalBytes.
                        long progressBytes = intent.getLongExtra("com.prilato.billieeilishsong.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.prilato.billieeilishsong.extra.TOTAL_BYTES", 0L);
                        String filename = "";
                        String toPath = intent.getStringExtra("com.prilato.billieeilishsong.extra.TO_PATH");
                        if (toPath != null)
                            filename = lastPathSegment(toPath);

                        // The shared builder is reused. Content text and progress set here stay in
                        // later builds until overwritten, as requestDownload does for the text.
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Uses the same id as startForeground, so this updates the foreground
                        // notification instead of posting a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.prilato.billieeilishsong.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.prilato.billieeilishsong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // check if the cache that was triggering this download is active
                    if (keyFilenameActive || currentCache.isDownloaded(fromUri)) {
                        currentCache.setState(fromUri, CacheItem.CacheState.CANCELLED);
                        // Only a URI started under the current name, or still in pendingDownloads,
                        // lowers activeDownloads. For other URIs the cancellation is reflected
                        // only in the state.
                        if (keyFilenameActive || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.prilato.billieeilishsong.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.prilato.billieeilishsong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // check if the cache that was triggering this download is active
                    if (keyFilenameActive || currentCache.isDownloaded(fromUri)) {
                        currentCache.setState(fromUri, CacheItem.CacheState.ERROR);
                        // A non-empty downloader message is rebroadcast in the ERROR's FILE extra.
                        // Otherwise the generic broadcastError is sent.
                        String message = intent.getStringExtra("com.prilato.billieeilishsong.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent i = new Intent();
                            i.setAction("com.prilato.billieeilishsong.AudioCache.broadcast.ERROR");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra("com.prilato.billieeilishsong.extra.FILE", message);
                            broadcastManager.sendBroadcast(i);
                        } else
                            broadcastError();
                        if (keyFilenameActive || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results, and only for the save named in savingFileName. Clearing
     * savingFileName lets startSaving start another save of that file. A load queued in
     * pendingLoadName starts once the save ends, whether it succeeded, was cancelled or failed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.prilato.billieeilishsong.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String savedFilename = intent.getStringExtra("com.prilato.billieeilishsong.extra.FILENAME");
                if (savedFilename != null && savedFilename.equals(savingFileName)) {
                    // lastSaveTime advances only on SAVED, so after a cancelled or failed save
                    // hasUnsavedChanges stays true. It takes the save's start, so a change made
                    // while the save ran stays unsaved.
                    lastSaveTime = savingStartTime;
                    broadcastAcSaved(savedFilename);
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoading(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if ("com.prilato.billieeilishsong.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String savedFilename = intent.getStringExtra("com.prilato.billieeilishsong.extra.FILENAME");
                if (savedFilename != null && savedFilename.equals(savingFileName)) {
                    broadcastAcCancelled(savedFilename);
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoading(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if ("com.prilato.billieeilishsong.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String savedFilename = intent.getStringExtra("com.prilato.billieeilishsong.extra.FILENAME");
                if (savedFilename != null && savedFilename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoading(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results for plain loads, started by startLoading, and for
     * merge-and-delete loads, started by mergeAndDelete with MERGE_AND_DELETE set.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.prilato.billieeilishsong.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loadedFilename = intent.getStringExtra("com.prilato.billieeilishsong.extra.FILENAME");
                if (loadedFilename != null && loadedFilename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.prilato.billieeilishsong.extra.MERGE_AND_DELETE", false);
                    // A merge-and-delete load of the current cache's own file is ignored, since
                    // this branch deletes the loaded file afterwards.
                    if (mergeAndDelete) {
                        if (loadedFilename != null && loadedFilename.length() > 0 &&
                                !loadedFilename.equals(currentCacheName)) {
                            // The loaded map is read from the static registry under the loaded
                            // file's name. If none is registered, the broadcast has no effect.
                            final AudioCacheMap map = AudioCacheService.getCacheMap(loadedFilename);
                            if (map != null) {
                                map.deleteListener = deleteListener;
                                map.statusChangeListener = statusChangeListener;
                                // merge is called on the loaded map with the current one. The
                                // loaded map then becomes current and is registered under
                                // currentCacheName, so its entries continue under the current file
                                // name.
                                if (map != currentCache && currentCache != null)
                                    map.merge(currentCache);
                                currentCache = map;
                                registerCacheMap(currentCacheName, currentCache);
                                // getFileStreamPath resolves the name in the app's private files
                                // directory. Deletion runs on a FileDeleteTask whose result is
                                // ignored.
                                File toBeDeleted = getFileStreamPath(loadedFilename);
                                final String filePath = toBeDeleted.getAbsolutePath();
                                if (toBeDeleted.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean success) {}
                                    }).execute(filePath);
                                }
                                // Marking the file not found makes later mergeAndDelete calls skip
                                // it. Removing its registry key leaves the merged map registered
                                // only under currentCacheName.
                                markNotFound(AudioCacheService.this, loadedFilename);
                                if (loadedFilename != null && loadedFilename.length() > 0) {
                                    if (cacheMaps != null)
                                        cacheMaps.remove(loadedFilename);
                                }
                                // Setting lastChangeTime makes hasUnsavedChanges true, so the next
                                // saveIfChanged writes the merged map to the current file.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(loadedFilename);
                            }
                        }
                    } else {
                        // A plain load is applied only if its file is still currentCacheName; a
                        // load for a name the service has since left is not applied.
                        if (loadedFilename.equals(currentCacheName)) {
                            // With merge set, switchCache takes whatever map the registry now
                            // holds under this name. If that map differs from the current one, it
                            // merges the current map before becoming current.
                            switchCache(loadedFilename, true);
                            if (loadedFilename.equals(pendingLoadName))
                                pendingLoadName = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(loadedFilename);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.prilato.billieeilishsong.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String loadedFilename = intent.getStringExtra("com.prilato.billieeilishsong.extra.FILENAME");
                // Only the load in progress is reported as cancelled; results for other names are
                // ignored.
                if (loadedFilename != null && loadedFilename.equals(loadingFileName)) {
                    broadcastAcCancelled(loadedFilename);
                    loadingFileName = "";
                }
            } else if ("com.prilato.billieeilishsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String loadedFilename = intent.getStringExtra("com.prilato.billieeilishsong.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.prilato.billieeilishsong.extra.MERGE_AND_DELETE", false);
                // A missing merge source is recorded so that later mergeAndDelete calls start no
                // loader for it. No error is broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, loadedFilename);
                } else if (loadedFilename != null && loadedFilename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.prilato.billieeilishsong.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String loadedFilename = intent.getStringExtra("com.prilato.billieeilishsong.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.prilato.billieeilishsong.extra.MERGE_AND_DELETE", false);
                // Errors of merge-and-delete loads are neither broadcast nor recorded, so
                // mergeAndDelete can request that file again.
                if (!mergeAndDelete && loadedFilename != null && loadedFilename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that FileDownloaderReceiver forwarded for
     * another cache file, and releases their pending-download entries.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.prilato.billieeilishsong.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.prilato.billieeilishsong.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.prilato.billieeilishsong.extra.PATH");

                    // Autoplay is taken from the updater's broadcast, reading AUTOPLAY and
                    // AUTOPLAY_INTENT from this intent.
                    boolean autoplay = intent.getBooleanExtra("com.prilato.billieeilishsong.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.prilato.billieeilishsong.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {}
                        }
                    }

                    // A key still in pendingDownloads is removed and lowers activeDownloads, with
                    // the same save and stopForeground at zero. DOWNLOADED is broadcast with the
                    // updater's PATH either way.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.prilato.billieeilishsong.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.prilato.billieeilishsong.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A cancelled or failed update broadcasts nothing; it only releases the
                    // pending entry and the count.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.prilato.billieeilishsong.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.prilato.billieeilishsong.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Name of the file the current map is saved to. It stays empty until the first switchToCache,
     * which then merges instead of replacing.
     */
    private String currentCacheName = "";
    /**
     * Name of the save in progress, or empty. startSaving will not start a second save of this
     * name while it is set, and the saver receiver acts only on results for it.
     */
    private String savingFileName;
    /**
     * Name of the load in progress, or empty. startLoading skips a repeat request for it, and
     * loader CANCELLED, FILE_NOT_FOUND and non-merge ERROR results are acted on only for it.
     */
    private String loadingFileName;
    /**
     * A load waiting for the running save to end; it is cleared once started.
     */
    private String pendingLoadName = "";
    /**
     * URIs whose download result this service is still waiting for. It is null rather than empty
     * and is created by addPendingDownload.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    /**
     * Count of foreground starts not yet matched by a finished, cancelled or failed download. It
     * is clamped at 0, and reaching 0 triggers a save and stopForeground.
     */
    private int activeDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Time in ms of the last status change or merged load, compared with lastSaveTime by
     * hasUnsavedChanges.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Start time of the running save; copied into lastSaveTime when the save succeeds.
     */
    private long savingStartTime;
    LocalBroadcastManager broadcastManager;
    private StatusListener statusListener;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Static registry of maps by cache file name. It is created on first registration and shared
     * by every instance in the process, so it survives onDestroy. As a ConcurrentHashMap it cannot
     * hold null keys or values, hence the checks in registerCacheMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Each call adds one to activeDownloads and needs a matching download result to bring the
     * count back down. PROGRESS updates reuse the same notification id.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Declared before currentCache because field initializers run in order. Declared later, it
     * would still be null when passed to the map's constructor.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean success) {
                if (success)
                    broadcastDeleted(key, path);
                else
                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Created with only the delete listener. statusChangeListener is declared below and is
     * attached in onCreate and by switchCache.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Installed on whichever map is current. Each call stamps lastChangeTime, which makes
     * hasUnsavedChanges true, then rebroadcasts STATUS_CHANGE and forwards to statusListener if
     * one is set.
     */
    private StatusListener statusChangeListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };
    // add the cache to the registry
    public static void registerCacheMap(String key, AudioCacheMap cache) {
        // Null or empty keys are ignored. A null cache removes the key instead of storing it.
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(key, cache);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    // get a cache from the registry
    public static AudioCacheMap getCacheMap(String key) {
        AudioCacheMap ret = null;
        // Returns null for a null or empty key, or before anything has been registered.
        if (key != null && key.length() > 0) {
            if (cacheMaps != null) {
                ret = cacheMaps.get(key);
            }
        }
        return ret;
    }

    /**
     * The absolute path of the downloaded file for uri from any registered map that flags it
     * cached and whose file exists, else null.
     */
    public static String getCachedFilePath(String uri) {
        if (uri != null && cacheMaps != null) {
            // Iteration order over the registry is not defined. When several maps cache the same
            // URI, the file of any one of them whose file exists may be returned.
            for (AudioCacheMap map : cacheMaps.values()) {
                if (map.hasCachedFile(uri)) {
                    File f = new File(map.getFilePath(uri));
                    if (f.exists())
                        return f.getAbsolutePath();
                }
            }
        }
        return null;
    }

    /**
     * Returns the text after the last slash, or after the last backslash if there is no slash,
     * else the whole input; null gives empty. Example: "a/b/t.mp3" gives "t.mp3", "x\\y.mp3" gives
     * "y.mp3", and "dir/" gives an empty string.
     */
    static String lastPathSegment(String input) {
        String ret = "";
        if (input != null) {
            int index = input.lastIndexOf('/');
            if (index < 0)
                index = input.lastIndexOf('\\');
            if (index >= 0)
                ret = input.substring(index + 1);
            else
                ret = input;
        }
        return ret;
    }

    // remember that this cache file could not be found
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            // Flags live in a private preferences file named AudioCacheService, under keys
            // prefixed notfound_. apply writes them asynchronously, and no method here removes a
            // flag once set.
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + fileName, true);
                    edit.apply();
                }
            }
        }
    }

    private static boolean isMarkedNotFound(Context context, String fileName) {
        boolean ret = false;
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                ret = prefs.getBoolean("notfound_" + fileName, false);
            }
        }
        return ret;
    }

    private void startSaving(String fileName, AudioCacheMap map) {
        // A request for the name already being saved is dropped until the saver reports. The map
        // is registered under fileName first, because the saver is handed only the file name.
        if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(savingFileName)) {
            Intent i = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(fileName, map);
            i.putExtra("com.prilato.billieeilishsong.extra.FILENAME", fileName);
            savingFileName = fileName;
            // Stamped before the saver starts, and read by the SAVED handler.
            savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(AudioCacheService.this, i);
        }
    }

    private void saveCache(String fileName) {
        startSaving(fileName, currentCache);
    }

    /**
     * Saves under currentCacheName only when something changed since the last successful save. An
     * empty currentCacheName makes startSaving do nothing.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentCacheName, currentCache);
        }
    }

    /**
     * Uses startService, not a foreground start. A repeat request for the load already running is
     * dropped, and a queued pendingLoadName of the same name is cleared.
     */
    final void startLoading(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFileName)) {
                Intent i = new Intent(this, AudioCacheLoader.class);
                i.putExtra("com.prilato.billieeilishsong.extra.FILENAME", fileName);
                loadingFileName = fileName;
                startService(i);
                if (fileName.equals(pendingLoadName))
                    pendingLoadName = "";
            }
        }
    }

    /**
     * If the registry has no map for fileName, the current map when merging, else a fresh empty
     * one, is registered under it and a load is started for it; the loaded map then takes the
     * current one's changes. currentCacheName is updated in both branches.
     */
    private void switchCache(String fileName, boolean merge) {
        AudioCacheMap map = getCacheMap(fileName);
        if (map == null) {
            // Without merging, the new name starts with a fresh map. With merging, the current map
            // itself is registered under the new name, so its entries carry over.
            if (!merge)
                currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            currentCache.statusChangeListener = statusChangeListener;
            // Registered before the load starts, so getCacheMap and getCachedFilePath find the map
            // under this name while the load runs.
            registerCacheMap(fileName, currentCache);
            startLoading(fileName);
        } else {
            map.deleteListener = deleteListener;
            map.statusChangeListener = statusChangeListener;
            // if we're merging, merge any pending changes to file
            if (merge && currentCache != null && map != currentCache) {
                map.merge(currentCache);
            }
            currentCache = map;
        }
        // Set last in both branches; the plain LOADED handler compares the loaded name against it.
        currentCacheName = fileName;
    }

    private void persistCurrent() {
        // Registers the current map under its name before saving. switchToCache calls this just
        // before leaving that name.
        registerCacheMap(currentCacheName, currentCache);
        saveCache(currentCacheName);
    }

    /**
     * Example: a status change at 1000 ms after a save that started at 900 ms gives 1000 > 900, so
     * changes are unsaved. The initial values, 0 and 0, give no unsaved changes.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    // load the given cache file to merge it into the current cache and delete it
    public final void mergeAndDelete(String fileName) {
        // Files marked not found and the current cache's own file are skipped. MERGE_AND_DELETE
        // routes the result to the merge branch of AudioCacheLoaderReceiver.
        if (fileName.length() > 0 && !isMarkedNotFound(this, fileName) &&
                !fileName.equals(currentCacheName)) {
            Intent i = new Intent(this, AudioCacheLoader.class);
            i.putExtra("com.prilato.billieeilishsong.extra.FILENAME", fileName);
            i.putExtra("com.prilato.billieeilishsong.extra.MERGE_AND_DELETE", true);
            startService(i);
        }
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Built once and reused. Its channel id matches the channel created in onCreate, and
            // setOnlyAlertOnce keeps repeated progress updates from alerting again.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    final void broadcastLoaded(String fileName) {
        Intent i = new Intent();
        i.setAction("com.prilato.billieeilishsong.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.prilato.billieeilishsong.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(i);
    }

    void broadcastAcSaved(String fileName) {
        Intent i = new Intent();
        i.setAction("com.prilato.billieeilishsong.AudioCache.broadcast.SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.prilato.billieeilishsong.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Reports a request met by an existing file, without downloading.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.prilato.billieeilishsong.AudioCache.broadcast.ALREADY_IN_CACHE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.prilato.billieeilishsong.extra.FROM_URI", fromUri);
        i.putExtra("com.prilato.billieeilishsong.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(i);
    }

    void broadcastDownloading(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.prilato.billieeilishsong.AudioCache.broadcast.DOWNLOADING");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.prilato.billieeilishsong.extra.FROM_URI", fromUri);
        i.putExtra("com.prilato.billieeilishsong.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.prilato.billieeilishsong.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.prilato.billieeilishsong.extra.FROM_URI", fromUri);
        i.putExtra("com.prilato.billieeilishsong.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.prilato.billieeilishsong.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.prilato.billieeilishsong.extra.FROM_URI", fromUri);
        i.putExtra("com.prilato.billieeilishsong.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastAcCancelled(String fileName) {
        Intent i = new Intent();
        i.setAction("com.prilato.billieeilishsong.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.prilato.billieeilishsong.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Sends the generic ERROR without an ERROR_MESSAGE extra, unlike broadcastErrorMessage.
     */
    final void broadcastError() {
        Intent i = new Intent();
        i.setAction("com.prilato.billieeilishsong.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.prilato.billieeilishsong.extra.FILE", "");
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Carries both the message and the key, the latter in FILE; used when a file cannot be
     * deleted.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent i = new Intent();
        i.setAction("com.prilato.billieeilishsong.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.prilato.billieeilishsong.extra.ERROR_MESSAGE", message);
        i.putExtra("com.prilato.billieeilishsong.extra.FILE", filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * The state is sent as its enum name string.
     */
    void broadcastStatusChange(String key, CacheItem.CacheState status) {
        Intent i = new Intent();
        i.setAction("com.prilato.billieeilishsong.AudioCache.broadcast.STATUS_CHANGE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.prilato.billieeilishsong.extra.STATUS", status.name());
        i.putExtra("com.prilato.billieeilishsong.extra.FILE", key);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Creates the set on demand, since it is nulled whenever it empties. Adding a URI twice keeps
     * one entry.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this service through the AudioCacheControl
        // interface.
        return new AudioServiceBinder<AudioCacheControl>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts stay within the process; every receiver below is registered with this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A map that is null or is AudioCacheMap.EMPTY is replaced by a fresh one before the
        // listener is attached.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        currentCache.statusChangeListener = statusChangeListener;
        // Each receiver is created and registered only when its field is null. onDestroy
        // unregisters it and nulls the field.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prilato.billieeilishsong.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.prilato.billieeilishsong.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.prilato.billieeilishsong.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.prilato.billieeilishsong.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.prilato.billieeilishsong.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prilato.billieeilishsong.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.prilato.billieeilishsong.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.prilato.billieeilishsong.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Resetting to empty here means no earlier name blocks the first save or load.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prilato.billieeilishsong.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.prilato.billieeilishsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.prilato.billieeilishsong.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.prilato.billieeilishsong.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prilato.billieeilishsong.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.prilato.billieeilishsong.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.prilato.billieeilishsong.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs after the receivers are unregistered, so this instance never sees the saver's
        // result. Listeners are then detached from the map, which may live on in the registry.
        saveIfChanged();
        if (currentCache != null) {
            currentCache.statusChangeListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the platform to call onRebind for later binds.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action selects the request; START and SET_ITEM are accepted and do nothing.
        String action = intent.getAction();
        if (action.equals("com.prilato.billieeilishsong.AudioCache.action.START")) {
            // nothing to do on start
        } else if (action.equals("com.prilato.billieeilishsong.AudioCache.action.SAVE_CACHE")) {
            // save this cache
            String cacheName = intent.getStringExtra("com.prilato.billieeilishsong.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentCacheName.
            if ((cacheName == null || cacheName.length() == 0) && currentCacheName != null &&
                    currentCacheName.length() > 0)
                cacheName = currentCacheName;
            // only on changes?
            boolean onlyIfChanged = intent.getBooleanExtra("com.prilato.billieeilishsong.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the cache is saved unconditionally; with it, only when
            // hasUnsavedChanges is true.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(cacheName);
            }
        } else if (action.equals("com.prilato.billieeilishsong.AudioCache.action.LOAD_CACHE")) {
            // load this cache
            String cacheName = intent.getStringExtra("com.prilato.billieeilishsong.extra.FILENAME");
            // fall back to the current cache name
            if ((cacheName == null || cacheName.length() == 0) && currentCacheName != null &&
                    currentCacheName.length() > 0)
                cacheName = currentCacheName;
            startLoading(cacheName);

        } else if (action.equals("com.prilato.billieeilishsong.AudioCache.action.SET_ITEM")) {
            // nothing to do for this action
        } else if (action.equals("com.prilato.billieeilishsong.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.prilato.billieeilishsong.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.prilato.billieeilishsong.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.prilato.billieeilishsong.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent =
                    intent.getParcelableExtra("com.prilato.billieeilishsong.extra.AUTOPLAY_INTENT");
            // Follows the same path as the bound requestDownload; its boolean result is not
            // reported back to the sender.
            requestDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.prilato.billieeilishsong.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.prilato.billieeilishsong.extra.FROM_URI");
            this.deleteItem(fromUri);
        }
        // The platform does not recreate this service after killing it unless start intents are
        // still pending.
        return START_NOT_STICKY;
    }

    /**
     * Moves the service to the named cache file. The same name does nothing. The first switch to a
     * name keeps the current entries by merging. Any later switch first saves the current map
     * under its old name, then uses the registered map for the new name or a fresh one.
     */
    public final void switchToCache(String fileName) {
        if (fileName.length() > 0) {
            if (currentCache != null) {
                if (fileName.equals(currentCacheName)) {
                    return;
                }
                if (currentCacheName == null || currentCacheName.length() <= 0) {
                    switchCache(fileName, true);
                    return;
                }
                persistCurrent();
            }
            switchCache(fileName, false);
        }
    }

    /**
     * Gives false for a null key or an empty set.
     */
    final boolean isPendingDownload(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    @Override
    public final boolean download(String fromUri) {
        // A plain download: no overwrite, no autoplay and no autoplay intent.
        return requestDownload(fromUri, false, false, null);
    }

    @Override
    public final boolean requestDownload(String fromUri, boolean overwrite, boolean autoplay,
                                   PendingIntent autoplayIntent) {
        // A URI already pending returns true without a second request, so repeated requests start
        // one download.
        if (isPendingDownload(fromUri))
            return true;
        if (currentCache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        // cache item exists ?
        if (!overwrite && currentCache.hasCachedFile(fromUri)) {
            // Skipped when overwrite is set. An existing file short-circuits to READY and
            // ALREADY_IN_CACHE. An entry whose file is gone falls through to a new download.
            String toPath = currentCache.getFilePath(fromUri);
            File f = new File(toPath);
            if (f.exists()) {
                currentCache.setState(fromUri, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(fromUri, toPath);
                return true;
            }
        }
        if (CachePreferences.canDownload()) {
            // The foreground start, and with it the activeDownloads increment, is made only for a
            // download that is started, whose result brings the count down again.
            startForegroundNotification(getNotificationBuilder()
                    .setContentText("")
                    .build());
            // QUEUED is set before the downloader starts; DOWNLOADING and the later broadcasts
            // move the state on.
            currentCache.setState(fromUri, CacheItem.CacheState.QUEUED);
            // make sure path exists
            File dirs = new File(currentCache.getDirectory());
            // mkdirs returns false when the directory already exists; its result is not needed.
            dirs.mkdirs();
            // get a path for this cache item
            String toPath = currentCache.createFilePath(fromUri);
            // A fresh path is created and stored for every download, including a new download of
            // an entry already in the map.
            currentCache.setFilePath(fromUri, toPath);
            Intent i = new Intent(this, FileDownloader.class);
            i.putExtra("com.prilato.billieeilishsong.extra.FROM_URI", fromUri);
            i.putExtra("com.prilato.billieeilishsong.extra.TO_PATH", currentCache.getFilePath(fromUri));
            i.putExtra("com.prilato.billieeilishsong.extra.ACCEPT_HEADER", "audio/*");
            i.putExtra("com.prilato.billieeilishsong.extra.AUTOPLAY", autoplay);
            // Tags the request with the current cache name, so FileDownloaderReceiver can tell
            // whether that cache is still current when the result arrives.
            i.putExtra("com.prilato.billieeilishsong.extra.AUDIO_CACHE_FILENAME", currentCacheName);
            i.putExtra("com.prilato.billieeilishsong.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null)
                i.putExtra("com.prilato.billieeilishsong.extra.AUTOPLAY_INTENT", autoplayIntent);
            // The downloader is always told not to overwrite. The overwrite argument only decides
            // whether the cached-file check above is skipped.
            i.putExtra("com.prilato.billieeilishsong.extra.OVERWRITE", false);
            ArrayList<String> errorContentTypes = new ArrayList<String>();
            errorContentTypes.add("text/html");
            // An HTML response is listed as unacceptable for an audio download.
            i.putStringArrayListExtra("com.prilato.billieeilishsong.extra.UNACCEPTABLE_MIME_TYPES", errorContentTypes);
            startService(i);
            // Makes later calls for this URI return true early, and lets the result broadcasts
            // count it down.
            addPendingDownload(fromUri);
            return true;
        }
        // canDownload refused, so nothing is queued and no foreground start is made.
        return false;
    }

    @Override
    public final void cancelDownload(String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = currentCache.getState(fromUri);
            // Only queued or downloading items are cancelled. The downloader gets a CANCEL action
            // with the URI, time and cache name; the item's state is not changed here.
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent i = new Intent("com.prilato.billieeilishsong.FileDownloader.action.CANCEL", null,
                        this.getApplicationContext(), FileDownloader.class);
                i.putExtra("com.prilato.billieeilishsong.extra.FROM_URI", fromUri);
                // add timestamp for creation
                i.putExtra("com.prilato.billieeilishsong.extra.TIMESTAMP", System.currentTimeMillis());
                i.putExtra("com.prilato.billieeilishsong.extra.AUDIO_CACHE_FILENAME", currentCacheName);
                // start it up
                startService(i);
            }
        }
    }

    @Override
    public final String getCacheDirectory() {
        String ret = "";
        if (currentCache != null) {
            ret = currentCache.getDirectory();
        }
        return ret;
    }

    @Override
    public final boolean deleteItem(final String fromUri) {
        // Deletion is also gated on CachePreferences.canDownload.
        boolean success = false;
        if (currentCache != null && fromUri != null && fromUri.length() > 0 &&
                CachePreferences.canDownload()) {
            if (currentCache.hasCachedFile(fromUri)) {
                final String path = currentCache.getFilePath(fromUri);
                if (path != null && path.length() > 0) {
                    File f = new File(path);
                    if (f.exists()) {
                        // Deletion runs on a FileDeleteTask. The callback reads the currentCache
                        // field when it completes, and resets the flags and broadcasts DELETED
                        // only on success.
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onComplete(boolean success) {
                                if (success) {
                                    currentCache.setDownloaded(fromUri, false);
                                    currentCache.setState(fromUri, CacheItem.CacheState.READY);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    broadcastErrorMessage(fromUri,
                                            getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        })
                                .execute(path);
                    } else {
                        // A missing file counts as already deleted: the flags are reset at once
                        // and no broadcast is sent.
                        currentCache.setDownloaded(fromUri, false);
                        currentCache.setState(fromUri, CacheItem.CacheState.READY);
                    }
                }
                // True means deletion was started or the flags were reset, not that the file is
                // already gone. It is also true when the stored path is empty.
                success = true;
            }
        }
        return success;
    }

    @Override
    public final void updateItem(String fromUri, int totalBytes, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.update(fromUri, totalBytes, status);
        }
    }

    @Override
    public final void setItemState(String fromUri, CacheItem.CacheState state) {
        if (currentCache != null) {
            currentCache.setState(fromUri, state);
        }
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        // Without a current map an empty item is returned; otherwise the map's own result is
        // returned.
        CacheItem ret = null;
        if (currentCache != null) {
            ret = currentCache.getItem(fromUri);
        } else {
            ret = CacheItem.empty();
        }
        return ret;
    }

    @Override
    public final boolean isDownloaded(String fromUri) {
        boolean ret = false;
        if (currentCache != null) {
            ret = currentCache.isDownloaded(fromUri);
        }
        return ret;
    }

    @Override
    public final boolean hasCachedFile(String fromUri) {
        boolean ret = false;
        if (currentCache != null) {
            ret = currentCache.hasCachedFile(fromUri);
        }
        return ret;
    }

    @Override
    public final String getFilePath(String fromUri) {
        String ret = "";
        if (currentCache != null) {
            ret = currentCache.getFilePath(fromUri);
        }
        return ret;
    }

    @Override
    public final String getFileName(String fromUri) {
        String ret = "";
        if (currentCache != null) {
            ret = currentCache.getFileName(fromUri);
        }
        return ret;
    }

    @Override
    public final void setItemProgress(String key, int bytes) {
        if (currentCache != null) {
            currentCache.setProgress(key, bytes);
        }
    }

    @Override
    public final void setItemPinned(String key, boolean pinned) {
        // Pinning sets the same downloaded flag that DOWNLOADED sets and deleteItem clears.
        if (currentCache != null) {
            currentCache.setDownloaded(key, pinned);
        }
    }

    /**
     * True when the current cache has an entry for uri.
     */
    public final boolean contains(String uri) {
        return currentCache != null && currentCache.contains(uri);
    }

    /**
     * The file of a stored path: the maps store absolute paths (AudioCacheMap.createFilePath).
     */
    public final String getCachePath(String path) {
        // Returns its argument unchanged.
        return path;
    }

    /**
     * Saves the playback position (ms) of uri in the current cache.
     */
    public final void setSavedPosition(String uri, int ms) {
        // Does nothing after onDestroy, when currentCache is null.
        if (currentCache != null) {
            currentCache.setPosition(uri, ms);
        }
    }
}
