/*
 * Runs playlist jobs one intent at a time on an IntentService worker thread. LOAD reads a playlist
 * file through PlaylistStore, EXPAND builds a larger playlist from the current one plus
 * string-array resources through PlaylistBuilder, and SAVE writes the current playlist. Results go
 * out as local broadcasts whose actions start with ACTION_PREFIX. Every status change is also
 * persisted by name in shared preferences, so the static isLoading, isSaving and isExpanding
 * helpers answer without the service instance. A CANCEL intent is caught in onStartCommand on the
 * calling thread, where it flags the running job through volatile fields.
 */
package com.prilato.billieeilishsong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.prilato.billieeilishsong.Playlist.PlaylistBuilder;
import com.prilato.billieeilishsong.Playlist.PlaylistStore;

import java.io.FileNotFoundException;
import java.io.IOException;

// Service for loading, expanding and saving playlists.
public class Audioplayer_1586005421_4f1545331b_PlaylistManager extends IntentService {
  /**
   * Written only by setStatus; sendErrorBroadcast and the not-loaded broadcast copy its name into
   * the STATUS extra, so the status must be set before they run.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Volatile because onStartCommand and onDestroy touch these on the main thread while
   * onHandleIntent replaces and reads them on the worker thread; cancelling works by changing
   * state on the store and builder held here.
   */
  private volatile PlaylistStore storage;
  private volatile PlaylistBuilder expander;
  /**
   * Set by a CANCEL intent and left true for the rest of this instance's life, so every later load
   * reports CANCELLED_LOADING and no later expand builds a playlist.
   */
  private volatile boolean cancelled;

  // The currently loaded playlist; expanding builds on this one.
  private static Playlist currentPlaylist;

  // Sends local broadcasts about the results.
  private LocalBroadcastManager broadcastManager;


  public Audioplayer_1586005421_4f1545331b_PlaylistManager() {
    // IntentService uses this name for its worker thread.
    super("Audioplayer_1586005421_4f1545331b_PlaylistManager");
  }

  /**
   * MAX_AGE is put as 0, which makes loadPlaylist skip the age check, so a playlist loaded through
   * this intent is accepted however old its timestamp is.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(
        "com.acmeapps.billieeilishsong.Audioplayer_1586005421_4f1545331b.PlaylistManager.action.LOAD", null, context,
        com.prilato.billieeilishsong.Audioplayer_1586005421_4f1545331b_PlaylistManager.class);
    intent.putExtra("com.acmeapps.billieeilishsong.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.acmeapps.billieeilishsong.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

    return intent;
  }

  /**
   * Returns null when reading was cancelled, the data is invalid, missing or unreadable, or the
   * playlist is stale. Invalid data sets ERROR_LOADING; on cancel the status is left as the caller
   * set it. Storage is kept in a field so a cancel from onStartCommand can reach it.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    Playlist res = null;
    storage = new PlaylistStore();

    if (storage != null) {
      try {
        // Taken before load, so the time spent reading does not add to the playlist's age.
        long startTime = System.currentTimeMillis();
        storage.load(this, filename);
        // A cancelled read returns null without changing status; onHandleIntent then sees
        // storage.isCancelled() and sets CANCELLED_LOADING itself.
        if (storage.isCancelled() ||
            storage.isFailed()) {
          if (storage.isFailed())
            setStatus(PlaylistStatus.ERROR_LOADING);
          return null;
        }
        else {
          long ageInMilliSecs = startTime - storage.timestamp;
          // Example: with maxAge 1000 and a timestamp 1500 ms before startTime, age is 1500 and
          // the result is STALE; a timestamp later than startTime gives a negative age, also
          // STALE. A maxAge of 0 or less skips the check.
          if (maxAgeMilliSecs > 0) {
            // check if playlist is older than max age.
            if (ageInMilliSecs < 0 || ageInMilliSecs > maxAgeMilliSecs) {
              // indicate that the playlist is stale
              setStatus(PlaylistStatus.STALE);
              return null;
            }
          }

          res = storage.readPlaylist(this);
          // FRESH is set before AudioService is notified, so a readStatus made from that callback
          // already sees FRESH.
          setStatus(PlaylistStatus.FRESH);

          AudioService.onPlaylistLoaded(res);
        }
      } catch (FileNotFoundException fnfe) {
        // Java requires this catch ahead of the IOException one because FileNotFoundException is a
        // subclass; a missing file becomes NOT_FOUND rather than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return res;
  }

  /**
   * Reads the status last persisted by setStatus, or UNKNOWN if none is stored. valueOf throws
   * IllegalArgumentException for a stored name that is not a PlaylistStatus constant.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;

    SharedPreferences playlistManagerPrefs = contextWrapper.getSharedPreferences(
        "com.acmeapps.billieeilishsong.Audioplayer_1586005421_4f1545331b.PlaylistManager", MODE_PRIVATE);
    // The contains check keeps UNKNOWN when setStatus has never stored a value.
    if (playlistManagerPrefs != null && playlistManagerPrefs.contains("STATUS")) {
      String sStatus = playlistManagerPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      result = PlaylistStatus.valueOf(sStatus);
    }

    return result;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  /**
   * Sets the current playlist.
   * 
   * @param p
   *            The playlist to use.
   */
  static void setCurrentPlaylist(Playlist p) {
    currentPlaylist = p;
  }

  /**
   * Save a playlist.
   * 
   * @param p
   *            The playlist to save.
   * @param fileName
   *            The filename to save the playlist to.
   */
  private void savePlaylist(Playlist p, String fileName) {
    // A null playlist, or a null or empty filename, fails before any store is created; the error
    // broadcast carries ERROR_SAVING and the filename only when it is non-null.
    if (p == null || fileName == null || "".equals(fileName)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      sendErrorBroadcast(fileName, null);
      return;
    }

    // Set here as well as in the SAVE branch because the EXPAND branch calls this method directly;
    // onDestroy checks SAVING to leave the write running.
    setStatus(PlaylistStatus.SAVING);

    // Replaces the store field so onDestroy acts on this write, not on an earlier load.
    storage = new PlaylistStore(p);
    if (storage != null) {
      try {
        storage.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        sendPlaylistSavedBroadcast(fileName);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(fileName, null);
      }
    }
  }

  private void setStatus(PlaylistStatus newStatus) {
    // The field feeds broadcasts and the preference feeds the static readers; both are updated
    // together here.
    status = newStatus;
    writeStatusPref("STATUS", newStatus);
  }

  private void sendPlaylistSavedBroadcast(String filename) {
    Intent playlistSavedIntent = new Intent();

    playlistSavedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
    playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    playlistSavedIntent.putExtra("com.acmeapps.billieeilishsong.PlaylistManager.extra.FILENAME", filename);

    broadcastManager.sendBroadcast(playlistSavedIntent);
  }

  private void writeStatusPref(String pref, PlaylistStatus newStatus) {
    SharedPreferences sharedpreferences = getSharedPreferences(
        "com.acmeapps.billieeilishsong.Audioplayer_1586005421_4f1545331b.PlaylistManager", MODE_PRIVATE);
    if (sharedpreferences != null) {
      SharedPreferences.Editor editor = sharedpreferences.edit();
      if (editor != null) {
        editor.putString(pref, newStatus.name());
        // commit blocks until the value is written; every setStatus call comes from
        // onHandleIntent, so the wait falls on the worker thread.
        editor.commit();
      }
    }
  }

  /**
   * Both extras are optional: load and save errors pass the filename, expand errors pass the
   * playlist id.
   */
  private void sendErrorBroadcast(String filename, String playlistId) {
    Intent errorIntent = new Intent();

    errorIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra("com.acmeapps.billieeilishsong.PlaylistManager.extra.STATUS", status.name());

    if (filename != null)
      errorIntent.putExtra("com.acmeapps.billieeilishsong.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      errorIntent.putExtra("com.acmeapps.billieeilishsong.PlaylistManager.extra.PLAYLIST_ID", playlistId);

    broadcastManager.sendBroadcast(errorIntent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper contextWrapper) {
    // EXPANDING counts here and in isSaving too, so during an expand both isLoading and isSaving
    // return true.
    PlaylistStatus loadStatus = readStatus(contextWrapper);
    return loadStatus == PlaylistStatus.LOADING || loadStatus == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper contextWrapper) {
    PlaylistStatus loadStatus = readStatus(contextWrapper);
    return loadStatus == PlaylistStatus.SAVING || loadStatus == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Set before any intent is handled, since onCreate runs before onHandleIntent.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A save in progress is left to finish; in any other status a read or write still running is
    // told to stop through stopMode.
    if (status != PlaylistStatus.SAVING && storage != null) {
      if (storage.isReading() || storage.isWriting()) {
        storage.stopMode = PlaylistStore.LoadStopMode.CANCEL;
      }
    }

    if (expander != null) {
      if (expander.isBuilding() || expander.isWaiting()) {
        expander.cancel();
      }
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {

    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);

        // how old is the oldest acceptable playlist?
        final long maxAgeMilliSecs =
            intent.getLongExtra(EXTRA_PARAM_MAX_AGE, DateUtils.DAY_IN_MILLIS);

        // Empty or missing filenames are rejected here, so loadPlaylist never receives one.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          sendErrorBroadcast(filename, null);
        }
        else {
          Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);

          // Check whether loading was cancelled.

          if (cancelled || (storage != null && storage.isCancelled()) ||
              (expander != null && expander.isCancelled())) {
            // A cancel flag, a cancelled store or a builder cancelled during an earlier expand all
            // count, and this check comes before the loadedPlaylist check, so a cancel wins over a
            // successful read.
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            sendErrorBroadcast(filename, null);
          }
          else {
            if (loadedPlaylist != null) {
              Intent doneIntent = new Intent();
              doneIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
              doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Stored before broadcasting, so a receiver calling getCurrentPlaylist gets the new
              // playlist.
              currentPlaylist = loadedPlaylist;
              doneIntent.putExtra("com.acmeapps.billieeilishsong.PlaylistManager.extra.FILENAME", filename);
              doneIntent.putExtra("com.acmeapps.billieeilishsong.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);

              broadcastManager.sendBroadcast(doneIntent);

              return;
            }
            else {
              // STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
              Intent doneIntent = new Intent();
              doneIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
              doneIntent.addCategory(Intent.CATEGORY_DEFAULT);

              doneIntent.putExtra("com.acmeapps.billieeilishsong.PlaylistManager.extra.STATUS",
                  status.name());
              doneIntent.putExtra("com.acmeapps.billieeilishsong.PlaylistManager.extra.FILENAME",
                  filename);

              broadcastManager.sendBroadcast(doneIntent);
            }
          }
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        // Persisted first so the static helpers report busy for the whole build.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist newPlaylist = null;

        Playlist activePlaylist = currentPlaylist;

        String playlistId = null;
        if (activePlaylist != null) {
          playlistId = activePlaylist.id;

          // Each id defaults to 0, which getStringArray rejects with Resources.NotFoundException,
          // so the intent must carry all four string-array ids.
          int filesResId = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_PARAM_DESCS_RES_ID, 0);
          int typesResId = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
          // Only an empty filename turns saving off; a null filename with the save flag set still
          // reaches savePlaylist, which reports ERROR_SAVING.
          boolean save = "".equals(filename) ?
              false :
              intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPAND, false);

          // A cancel that arrived earlier skips the build; newPlaylist stays null, so the checks
          // below still run.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, activePlaylist.id);
          }
          else if (activePlaylist != null) {
            Resources resources = getResources();
            if (resources != null) {
              // A new builder for each expand, kept in the field so onStartCommand and onDestroy
              // can cancel it while addTracks and build run.
              expander = new PlaylistBuilder(activePlaylist.id, activePlaylist.name);
              if (expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descs = resources.getStringArray(descriptionsResId);
                String[] types = resources.getStringArray(typesResId);
                // The expanded playlist keeps the description, image, author and category of the
                // one it extends.
                expander.description = activePlaylist.description;
                expander.image = activePlaylist.image;
                expander.author = activePlaylist.author;
                expander.category = activePlaylist.category;

                newPlaylist = expander.addTracks(files, titles, descs, types).build();
              }
            }
          }

          // Check whether expanding was cancelled.
          if (expander != null && expander.isCancelled()) {
            // A builder cancelled mid-build returns here, so neither PLAYLIST_EXPANDED nor a save
            // follows.
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, playlistId);
            return;
          }
          else {
            // all done.
            if (newPlaylist != null) {
              // EXPANDED is set before AudioService is notified, the same order loadPlaylist uses
              // with FRESH.
              setStatus(PlaylistStatus.EXPANDED);
              AudioService.onPlaylistExpanded(newPlaylist);
            }
            else
              setStatus(PlaylistStatus.ERROR_EXPANDING);
          }

          if (newPlaylist != null) {
            Intent doneIntent = new Intent();
            doneIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
            doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaces the shared playlist before broadcasting; the save below writes newPlaylist
            // directly rather than reading the static field again.
            currentPlaylist = newPlaylist;
            doneIntent.putExtra("com.acmeapps.billieeilishsong.PlaylistManager.extra.PLAYLIST_ID",
                newPlaylist.id);

            broadcastManager.sendBroadcast(doneIntent);
            if (save)
              savePlaylist(newPlaylist, filename);
          }
          else {
            sendErrorBroadcast(null, playlistId);
          }
        }
        else {
          // no playlist to expand.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendErrorBroadcast(null, playlistId);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        // Saves whatever the static field holds; if nothing has been loaded or expanded,
        // savePlaylist reports ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PARAM_FILENAME));
      }
      // Cancelling is handled in onStartCommand().
      else if (ACTION_CANCEL.equals(action)) {}
    }
  }
  /**
   * createLoadIntent and the broadcast code write these same keys as literal strings, so a key
   * changed here must also be changed there.
   */
  private static final String EXTRA_PARAM_FILENAME = "com.acmeapps.billieeilishsong.PlaylistManager.extra.FILENAME",
      EXTRA_PARAM_FILES_RES_ID = "com.acmeapps.billieeilishsong.PlaylistManager.extra.FILES_RES_ID",
      EXTRA_PARAM_TITLES_RES_ID = "com.acmeapps.billieeilishsong.PlaylistManager.extra.TITLES_RES_ID",
      EXTRA_PARAM_DESCS_RES_ID = "com.acmeapps.billieeilishsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      EXTRA_PARAM_TRACK_TYPES_RES_ID = "com.acmeapps.billieeilishsong.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      EXTRA_PARAM_SAVE_AFTER_EXPAND = "com.acmeapps.billieeilishsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
      EXTRA_PARAM_MAX_AGE = "com.acmeapps.billieeilishsong.PlaylistManager.extra.MAX_AGE_MILLISECS";

  /**
   * Broadcast actions are this prefix plus broadcast.NAME; the action constants below spell the
   * same prefix out in full.
   */
  private static final String ACTION_PREFIX = "com.acmeapps.billieeilishsong.Audioplayer_1586005421_4f1545331b.PlaylistManager.";
  private static final String ACTION_LOAD = "com.acmeapps.billieeilishsong.Audioplayer_1586005421_4f1545331b.PlaylistManager.action.LOAD";
  private static final String ACTION_SAVE = "com.acmeapps.billieeilishsong.Audioplayer_1586005421_4f1545331b.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  private static final String ACTION_EXPAND = "com.acmeapps.billieeilishsong.Audioplayer_1586005421_4f1545331b.PlaylistManager.action.EXPAND";


  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // This runs on the main thread before the intent is queued, so a cancel reaches the job
      // onHandleIntent is running now instead of waiting behind it.
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;

        if (storage != null) {
          storage.stopMode = PlaylistStore.LoadStopMode.CANCEL;
        }

        if (expander != null) {
          expander.cancel();
        }

        // Asks the system to stop the service, which leads to onDestroy and its own cancel checks.
        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }
}
