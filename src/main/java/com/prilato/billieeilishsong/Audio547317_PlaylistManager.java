/*
 * Runs playlist work as an IntentService, one intent at a time on a worker thread: LOAD reads a
 * stored playlist, EXPAND rebuilds the current playlist with tracks from resource string arrays,
 * and SAVE writes the current playlist to a file. Each step records a PlaylistStatus in memory and
 * in shared preferences, which the static queries read from other components. Outcomes go out as
 * local broadcasts carrying the file name, playlist id or status. The static current playlist is
 * shared between actions and callers, while CANCEL is caught in onStartCommand to stop running
 * work.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio547317_PlaylistManager
  extends IntentService
{
  /**
   * LOAD and EXPAND replace it, EXPAND reads it as its source and SAVE writes it out, so a
   * playlist must be loaded or set before those actions.
   */
  private static Playlist currentPlaylist;
  /**
   * True while a manager runs in this process: from its creation until it stops with no work left.
   */
  private static volatile boolean running;
  /**
   * Volatile, like store and cancelled, because onStartCommand and onDestroy run on the main
   * thread and cancel work running in onHandleIntent on the worker thread.
   */
  private volatile Playlist.PlaylistBuilder expander;
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcaster;
  /**
   * In-memory copy of the last status; setStatus also persists it for the static queries.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistStore store;
  
  public Audio547317_PlaylistManager() {super("Audio547317_PlaylistManager");}
  
  /**
   * Max age 0 turns the staleness check off, since loadPlaylist rejects only for a positive
   * maximum, so any stored playlist loads whatever its timestamp.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.prilato.billieeilishsong.Audio547317.PlaylistManager.action.LOAD", null, context, Audio547317_PlaylistManager.class);
    intent.putExtra("com.prilato.billieeilishsong.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.prilato.billieeilishsong.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns null when the file is stale, missing or unreadable, each of which sets its own status.
   * A store reporting failed also returns null with ERROR_LOADING; after a cancel the status stays
   * LOADING for the caller to report.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    store = new Playlist.PlaylistStore();
    Playlist playlist = null;
    if (store != null)
    {
      PlaylistStatus failure;
      try
      {
        // Taken before loading, so time spent reading the file does not add to the age.
        long now = System.currentTimeMillis();
        store.load(this, fileName);
        if ((!store.isCancelled()) && (!store.isFailed()))
        {
          // a positive maximum age rejects stored playlists that are too old or dated in the future
          long age = now - store.timestamp;
          // With a one-day maximum, a playlist stored 30 hours ago, or dated ahead of the clock,
          // is STALE and never read.
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = store.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
        if (store.isFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        // Missing file becomes NOT_FOUND; this catch must come before the IOException one because
        // FileNotFoundException is its subclass.
        failure = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        failure = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(failure);
    }
    return playlist;
  }
  
  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("com.prilato.billieeilishsong.Audio547317.PlaylistManager", MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      // A missing key yields UNKNOWN; valueOf throws IllegalArgumentException if the stored text
      // is not a constant name.
      storedStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return storedStatus;
  }
  
  /**
   * Prefix shared by the action and broadcast names used here.
   */
  public static String getActionPrefix() {return "com.prilato.billieeilishsong.Audio547317.PlaylistManager.";}
  
  static void setCurrentPlaylist(Playlist playlist) {currentPlaylist = playlist;}
  
  private void savePlaylist(Playlist playlist, String fileName)
  {
    // A null playlist, or a null or empty name, skips saving and ends in ERROR_SAVING with an
    // error broadcast, as does an IOException from the store.
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      store = new Playlist.PlaylistStore(playlist);
      if (store == null) {
        return;
      }
      try
      {
        store.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(fileName);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  /**
   * Every status change goes through here so field and stored copy match; commit writes
   * synchronously, so the static queries see the new status once this returns.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    storeStatus("STATUS", newStatus);
  }
  
  private void broadcastSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.prilato.billieeilishsong.Audio547317.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.prilato.billieeilishsong.PlaylistManager.extra.FILENAME", fileName);
    broadcaster.sendBroadcast(intent);
  }
  
  private void storeStatus(String key, PlaylistStatus value)
  {
    SharedPreferences preferences = getSharedPreferences("com.prilato.billieeilishsong.Audio547317.PlaylistManager", MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        editor.commit();
      }
    }
  }
  
  /**
   * The STATUS extra comes from the field, so each caller sets the status first; name and id are
   * added only when non-null.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.prilato.billieeilishsong.Audio547317.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.prilato.billieeilishsong.PlaylistManager.extra.STATUS", status.name());
    if (fileName != null) {
      intent.putExtra("com.prilato.billieeilishsong.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("com.prilato.billieeilishsong.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcaster.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist() {return currentPlaylist;}
  
  static boolean isExpanding(ContextWrapper wrapper) {return readStatus(wrapper) == PlaylistStatus.EXPANDING;}
  
  static boolean isLoading(ContextWrapper wrapper)
  {
    PlaylistStatus storedStatus = readStatus(wrapper);
    return (storedStatus == PlaylistStatus.LOADING) || (storedStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper wrapper)
  {
    PlaylistStatus storedStatus = readStatus(wrapper);
    // EXPANDING counts as both loading and saving in these checks.
    return (storedStatus == PlaylistStatus.SAVING) || (storedStatus == PlaylistStatus.EXPANDING);
  }
  
  /**
   * True while this process's manager is loading or expanding: its broadcast will bring the
   * playlist, so a screen created meanwhile need not ask again.
   */
  static boolean isInitialized(ContextWrapper wrapper) {return running && isLoading(wrapper);}
  
  static boolean isSaved(ContextWrapper wrapper) {return readStatus(wrapper) == PlaylistStatus.SAVED;}
  
  @Override
  public void onCreate()
  {
    // Set first, so isInitialized can be true as soon as the service exists.
    running = true;
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A store still reading or writing is told to cancel, unless the status is SAVING, when it is
    // left to finish.
    if ((status != PlaylistStatus.SAVING) && (store != null) && ((store.isReading()) || (store.isWriting()))) {
      store.stopMode = Playlist.PlaylistStore.LoadStopMode.CANCEL;
    }
    if ((expander != null) && ((expander.isBuilding()) || (expander.isWaiting()))) {
      expander.cancel();
    }
    running = false;
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.prilato.billieeilishsong.Audio547317.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is stored first, so isLoading and isInitialized report true for the whole load.
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.prilato.billieeilishsong.PlaylistManager.extra.FILENAME");
        // Without the extra the maximum age is one day; createLoadIntent passes 0 instead.
        long maxAgeMillis = intent.getLongExtra("com.prilato.billieeilishsong.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if ((fileName != null) && (!"".equals(fileName)))
        {
          Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
          // A cancel on the service, store or expander turns the result into CANCELLED_LOADING
          // even if a playlist was read; cancelled is never reset, so later intents on this
          // instance are affected too.
          if ((!cancelled) && ((store == null) || (!store.isCancelled())) && ((expander == null) || (!expander.isCancelled())))
          {
            if (playlist != null)
            {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction("com.prilato.billieeilishsong.Audio547317.PlaylistManager.broadcast.PLAYLIST_LOADED");
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Set before the broadcast so receivers can fetch it through getCurrentPlaylist.
              currentPlaylist = playlist;
              loadedIntent.putExtra("com.prilato.billieeilishsong.PlaylistManager.extra.FILENAME", fileName);
              loadedIntent.putExtra("com.prilato.billieeilishsong.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              broadcaster.sendBroadcast(loadedIntent);
              return;
            }
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.prilato.billieeilishsong.Audio547317.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or LOADING if
            // the store reported neither failure nor success.
            notLoadedIntent.putExtra("com.prilato.billieeilishsong.PlaylistManager.extra.STATUS", status.name());
            notLoadedIntent.putExtra("com.prilato.billieeilishsong.PlaylistManager.extra.FILENAME", fileName);
            broadcaster.sendBroadcast(notLoadedIntent);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if ("com.prilato.billieeilishsong.Audio547317.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // With no current playlist the result is ERROR_EXPANDING, broadcast without an id.
        Playlist source = currentPlaylist;
        if (source != null)
        {
          String playlistId = source.id;
          boolean saveAfterExpanding = false;
          // All four array ids must be supplied: the default 0 is not a valid resource id, and
          // getStringArray throws Resources.NotFoundException for it.
          int filesResId = intent.getIntExtra("com.prilato.billieeilishsong.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.prilato.billieeilishsong.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.prilato.billieeilishsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.prilato.billieeilishsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.prilato.billieeilishsong.PlaylistManager.extra.FILENAME");
          // A null name passes this test and later ends in ERROR_SAVING inside savePlaylist.
          if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.prilato.billieeilishsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            saveAfterExpanding = true;
          }
          Playlist playlist;
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, source.id);
            playlist = null;
          }
          else if (source != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // The builder takes the source's id, name and metadata; the four arrays go together
              // to addTracks.
              expander = new Playlist.PlaylistBuilder(source.id, source.name);
              if (expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                expander.description = source.description;
                expander.image = source.image;
                expander.author = source.author;
                expander.category = source.category;
                expander.ownerClassName = source.ownerClassName;
                expander.source = source.source;
                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                playlist = null;
              }
            }
            else
            {
              playlist = null;
            }
          }
          else
          {
            playlist = null;
          }
          // A cancel during building wins over any playlist it returned.
          if ((expander != null) && (expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (playlist != null)
          {
            // Status, AudioService notice, current playlist and broadcast come first; the optional
            // save then moves the status on to SAVING and SAVED or ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);
            Intent expandedIntent = new Intent();
            expandedIntent.setAction("com.prilato.billieeilishsong.Audio547317.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            expandedIntent.putExtra("com.prilato.billieeilishsong.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcaster.sendBroadcast(expandedIntent);
            if (saveAfterExpanding)
            {
              savePlaylist(playlist, fileName);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.prilato.billieeilishsong.Audio547317.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever playlist is current; with none, savePlaylist reports ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.prilato.billieeilishsong.PlaylistManager.extra.FILENAME"));
        return;
      }
      // cancelling is handled in onStartCommand
      if ("com.prilato.billieeilishsong.Audio547317.PlaylistManager.action.CANCEL".equals(action)) {}
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread as the intent arrives, so a cancel reaches work already running on
    // the worker thread instead of queuing behind it.
    if ((intent != null) && ("com.prilato.billieeilishsong.Audio547317.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      cancelled = true;
      if (store != null) {
        store.stopMode = Playlist.PlaylistStore.LoadStopMode.CANCEL;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    // The CANCEL intent is still passed on; its branch in onHandleIntent does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
