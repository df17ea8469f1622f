/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus in an instance
 * field and in private SharedPreferences, so the static readStatus helpers can answer from any
 * component. The static loadedPlaylist passes state between requests. A successful load or expand
 * stores it, and later expand and save requests read it, so an expand needs an earlier load. A
 * cancel request is caught in onStartCommand on the main thread, which flags the store and builder
 * the worker is using.
 */
package com.prilato.billieeilishsong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Audioplayer_1586005507_0a2752994b_PlaylistManager extends IntentService {
  private static final String ACTION_PREFIX = "com.example.billieeilishsong.Audioplayer_1586005507_0a2752994b.PlaylistManager.";
  private static final String EXTRA_PREFIX = "com.example.billieeilishsong.PlaylistManager.extra.";
  public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
  public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  private static final String NAME = "Audioplayer_1586005507_0a2752994b_PlaylistManager";
  private static final String SHARED_PREF_NAME = "com.example.billieeilishsong.Audioplayer_1586005507_0a2752994b.PlaylistManager";
  private static final String KEY_STATUS = "STATUS";
  /**
   * Shared by all instances and the static getters; written on a successful load or expand and by
   * setLoadedPlaylist.
   */
  private static Playlist loadedPlaylist = null;
  /**
   * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set on the main thread by a cancel request and checked by the worker after a load and before
   * an expand.
   */
  private volatile boolean cancelled;
  /**
   * These hold the store and builder of the request in progress, so cancel handling and onDestroy
   * can stop them from the main thread.
   */
  private volatile Playlist.PlaylistStore playlistStore;
  private volatile Playlist.PlaylistBuilder expander;
  private LocalBroadcastManager broadcaster;
  public static String getActionPrefix() { return ACTION_PREFIX; }
  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (playlistStore != null) {
          playlistStore.stopMode = Playlist.PlaylistStore.LoadStopMode.CANCEL;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    // The cancel intent is still queued; its branch in onHandleIntent does nothing.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    // A save in progress is left to finish, while reads and writes of other requests are told to
    // stop.
    if (status != PlaylistStatus.SAVING) {
      if (playlistStore != null && (playlistStore.isWriting() || playlistStore.isReading())) {
        playlistStore.stopMode = Playlist.PlaylistStore.LoadStopMode.CANCEL;
      }
    }
    if (expander != null && (expander.isWaiting() || expander.isBuilding())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1586005507_0a2752994b_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // Zero days converts to 0 ms, so loads started with this intent skip the staleness check in
    // loadPlaylist.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, TimeUnit.MILLISECONDS.convert(0, TimeUnit.DAYS));
    return intent;
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without the extra the limit is one day, 86,400,000 ms.
        long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS));
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          sendError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
        // loadPlaylist also returns null after a cancel, so the cancel flags are checked before a
        // null result is treated as not loaded.
        if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          sendError(filename, null);
          return;
        }
        if (playlist != null) {
          sendPlaylistLoaded(playlist, filename);
        }
        else {
          // The broadcast carries the status loadPlaylist left behind, such as NOT_FOUND, STALE or
          // ERROR_LOADING.
          sendPlaylistNotLoaded(filename);
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        String oldPlaylistId = null;
        Playlist newPlaylist = null;
        // The static is read once, so the whole expand works on one playlist even if another
        // request replaces it.
        Playlist currentlyLoadedPlaylist = loadedPlaylist;
        if (currentlyLoadedPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendError(null, null);
        }
        else {
          oldPlaylistId = currentlyLoadedPlaylist.id;
          // A missing extra gives 0, which is passed straight to getStringArray.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

          String filename = intent.getStringExtra (EXTRA_FILENAME);

          // An empty filename turns off the follow-up save; a null one does not, and savePlaylist
          // then reports ERROR_SAVING.
          boolean savePlaylistAfterExpanding = "".equals (filename) ?
          false :
          intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING,
          false);

          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendError(null, currentlyLoadedPlaylist.id);
          }
          else if (currentlyLoadedPlaylist != null) {
            Resources res = getResources();
            if (res != null) {
              // The builder starts from the loaded playlist's id and name and copies its metadata
              // below, and the tracks come from the four resource arrays.
              expander = new Playlist.PlaylistBuilder(currentlyLoadedPlaylist.id, currentlyLoadedPlaylist.name);
              if (expander != null) {
                String[] fileNames = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);
                expander.description = currentlyLoadedPlaylist.description;
                expander.image = currentlyLoadedPlaylist.image;
                expander.author = currentlyLoadedPlaylist.author;
                expander.category = currentlyLoadedPlaylist.category;
                newPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
              }
            }
          }

          // A cancel during the build wins over any playlist the build returned.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendError(null, oldPlaylistId);
          }
          else if (newPlaylist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            sendError(null, oldPlaylistId);
          }
          else {
            setStatus(PlaylistStatus.EXPANDED);

            // AudioService is told before the broadcast; the optional save then moves the status
            // on to SAVED or ERROR_SAVING.
            AudioService.onPlaylistExpanded(newPlaylist);

            sendPlaylistExpanded(newPlaylist);

            if (savePlaylistAfterExpanding) {
              savePlaylist(newPlaylist, filename);
            }
          }
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // This saves whatever playlist the last load or expand left in loadedPlaylist.
        savePlaylist(loadedPlaylist, filename);
      }
      else if (ACTION_CANCEL.equals(action)) {
      }
    }
  }

  private void sendPlaylistLoaded(Playlist playlist, String filename) {
    if (playlist != null) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // The playlist is stored before the broadcast, so receivers that call getLoadedPlaylist see
      // the new one.
      loadedPlaylist = playlist;
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcaster.sendBroadcast(intent);
    }
  }

  private void sendPlaylistNotLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status tells receivers why nothing was loaded.
    intent.putExtra(EXTRA_STATUS, status.name());
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(intent);
  }

  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      sendError(filename, null);
      return;
    }
    else {
      setStatus(PlaylistStatus.SAVING);
    }
    // playlistStore is kept in a field so onDestroy can see that a save is in progress and leave it
    // running.
    playlistStore = new Playlist.PlaylistStore(playlist);

    if (playlistStore == null) {
      return;
    }

    // On success the status and broadcast go out and the method returns; an IOException falls
    // through to ERROR_SAVING.
    try {
      playlistStore.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      sendPlaylistSaved(filename);
      return;
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    sendError(filename, null);
  }

  /**
   * These helpers read the persisted status, not an instance field, so they need no service
   * instance.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus playlistStatus = readStatus(context);
    return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
  }
  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }
  static void setLoadedPlaylist(Playlist playlist) {
    loadedPlaylist = playlist;
  }
  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus playlistStatus = readStatus(context);
    return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
  }

  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
    // With no stored value the status stays UNKNOWN.
    if (prefs != null && prefs.contains(KEY_STATUS)) {
      playlistStatus = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return playlistStatus;
  }

  private void setStatus(PlaylistStatus status) {
    this.status = status;
    // Each change is persisted at once so that other components reading the preferences see it.
    saveStatus(KEY_STATUS, status);
  }

  private void sendError(String filename, String id) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The current status tells receivers which stage failed; the filename and id are added only
    // when known.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (id != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, id);
    }
    broadcaster.sendBroadcast(intent);
  }

  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist playlist = null;
    playlistStore = new Playlist.PlaylistStore();
    if (playlistStore != null) {
      try {
        // Age is measured from the start of the load, not its end.
        long timeStarted = System.currentTimeMillis();
        playlistStore.load(this, filename);
        // A failed read sets ERROR_LOADING and the caller broadcasts PLAYLIST_NOT_LOADED; after a
        // cancel the status stays LOADING and the caller broadcasts the cancellation.
        if (playlistStore.isCancelled() || playlistStore.isFailed()) {
          if (playlistStore.isFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return null;
        }
        // Example: with the one-day default of 86,400,000 ms, a playlist stored two days earlier
        // is 172,800,000 ms old and is STALE. A timestamp later than timeStarted gives a negative
        // age, which is also STALE.
        long age = timeStarted - playlistStore.timestamp;
        // A non-positive max age accepts a saved playlist of any age
        if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
          // playlist stays null, so the caller broadcasts PLAYLIST_NOT_LOADED with status STALE.
          setStatus(PlaylistStatus.STALE);
        }
        else {
          playlist = playlistStore.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
      }
      catch (FileNotFoundException e) {
        // FileNotFoundException is caught before IOException because it is a subclass, so a
        // missing file gives NOT_FOUND rather than ERROR_LOADING.
        playlist = null;
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        playlist = null;
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  private void sendPlaylistExpanded(Playlist playlist) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if (playlist != null) {
      // This replaces the loaded playlist, so later saves and expands use the expanded one;
      // nothing is broadcast for a null playlist.
      loadedPlaylist = playlist;
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcaster.sendBroadcast(intent);
    }
  }

  private void sendPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(intent);
  }

  public Audioplayer_1586005507_0a2752994b_PlaylistManager() {
    // IntentService uses this name for its worker thread.
    super(NAME);
  }

  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
    if (sharedPrefs != null) {
      SharedPreferences.Editor editor = sharedPrefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit finishes the write before returning, so the status is stored before the next
        // broadcast.
        editor.commit();
      }
    }
  }
}
