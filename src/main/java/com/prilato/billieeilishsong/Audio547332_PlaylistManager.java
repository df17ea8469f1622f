package com.prilato.billieeilishsong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This {@code IntentService} is used to manage and carry out various tasks
 * related to a {@code Playlist} object. The tasks include the following:
 * 1) Looping through the contents of a {@code PlaylistBuilder} object
 *    and "expanding" it into a full {@code Playlist} object.
 * 2) Loading a {@code Playlist} from persistent storage and creating a {@code Playlist} in memory.
 * 3) Saving a {@code Playlist} into persistent storage.
 * 4) etc
 *
 * The nature what what this {@code IntentService} does and how it does it is
 * defined by the {@code Intent} that calls {@code startService()} with Intent.
 * The type of work it carries out on the {@code Playlist} object is controlled
 * by a combination of constants passed in with the Intent and the state
 * of the {@code Playlists} object(s) configured for this {@code Service}.
 *
 * @see Playlist
 * @see Playlist.PlaylistBuilder
 */
public class Audio547332_PlaylistManager extends IntentService {

    /**
     * This is null until onCreate() runs. Every broadcast helper depends on it.
     */
    private LocalBroadcastManager broadcaster; // for broadcasting Intents to local Receivers

    /**
     * These fields are written on the worker thread and read on the main thread in
     * onStartCommand() and onDestroy(), so they are volatile.
     */
    private volatile Playlist.PlaylistStore playlistFile;

    private volatile Playlist.PlaylistBuilder expander;

    // Records current status of this Service
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Flags whether the work of this Service has been cancelled or not.
    private volatile boolean cancelled;

    /**
     * This field is static, so the playlist outlives any single service instance. It is read and
     * written through plain static accessors with no locking.
     */
    private static Playlist sharedPlaylist; // The single Playlist that is shared between the UI thread (for reading) and this Service (for writing).

    /**
     * Calls the super-class constructor and passes on the name of this {@code IntentService} to the super-constructor.
     * @see IntentService#IntentService(String)
     */
    public Audio547332_PlaylistManager() { super(Audio547332_PlaylistManager.class.getSimpleName()); }

    /**
     * Creates and returns an {@code Intent} that can be used to
     * call the {@code LOAD} action for {@code Audio547332_PlaylistManager}.
     *
     * @param context The context to be used.
     * @param filename The name of the file to load into a {@code Playlist}.
     *
     * @return an {@code Intent} to be sent to {@code startService} to initiate
     *         loading the {@code Playlist} with the name of the file passed in as a
     *         parameter.
     * @see Audio547332_PlaylistManager#isLoadingOrExpanding(ContextWrapper)
     */
    static Intent loadIntent(final Context context, final String filename) {
        // This action string must match the one compared in onHandleIntent() exactly, or the
        // intent is ignored.
        Intent intent = new Intent("com.example.billieeilishsong.Audio547332.PlaylistManager.action.LOAD", null, context, Audio547332_PlaylistManager.class);

        intent.putExtra("com.example.billieeilishsong.PlaylistManager.extra.FILENAME", filename);
        // Zero turns off the age check in loadPlaylist(), so intents built here never hit the
        // one-day default that onHandleIntent() applies only when this extra is missing.
        intent.putExtra("com.example.billieeilishsong.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent; // return the newly created intent when done packaging it up.
    } // end of loadIntent() -- static method

    /**
     * Loads the {@code Playlist} from persistent storage that is present
     * in a named file and returns the {@code Playlist} to the caller.
     *
     * @param filename       The name of the file that contains the {@code Playlist}
     *                       persisted to storage.
     * @param max_age_millisecs An optional maximum age of the {@code Playlist}'s save file.
     *                       Used to determine whether the {@code Playlist} instance is too
     *                       "old" to be loaded (or trusted).
     *                       Set to zero or a negative value to allow the {@code Playlist}
     *                       instance to be as old as it likes. Default is 1 day of lifetime.
     * @return the {@code Playlist} instance loaded from persistent storage.
     *         If no such instance exists then null will be returned.
     */
    private Playlist loadPlaylist(final String filename, final long max_age_millisecs) {
        Playlist thePlaylist = null;
        // Each load replaces the field, so onStartCommand() and onDestroy() act on the store for
        // the most recent load.
        playlistFile = new Playlist.PlaylistStore();

        if (playlistFile != null) {

            try {
                // Check to see whether the Playlist file is up-to-date with respect to the age threshold.
                final long timestamp_now = System.currentTimeMillis();

                playlistFile.load(this, filename);

                // If the store reports cancelled or an error, null is returned. An error sets
                // ERROR_LOADING; after a cancel the status stays as the caller set it.
                if (playlistFile.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (! playlistFile.isCancelled() && ! playlistFile.isFailed()) {
                    final long file_age_millisecs = timestamp_now - playlistFile.timestamp;
                    // A positive limit turns the age check on, and a negative age (a timestamp
                    // later than now) is treated as stale too. For example, with a limit of
                    // 86400000 ms, a file written 90000000 ms ago is stale. The early return
                    // leaves the result null, so the caller broadcasts PLAYLIST_NOT_LOADED with
                    // STATUS set to STALE.
                    if (max_age_millisecs > 0L && (file_age_millisecs < 0L || file_age_millisecs > max_age_millisecs)) {
                            setStatus(PlaylistStatus.STALE);
                            return thePlaylist;
                    }
                    thePlaylist = playlistFile.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(thePlaylist);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                e.printStackTrace();

            }
        }

        return thePlaylist;
    } // end of loadPlaylist() method

    /**
     * Reads the current status of this {@code Playlist} manager from
     * persistent storage and returns this {@code PlaylistManager}'s
     * current status.
     *
     * @param where The {@code ContectWrapper} to be used to read the status.
     * @return the current {@code PlaylistManager} status.
     */
    static PlaylistStatus readStatus(final ContextWrapper where) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = where.getSharedPreferences("com.example.billieeilishsong.Audio547332.PlaylistManager", MODE_PRIVATE);

        if (prefs != null)
            if (prefs.contains("STATUS"))
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return result;
    }

    /**
     * Returns the unique prefix used to generate keys for values stored in shared preferences and also
     * used to define PlaylistManager Intent extras.
     */
    public static String getPrefix() { return "com.example.billieeilishsong.Audio547332.PlaylistManager."; }

    /**
     * Sets the shared {@code Playlist} instance that will be used by multiple
     * threads of execution.
     *
     * @param playlist the {@link Playlist} instance to set as shared.
     */
    static void setSharedPlaylist(final Playlist playlist) { sharedPlaylist = playlist; }

    /**
     * Saves the {@code thePlaylist} in persistent storage.
     */
    private void savePlaylist(final Playlist thePlaylist, final String filename) {
        // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING below. An
        // IOException from the write also falls through to that path.
        if (thePlaylist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistStore(thePlaylist);

            if (playlistFile == null) {
                return;
            }

            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();

            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the current status of this PlaylistManager to {@code status}
     * and also stores the status in persistent storage so that the current status
     * can be read from other classes and threads of control in a synchronized fashion.
     *
     * @param status The new status of this PlaylistManager instance.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is volatile because onDestroy() reads it on the main thread.
        this.status = status;
        this.storeStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.billieeilishsong.Audio547332.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.billieeilishsong.PlaylistManager.extra.FILENAME", filename);

        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Stores the {@code status} of this {@code Playlist} manager as an object type.
     *
     * @param key    The unique key used to store the value.
     * @param status The status to be associated with {@code key}.
     */
    private void storeStatus(final String key, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.example.billieeilishsong.Audio547332.PlaylistManager", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously on the worker thread, so readStatus() in other
                // components sees the new value as soon as setStatus() returns. Its boolean result
                // is ignored.
                editor.commit();
            }
        }
    } // end of storeStatus() method

    /**
     * Broadcasts an {@code Intent} for a {@code Playlist} error.
     *
     * @param filename The name of the file
     */
    private void broadcastError(final String filename, final String playlist_id) {
        Intent intent = new Intent();
        intent.setAction( "com.example.billieeilishsong.Audio547332.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS comes from the field, so callers must call setStatus() before this method, as
        // every caller here does.
        intent.putExtra( "com.example.billieeilishsong.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) intent.putExtra( "com.example.billieeilishsong.PlaylistManager.extra.FILENAME", filename);
        if (playlist_id != null) intent.putExtra( "com.example.billieeilishsong.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Method used to retrieve the shared {@code Playlist} instance for any
     * threads to use for reading only.
     *
     * @return the shared {@code Playlist} instance.
     */
    static Playlist getSharedPlaylist() { return sharedPlaylist; }

    /**
     * Inspects the private, shared preferences associated with the {@code Service}
     * implemented by this {@code class} and returns whether there is an
     * expansion task currently in progress.
     *
     * @param where The {@code ContextWrapper} to be used to find the current status.
     * @return true if an expansion task is currently in progress.
     * @see #readStatus(ContextWrapper)
     */
    static boolean isExpanding(final ContextWrapper where) { return readStatus(where) == PlaylistStatus.EXPANDING; }

    /**
     * Inspects the private, shared preferences associated with the {@code Service}
     * implemented by this {@code class} and returns whether there is an
     * loading or expansion task currently in progress.
     *
     * @param where The {@code ContextWrapper} to be used to find the current status.
     * @return true if an loading or expansion task is currently in progress.
     * @see #readStatus(ContextWrapper)
     */
    static boolean isLoadingOrExpanding(final ContextWrapper where) {
        // The status is read from preferences, which outlive the service. It shows the last state
        // written, not whether a service instance is running now.
        final PlaylistStatus current_status = readStatus(where);
        return (current_status == PlaylistStatus.LOADING || current_status == PlaylistStatus.EXPANDING);
    }

    /**
     * Inspects the private, shared preferences associated with the {@code Service}
     * implemented by this {@code class} and returns whether there is an
     * save or expansion task currently in progress.
     *
     * @param where The {@code ContextWrapper} to be used to find the current status.
     * @return true if an save or expansion task is currently in progress.
     * @see #readStatus(ContextWrapper)
     */
    static boolean isSavingOrExpanding(final ContextWrapper where) {
        final PlaylistStatus current_status = readStatus(where);
        return (current_status == PlaylistStatus.SAVING || current_status == PlaylistStatus.EXPANDING);
    }

    /**
     * Obtains the local broadcast manager used to publish the results
     * of this {@code PlaylistManager}.
     */
    @Override // from Service via IntentService
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Does whatever "clean-up" is appropriate when an instance of
     * this {@code Service} is destroyed.
     */
    @Override // from Service
    public void onDestroy() {

        // Stop any work this Service is doing if it is in the middle of loading a Playlist.
        if ( ! status.equals(PlaylistStatus.SAVING) && playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting())) {
            // A store that is saving is left to finish. Only a store still loading or pending is
            // told to stop.
            playlistFile.stopMode = Playlist.PlaylistStore.LoadStopMode.CANCEL;
        }

        // Stop expanding the PlaylistBuilder object
        if (expander != null && (expander.isBuilding() || expander.isWaiting())) {
            expander.cancel();
        }

        super.onDestroy();
    } // end of onDestroy() method

    /**
     * The {@code Intent} asks this {@code Service} to perform some
     * work in one of the following ways:
     * 1) Start loading a persisted {@code Playlist} instance from
     *    persistent storage and give the loaded {@code Playlist} to
     *    the caller.
     *
     * 2) Start expanding a {@code PlaylistBuilder} object into a full,
     *    functional {@code Playlist} instance and give the expanded
     *    instance to the caller.
     *
     * 3) Start saving a {@code Playlist} instance into persistent storage.
     *
     * 4) Cancelling ongoing work that this {@code Service}
     *    is currently doing.
     *
     * The unique construction of the {@code Intent} dictates whether
     * the {@code Service} will accept and act on it.
     * @see #loadIntent(Context, String)
     */
    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if ("com.example.billieeilishsong.Audio547332.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.example.billieeilishsong.PlaylistManager.extra.FILENAME");
                // The one-day default (24 × 60 × 60 × 1000 = 86400000 ms) applies only when the
                // extra is absent.
                final long max_age_millisecs = intent.getLongExtra("com.example.billieeilishsong.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                // getStringExtra() returns null for a missing extra, so both null and empty names
                // are reported as ERROR_LOADING.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return; // must flush the rest!
                }

                Playlist playlist = loadPlaylist(filename, max_age_millisecs);

                // A playlist that loaded successfully is still thrown away if cancellation arrived
                // meanwhile. An expander that an earlier EXPAND on this instance left cancelled
                // also marks this load as cancelled.
                if (this.cancelled || (playlistFile != null && playlistFile.isCancelled())
                                   || (expander     != null && expander.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return; // must flush the rest!
                }

                // If we have a valid Playlist, try to share it with all threads in this application.
                if (playlist != null) {

                    // Create an Intent to broadcast the result, put the name of the file into the extras, and send the Intent off.
                    final Intent broadcast_intent = new Intent();
                    broadcast_intent.setAction( "com.example.billieeilishsong.Audio547332.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is set before the broadcast is sent, so receivers
                    // calling getSharedPlaylist() on the broadcast see the new instance.
                    setSharedPlaylist(playlist);
                    broadcast_intent.putExtra( "com.example.billieeilishsong.PlaylistManager.extra.FILENAME", filename);
                    broadcast_intent.putExtra( "com.example.billieeilishsong.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcaster.sendBroadcast(broadcast_intent);

                    return; // must flush the rest!
                }

                // If we get this far then there was some kind of problem loading the Playlist.
                // Create an Intent to broadcast this failure to all interested Broadcast receivers.
                Intent broadcast_intent = new Intent();
                broadcast_intent.setAction( "com.example.billieeilishsong.Audio547332.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                // Here STATUS holds whatever loadPlaylist() left: STALE, NOT_FOUND or ERROR_LOADING.
                broadcast_intent.putExtra( "com.example.billieeilishsong.PlaylistManager.extra.STATUS", status.name());
                broadcast_intent.putExtra( "com.example.billieeilishsong.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(broadcast_intent); // send the Intent, flush the rest!

            } // end of LOAD action checks

            else if ("com.example.billieeilishsong.Audio547332.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Assume the Playlist that should be expanded is located in the shared Playlist instance.
                final Playlist shared_playlist = getSharedPlaylist();
                Playlist expanded_playlist = null;
                boolean save_after_expanding = false;

                if (shared_playlist != null) {
                    // A missing resource extra gives 0. No resource has that id, so
                    // getStringArray() below throws Resources.NotFoundException, which is not
                    // caught here.
                    final int files_res_id = intent.getIntExtra("com.example.billieeilishsong.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titles_res_id = intent.getIntExtra("com.example.billieeilishsong.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptions_res_id = intent.getIntExtra("com.example.billieeilishsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int track_types_res_id = intent.getIntExtra("com.example.billieeilishsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.example.billieeilishsong.PlaylistManager.extra.FILENAME");

                    // A missing extra gives null, which passes this test. If SAVE_AFTER_EXPANDING
                    // is true, savePlaylist() then rejects the null name and reports ERROR_SAVING.
                    if (! "".equals(filename)) {
                        save_after_expanding = intent.getBooleanExtra("com.example.billieeilishsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // When cancelled, the expansion below is skipped and the failure is reported afterwards as well.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, shared_playlist.id);
                    }

                    Resources resources = (! this.cancelled && shared_playlist != null) ? getResources() : null;

                    if (resources != null) {
                        this.expander = new Playlist.PlaylistBuilder(shared_playlist.id, shared_playlist.name);

                        if (expander != null) {
                            // Load the Strings that will become the Tracks in the audio playlist.
                            final String[] files = resources.getStringArray(files_res_id);  /* files */
                            final String[] titles = resources.getStringArray(titles_res_id);  /* titles */
                            final String[] descriptions = resources.getStringArray(descriptions_res_id); /* descriptions */
                            final String[] track_types = resources.getStringArray(track_types_res_id);   /* Track Types */

                            // The builder receives only the id and name, so the description, image,
                            // author and category are copied over here.
                            this.expander.description  = shared_playlist.description;
                            this.expander.image  = shared_playlist.image;
                            this.expander.author    = shared_playlist.author;
                            this.expander.category    = shared_playlist.category;

                            expanded_playlist = expander.addTracks(files, titles, descriptions, track_types).build();
                        }
                    }

                } else { // there is no shared Playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return; // must flush the rest!
                }

                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, shared_playlist.id);
                    return; // must flush the rest!
                }

                // Use the newly expanded Playlist if we have one.
                if (expanded_playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded_playlist);

                    // Create an Intent to broadcast the result, put the name of the file into the extras, and send the Intent off.
                    final Intent broadcast_intent = new Intent();
                    broadcast_intent.setAction("com.example.billieeilishsong.Audio547332.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is set before the broadcast for the same reason as
                    // in LOAD: receivers read it through getSharedPlaylist().
                    setSharedPlaylist(expanded_playlist);
                    broadcast_intent.putExtra("com.example.billieeilishsong.PlaylistManager.extra.PLAYLIST_ID", expanded_playlist.id);
                    broadcaster.sendBroadcast(broadcast_intent);

                    if (save_after_expanding) {
                        // Saving runs on this worker thread after the EXPANDED broadcast and moves
                        // the status on to SAVING and then SAVED or ERROR_SAVING.
                        savePlaylist(expanded_playlist, intent.getStringExtra("com.example.billieeilishsong.PlaylistManager.extra.FILENAME"));
                    }
                } else { // regardless.... expansion did not work. report this no matter what
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, shared_playlist.id);
                }

            } // end of EXPAND action checks

            else if ("com.example.billieeilishsong.Audio547332.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist_to_save = getSharedPlaylist();
                final String filename = intent.getStringExtra("com.example.billieeilishsong.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist_to_save, filename);

            } // end of SAVE action checks

            else if ("com.example.billieeilishsong.Audio547332.PlaylistManager.action.CANCEL".equals(action)) {

            } // end of CANCEL action checks

        } // end of Intent not null check

    } // end of onHandleIntent() method

    /**
     * Intercepts Intent objects sent to this Service instance and
     * looks for Intent action constants that signal this Service
     * to CANCEL the work it is doing. Every Intent is then passed
     * on to the superclass (IntentService) and handled accordingly.
     *
     * @see android.app.IntentService#onStartCommand(Intent, int, int)
     */
    @Override
    public int onStartCommand(final Intent _intent, final int _flags, final int start_id) {
        final String action = (_intent != null) ? _intent.getAction() : null;

        // Check to see if the Intent requested that this Service be stopped.
        if (_intent != null && "com.example.billieeilishsong.Audio547332.PlaylistManager.action.CANCEL".equals(action)) {
            // This runs on the main thread before the intent is queued, so a LOAD or EXPAND
            // already running on the worker thread can see the flag. Nothing clears it, so later
            // LOAD or EXPAND work handled by this same instance is reported as cancelled.
            this.cancelled = true; // activate the flag so that long-running methods know that they should quit.
            if (playlistFile != null)
                playlistFile.stopMode = Playlist.PlaylistStore.LoadStopMode.CANCEL;
            if (expander != null) expander.cancel();
            // stopSelf() is asked to end the service. The flag and stop calls above are what let
            // work in progress quit early.
            stopSelf();
        }

        // CANCEL is still passed on and queued, and the empty CANCEL branch of onHandleIntent()
        // handles it. Only the flag and stop calls above do any cancelling.
        return super.onStartCommand(_intent, _flags, start_id);
    } // end of onStartCommand() method

} // end of Audio547332_PlaylistManager Service class
