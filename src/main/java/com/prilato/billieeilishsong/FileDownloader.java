/*
 * Requests are counted per URI in onStartCommand on the main thread before IntentService queues
 * them, and onHandleIntent decrements that count on the worker thread after download returns. A
 * cancel only records a time in cancelTimes while the URI has a nonzero count, and download polls
 * isCancelled before connecting and after every read. The count and the cancel time are dropped
 * together once the last request for a URI finishes, so a cancel applies only to requests already
 * sent when it arrived.
 */
package com.prilato.billieeilishsong;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, and broadcasts DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR (each with FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME).
 * The data goes to TO_PATH + ".part", renamed on success, so a cancelled or failed download leaves
 * no file. The CANCEL action (FROM_URI, TIMESTAMP) is handled on the main thread: every request for
 * that URI with a TIMESTAMP not after the cancel's stops, running or still queued.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.prilato.billieeilishsong.extra.";
    private static final String BROADCAST = "com.prilato.billieeilishsong.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.prilato.billieeilishsong.FileDownloader.action.CANCEL";
    /**
     * lastProgress starts at 0, so the first read always sends PROGRESS; with reads every 100 ms,
     * about one read in five sends one after that.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;

    /** Download requests queued or running, per URI; guarded by itself. */
    private final Map<String, Integer> queued = new HashMap<String, Integer>();
    /** Time of the last cancel per URI, kept while requests for the URI are queued. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            // Without TIMESTAMP the cancel uses the current time, so it stops every request for
            // the URI sent before it.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                if (fromUri != null) {
                    boolean pending;
                    synchronized (queued) {
                        pending = queued.containsKey(fromUri);
                        // The time is stored only while requests are counted, so cancelTimes never
                        // keeps an entry that onHandleIntent would not later remove.
                        if (pending)
                            cancelTimes.put(fromUri,
                                    intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
                    }
                    // nothing here to stop: report it so the caller's state settles
                    if (!pending)
                        broadcast("CANCELLED", intent, null);
                }
            } else if (fromUri != null) {
                // The count rises here, before the worker sees the intent, so a cancel sent right
                // after a request already finds it pending.
                synchronized (queued) {
                    Integer count = queued.get(fromUri);
                    queued.put(fromUri, count == null ? 1 : count + 1);
                }
            }
        }
        // The cancel is queued too (and ignored there) so the service stops when its queue ends.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancels reach the worker queue only to keep the service alive until its queue ends;
        // there is nothing to download.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (fromUri == null)
            return;
        try {
            download(intent, fromUri);
        } finally {
            // Runs however download ends. Example: two requests for one URI give a count of 2; the
            // first to finish leaves 1 and keeps the cancel time, the second removes both entries.
            synchronized (queued) {
                Integer count = queued.get(fromUri);
                if (count == null || count <= 1) {
                    queued.remove(fromUri);
                    cancelTimes.remove(fromUri);
                } else
                    queued.put(fromUri, count - 1);
            }
        }
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        // Equal times count as cancelled: a request at 1000 stops for a cancel at 1000, one at
        // 1001 goes on. A request without TIMESTAMP reads 0 and stops for any recorded cancel.
        return cancelTime != null && timestamp <= cancelTime;
    }

    private void download(Intent intent, String fromUri) {
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0L);
        // Checked before any connection, so a request cancelled while queued never touches the
        // network.
        if (isCancelled(fromUri, timestamp)) {
            broadcast("CANCELLED", intent, null);
            return;
        }
        File target = new File(toPath);
        // An existing file is never overwritten or deleted; this return comes before the try, so
        // no .part cleanup is attempted.
        if (target.exists()) {
            broadcastError(intent, fromUri, getString(R.string.download_error_file_exists, toPath));
            return;
        }
        broadcast("DOWNLOADING", intent, null);
        File temp = new File(toPath + ".part");
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        boolean done = false;
        try {
            // A failed mkdirs is not checked here; it surfaces as an IOException when the .part
            // file is opened.
            File dir = target.getParentFile();
            if (dir != null)
                dir.mkdirs();
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // timeouts bound a stalled read, so a cancel is seen
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any 2xx passes: 206 gives 2, while 304 gives 3 and 404 gives 4. An unreadable
            // response code of -1 gives 0 and is reported as an error too.
            if (code / 100 != 2) {
                broadcastError(intent, fromUri,
                        getString(R.string.download_error_http, code, connection.getResponseMessage()));
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable =
                    intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Entries match as case-insensitive prefixes, so an entry text/html rejects a
            // Content-Type of Text/HTML; charset=utf-8.
            if (contentType != null && unacceptable != null) {
                String type = contentType.toLowerCase(Locale.US);
                for (String mime : unacceptable) {
                    if (type.startsWith(mime.toLowerCase(Locale.US))) {
                        broadcastError(intent, fromUri,
                                getString(R.string.download_error_content_type, contentType));
                        return;
                    }
                }
            }
            // 0 when the server sends no length
            long totalBytes = Math.max(0, connection.getContentLength());
            long progressBytes = 0;
            long lastProgress = 0;
            in = connection.getInputStream();
            out = new FileOutputStream(temp);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) >= 0) {
                // Checked after each read and before writing, so a cancel takes effect within one
                // read or one read timeout; the finally deletes the partial file.
                if (isCancelled(fromUri, timestamp)) {
                    broadcast("CANCELLED", intent, null);
                    return;
                }
                out.write(buffer, 0, n);
                progressBytes += n;
                long now = System.currentTimeMillis();
                if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                    lastProgress = now;
                    Intent progress = new Intent();
                    progress.putExtra(EXTRA + "PROGRESS_BYTES", progressBytes);
                    progress.putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
                    broadcast("PROGRESS", intent, progress);
                }
            }
            // Closed before the rename so every byte is on disk; nulling it keeps the finally from
            // closing it twice.
            out.close();
            out = null;
            if (!temp.renameTo(target)) {
                broadcastError(intent, fromUri, getString(R.string.download_error_write, toPath));
                return;
            }
            // Set only after the rename, so every earlier return or exception leaves done false
            // and the finally deletes the .part file.
            done = true;
            Intent downloaded = new Intent();
            // AUTOPLAY and AUTOPLAY_INTENT are passed through from the request so the receiver of
            // DOWNLOADED can start playback.
            downloaded.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
            if (autoplayIntent != null)
                downloaded.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
            broadcast("DOWNLOADED", intent, downloaded);
        } catch (IOException e) {
            // Only IOException is reported here; other exceptions skip the broadcast but still run
            // the cleanup and the count decrement in onHandleIntent.
            broadcastError(intent, fromUri, e.toString());
        } finally {
            close(in);
            close(out);
            if (connection != null)
                connection.disconnect();
            if (!done)
                temp.delete();
        }
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {}
        }
    }

    private void broadcastError(Intent request, String fromUri, String reason) {
        Intent extras = new Intent();
        // The reason is wrapped with the URI into one localized message, so receivers read only
        // ERROR_MESSAGE.
        extras.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.download_error, fromUri, reason));
        broadcast("ERROR", request, extras);
    }

    /**
     * Sends FileDownloader.broadcast.<name> with the request's FROM_URI, TO_PATH and
     * AUDIO_CACHE_FILENAME plus the extras of the given intent.
     */
    private void broadcast(String name, Intent request, Intent extras) {
        Intent i = new Intent(BROADCAST + name);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        i.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        i.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        // The given extras are added after the three request fields, so a key they share replaces
        // the request's value.
        if (extras != null && extras.getExtras() != null)
            i.putExtras(extras.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
