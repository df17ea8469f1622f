package com.prilato.billieeilishsong;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the tracks of a Playlist with a MediaPlayer. Clients bind to it for its state and start
 * it with the action intents; every change goes out as a local broadcast. While a track plays the
 * service runs in the foreground with an ongoing notification.
 */
public class AudioService extends Service
	implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
	MediaPlayer.OnErrorListener {

	public enum State { Stopped, Preparing, Playing, Paused }

	private static final String ACTION_PLAY = "com.prilato.billieeilishsong.audio.action.PLAY";

	private static final String ACTION_PAUSE = "com.prilato.billieeilishsong.audio.action.PAUSE";

	private static final String ACTION_STOP = "com.prilato.billieeilishsong.audio.action.STOP";

	private static final String ACTION_NEXT = "com.prilato.billieeilishsong.audio.action.NEXT";

	private static final String ACTION_PREVIOUS = "com.prilato.billieeilishsong.audio.action.PREVIOUS";

	private static final String EXTRA_TRACK_INDEX = "com.prilato.billieeilishsong.extra.TRACK_INDEX";

	private static final String EXTRA_PLAYER_TYPE = "com.prilato.billieeilishsong.extra.PLAYER_TYPE";

	private static final String EXTRA_PLAYLIST_ID = "com.prilato.billieeilishsong.extra.PLAYLIST_ID";

	private static final String EXTRA_PLAYLIST_LOAD_INTENT =
			"com.prilato.billieeilishsong.extra.PLAYLIST_LOAD_INTENT";

	private static final String EXTRA_STATE = "com.prilato.billieeilishsong.extra.STATE";

	private static final String EXTRA_NOW_PLAYING_TEXT = "com.prilato.billieeilishsong.extra.NOW_PLAYING_TEXT";

	private static final String EXTRA_SEEK_POSITION = "com.prilato.billieeilishsong.extra.SEEK_POSITION";

	private static final String EXTRA_ERROR_MESSAGE = "com.prilato.billieeilishsong.extra.ERROR_MESSAGE";

	private static final String BROADCAST_STATE_CHANGED = "com.prilato.billieeilishsong.broadcast.STATE_CHANGED";

	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
			"com.prilato.billieeilishsong.broadcast.NOW_PLAYING_TEXT_CHANGED";

	private static final String BROADCAST_POSITION_CHANGED = "com.prilato.billieeilishsong.broadcast.POSITION_CHANGED";

	private static final String BROADCAST_TRACK_CHANGED = "com.prilato.billieeilishsong.broadcast.TRACK_CHANGED";

	private static final String BROADCAST_ERROR = "com.prilato.billieeilishsong.broadcast.ERROR";

	/**
	 * Must match the channel created in onCreate.
	 */
	private static final String CHANNEL_ID = "audio_player";

	/**
	 * A track that fails while loading or playing is tried this many more times before the
	 * service stops with an error.
	 */
	private static final int MAX_RETRIES = 1;

	/**
	 * A play request for a playlist the service does not hold waits here, keyed by playlist id,
	 * until the playlist manager reports that playlist loaded. Guarded by pendingLock, because the
	 * managers call onPlaylistLoaded and onPlaylistExpanded on their worker threads.
	 */
	private static final Object pendingLock = new Object();

	private static String pendingPlaylistId;

	private static int pendingTrackIndex = -1;

	/**
	 * The live instance between onCreate and onDestroy, for the static playlist callbacks.
	 */
	private static volatile AudioService runningService;

	/**
	 * Automatic retries made for the current track; clients reset it to 0 when they hand over a
	 * playlist.
	 */
	public int retryCount;

	private MediaPlayer player;

	private State state = State.Stopped;

	private Playlist playlist;

	/**
	 * The track last given to the player. It stays set after a stop.
	 */
	private AudioItem currentItem;

	/**
	 * True when the player's source is a remote URI rather than an asset or a local file.
	 */
	private boolean streaming;

	private boolean autoPlay;

	/**
	 * A pause asked for while the track prepares: onPrepared leaves the track paused.
	 */
	private boolean pauseWhenPrepared;

	private int playerType;

	private LocalBroadcastManager broadcastManager;

	private final Handler handler = new Handler( Looper.getMainLooper() );

	/**
	 * Called by a playlist manager when it has read a playlist. If a play request waits for that
	 * playlist, the service adopts it and plays the requested track on the main thread.
	 */
	public static void onPlaylistLoaded( final Playlist loaded ) {
		if ( loaded == null )
			return;
		final int index;
		synchronized ( pendingLock ) {
			if ( pendingPlaylistId == null || !pendingPlaylistId.equals( loaded.id ) )
				return;
			index = pendingTrackIndex;
			pendingPlaylistId = null;
			pendingTrackIndex = -1;
		}
		final AudioService service = runningService;
		if ( service != null ) {
			service.handler.post( new Runnable() {

				@Override
				public final void run() {
					service.adoptPlaylist( loaded, index );
				}
			} );
		}
	}    // onPlaylistLoaded

	/**
	 * Called by a playlist manager when it has expanded a playlist. The expanded list replaces a
	 * request waiting for that playlist; the screen hands the new list over itself.
	 */
	public static void onPlaylistExpanded( Playlist expanded ) {
		if ( expanded == null )
			return;
		synchronized ( pendingLock ) {
			if ( pendingPlaylistId != null && pendingPlaylistId.equals( expanded.id ) ) {
				pendingPlaylistId = null;
				pendingTrackIndex = -1;
			}
		}
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	/**
	 * The clients turn it off when they hand over a playlist: tracks start only on play intents.
	 */
	public void setAutoPlay( boolean autoPlay ) {
		this.autoPlay = autoPlay;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Takes the list as it is; the track in the player keeps playing.
	 */
	public void setPlaylist( Playlist newPlaylist ) {
		playlist = newPlaylist;
	}

	public State getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == State.Playing;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	public boolean isStopped() {
		return state == State.Stopped;
	}

	/**
	 * True while the player holds a remote or live URI, not an asset or a file on the device.
	 */
	public boolean isStreaming() {
		return player != null && streaming;
	}

	/**
	 * True while a track is loaded: preparing, playing or paused.
	 */
	public boolean hasTrack() {
		return player != null;
	}

	/**
	 * In milliseconds; -1 without a player, 0 while the track is still preparing.
	 */
	public int getCurrentPosition() {
		if ( player == null )
			return -1;
		if ( state == State.Preparing )
			return 0;
		return player.getCurrentPosition();
	}

	/**
	 * In milliseconds; -1 when unknown (no player, still preparing, or a live stream).
	 */
	public int getDuration() {
		if ( player == null || state == State.Preparing )
			return -1;
		return player.getDuration();
	}

	/**
	 * The current track's title, or its URI when it has none; "" without a track.
	 */
	public String getNowPlayingText() {
		return getTrackName( currentItem );
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/**
	 * Seeks a loaded track and reports the position with POSITION_CHANGED.
	 */
	public void seekTo( int millis ) {
		if ( player != null && ( state == State.Playing || state == State.Paused ) )
			player.seekTo( millis );
		Intent i = new Intent( BROADCAST_POSITION_CHANGED );
		i.putExtra( EXTRA_SEEK_POSITION, millis );
		broadcast( i );
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode( Playlist.RepeatMode repeatMode ) {
		if ( playlist != null )
			playlist.repeatMode = repeatMode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	@Override
	public IBinder onBind( Intent intent ) {
		return new AudioServiceBinder<AudioService>( this );
	}

	@Override
	public void onCreate() {
		super.onCreate();
		runningService = this;
		broadcastManager = LocalBroadcastManager.getInstance( this );
		// NotificationChannel is new in API 26 and not in the support library.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
			NotificationChannel channel = new NotificationChannel( CHANNEL_ID,
					getString( R.string.audio_player_notification_channel ),
					NotificationManager.IMPORTANCE_LOW );
			channel.setShowBadge( false );
			( (NotificationManager) getSystemService( NOTIFICATION_SERVICE ) )
					.createNotificationChannel( channel );
		}
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		stopForeground( true );
		if ( runningService == this )
			runningService = null;
		super.onDestroy();
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		String action = intent != null ? intent.getAction() : null;
		if ( action == null )
			return START_NOT_STICKY;
		if ( intent.hasExtra( EXTRA_PLAYER_TYPE ) )
			playerType = intent.getIntExtra( EXTRA_PLAYER_TYPE, 0 );

		if ( ACTION_PLAY.equals( action ) ) {
			handlePlay( intent );
		} else if ( ACTION_PAUSE.equals( action ) ) {
			pause();
		} else if ( ACTION_STOP.equals( action ) ) {
			stopPlayback();
			stopSelf();
		} else if ( ACTION_NEXT.equals( action ) ) {
			if ( playlist != null && playlist.next( Playlist.AdvanceReason.MANUAL ) ) {
				retryCount = 0;
				playTrack( playlist.getCurrentIndex() );
			}
		} else if ( ACTION_PREVIOUS.equals( action ) ) {
			if ( playlist != null && playlist.previous() ) {
				retryCount = 0;
				playTrack( playlist.getCurrentIndex() );
			}
		}
		// START (sent with bindService) only creates the service; there is nothing more to do.
		return START_NOT_STICKY;
	}    // onStartCommand

	@Override
	public void onPrepared( MediaPlayer mp ) {
		if ( mp != player )
			return;
		if ( pauseWhenPrepared ) {
			pauseWhenPrepared = false;
			setState( State.Paused );
			return;
		}
		mp.start();
		setState( State.Playing );
		startForeground( R.id.audio_player_notification, buildNotification() );
	}

	/**
	 * The playlist decides what follows: the same track (ONE_TRACK), the next one, the first one
	 * again (ALL_TRACKS), or nothing, which stops.
	 */
	@Override
	public void onCompletion( MediaPlayer mp ) {
		if ( mp != player )
			return;
		if ( playlist != null && playlist.next( Playlist.AdvanceReason.TRACK_ENDED ) ) {
			retryCount = 0;
			playTrack( playlist.getCurrentIndex() );
		} else {
			stopPlayback();
		}
	}

	/**
	 * Returns true so no completion follows. The track is retried up to MAX_RETRIES times, then
	 * the service stops and reports the error.
	 */
	@Override
	public boolean onError( MediaPlayer mp, int what, int extra ) {
		if ( mp != player )
			return true;
		if ( retryCount < MAX_RETRIES && currentItem != null ) {
			retryCount++;
			startItem( currentItem );
		} else {
			fail( currentItem );
		}
		return true;
	}

	/**
	 * PLAY with a TRACK_INDEX plays that track; a paused track asked for again resumes. Without
	 * an index, a paused track resumes, otherwise the current one plays; no current track means
	 * the first. A PLAYLIST_ID other than the held playlist's waits for that playlist to load.
	 */
	private void handlePlay( Intent intent ) {
		String playlistId = intent.getStringExtra( EXTRA_PLAYLIST_ID );
		int index = intent.getIntExtra( EXTRA_TRACK_INDEX, -1 );
		if ( playlistId != null && ( playlist == null || !playlistId.equals( playlist.id ) ) ) {
			requestPlaylist( playlistId, index,
					(PendingIntent) intent.getParcelableExtra( EXTRA_PLAYLIST_LOAD_INTENT ) );
			return;
		}
		if ( playlist == null )
			return;
		if ( !intent.hasExtra( EXTRA_TRACK_INDEX ) ) {
			if ( state == State.Paused ) {
				resume();
				return;
			}
			index = playlist.getCurrentIndex();
		} else if ( state == State.Paused && playlist.isCurrentIndex( index )
				&& AudioItem.areSame( playlist.getItem( index ), currentItem ) ) {
			resume();
			return;
		}
		if ( index == -1 )
			index = 0;
		playTrack( index );
	}    // handlePlay

	/**
	 * Remembers the request and sends the load intent; onPlaylistLoaded completes it.
	 */
	private void requestPlaylist( String playlistId, int index, PendingIntent loadIntent ) {
		synchronized ( pendingLock ) {
			pendingPlaylistId = playlistId;
			pendingTrackIndex = index;
		}
		if ( loadIntent != null ) {
			try {
				loadIntent.send();
			} catch ( PendingIntent.CanceledException e ) {
				synchronized ( pendingLock ) {
					if ( playlistId.equals( pendingPlaylistId ) ) {
						pendingPlaylistId = null;
						pendingTrackIndex = -1;
					}
				}
			}
		}
	}    // requestPlaylist

	private void adoptPlaylist( Playlist loaded, int index ) {
		playlist = loaded;
		retryCount = 0;
		if ( index == -1 )
			index = 0;
		playTrack( index );
	}

	/**
	 * Makes the index current, reports TRACK_CHANGED and starts loading its track. An invalid index
	 * changes nothing.
	 */
	private void playTrack( int index ) {
		if ( playlist == null || !playlist.isValidIndex( index ) )
			return;
		playlist.setCurrentIndex( index );
		broadcast( new Intent( BROADCAST_TRACK_CHANGED ) );
		startItem( playlist.getItem( index ) );
	}

	/**
	 * Replaces the player with a new one for the item and prepares it asynchronously; a retry
	 * comes here directly. The source is the asset in the playlist's folder, the downloaded file,
	 * or the URI itself. A source that cannot be set stops the service with an error.
	 */
	private void startItem( AudioItem item ) {
		releasePlayer();
		currentItem = item;
		MediaPlayer mp = new MediaPlayer();
		player = mp;
		mp.setOnPreparedListener( this );
		mp.setOnCompletionListener( this );
		mp.setOnErrorListener( this );
		try {
			if ( item.isAsset() ) {
				String folder = playlist != null ? playlist.folder : null;
				String assetPath = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
				AssetFileDescriptor fd = getAssets().openFd( assetPath );
				try {
					mp.setDataSource( fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength() );
				} finally {
					closeDescriptor( fd );
				}
			} else {
				String cachedPath = AudioCacheService.getCachedFilePath( item.uri );
				if ( cachedPath != null ) {
					mp.setDataSource( cachedPath );
				} else {
					mp.setDataSource( item.uri );
					streaming = item.isDownloadable() || item.type.isLiveStream();
				}
			}
			setState( State.Preparing );
			broadcastNowPlayingText();
			mp.prepareAsync();
		} catch ( Exception e ) {
			fail( item );
		}
	}    // startItem

	private void pause() {
		if ( state == State.Preparing )
			pauseWhenPrepared = true;
		if ( state != State.Playing )
			return;
		player.pause();
		setState( State.Paused );
	}

	private void resume() {
		player.start();
		setState( State.Playing );
		startForeground( R.id.audio_player_notification, buildNotification() );
	}

	/**
	 * Releases the player and leaves the foreground; the position is back at 0.
	 */
	private void stopPlayback() {
		releasePlayer();
		setState( State.Stopped );
		stopForeground( true );
	}

	/**
	 * Stops and reports the failed track with an ERROR broadcast, after the state change.
	 */
	private void fail( AudioItem item ) {
		stopPlayback();
		Intent i = new Intent( BROADCAST_ERROR );
		i.putExtra( EXTRA_ERROR_MESSAGE, getString( R.string.audio_player_error_playing, getTrackName( item ) ) );
		broadcast( i );
	}

	/**
	 * The player keeps its own copy of the descriptor, so a failed close does not fail the track.
	 */
	private static void closeDescriptor( AssetFileDescriptor fd ) {
		try {
			fd.close();
		} catch ( Exception e ) {
			// Nothing to undo: the track plays from the player's copy.
		}
	}

	private void releasePlayer() {
		if ( player != null ) {
			MediaPlayer mp = player;
			player = null;
			mp.release();
		}
		streaming = false;
		pauseWhenPrepared = false;
	}

	private void setState( State newState ) {
		state = newState;
		if ( playlist != null )
			playlist.playerState = newState;
		Intent i = new Intent( BROADCAST_STATE_CHANGED );
		i.putExtra( EXTRA_STATE, newState.name() );
		i.putExtra( EXTRA_PLAYER_TYPE, playerType );
		broadcast( i );
	}

	private void broadcastNowPlayingText() {
		Intent i = new Intent( BROADCAST_NOW_PLAYING_TEXT_CHANGED );
		i.putExtra( EXTRA_NOW_PLAYING_TEXT, getNowPlayingText() );
		broadcast( i );
	}

	private void broadcast( Intent i ) {
		i.addCategory( Intent.CATEGORY_DEFAULT );
		broadcastManager.sendBroadcast( i );
	}

	private static String getTrackName( AudioItem item ) {
		if ( item == null )
			return "";
		if ( item.title != null && item.title.length() > 0 )
			return item.title;
		return item.uri != null ? item.uri : "";
	}

	/**
	 * The notification opens the playlist's owner screen, flagged as coming from the notification
	 * so that screen does not start playing by itself.
	 */
	private Notification buildNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder( this, CHANNEL_ID )
				.setSmallIcon( android.R.drawable.ic_media_play )
				.setContentTitle( getNowPlayingText() )
				.setCategory( Notification.CATEGORY_SERVICE )
				.setOngoing( true )
				.setOnlyAlertOnce( true )
				.setShowWhen( false );
		if ( playlist != null && playlist.ownerClassName != null ) {
			Intent intent = new Intent();
			intent.setClassName( this, playlist.ownerClassName );
			intent.putExtra( "fromNotification", true );
			intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
			builder.setContentIntent( PendingIntent.getActivity( this, 0, intent, 0 ) );
		}
		return builder.build();
	}
}
