/*
 * Runs an audio track list screen: it binds AudioService for playback and AudioCacheService for
 * download state, lists the playlist in a RecyclerView through TrackListAdapter, and mirrors the
 * service in a bottom bar with seek bar, times, title and play, pause, shuffle and repeat
 * controls. The playlist is either built from resource arrays in onCreate or requested by intent
 * from Audio547317_PlaylistManager, which answers through local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds both services and registers three receivers, and onStop
 * undoes each of them. Track details are fetched while dialog 3 is prepared and shown in dialog 2.
 */
package com.prilato.billieeilishsong;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio547317 extends AndromoActivity
	implements View.OnClickListener, TrackListAdapter.TrackClickListener,
	TrackListAdapter.TrackMenuListener {

	/**
	 * Bundle keys for state that onSaveInstanceState writes and onCreate reads back; a key renamed
	 * on one side loses that value on recreation.
	 */
	private static final String STATUS_TEXT = "StatusText";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Bundle keys for the track details dialog: its text fields, whether it is open, its scroll
	 * offset and the item still being fetched.
	 */
	private static final String LAST_BAD_HTML = "LastBad7Html";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String TRACK_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_YEAR = "TrackInfoYear";
	private static final String TRACK_ARTIST = "TrackInfoArtist";
	private static final String TRACK_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_TITLE = "TrackInfoTitle";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	private static boolean enabled = true;
	/**
	 * Shared by every instance of this screen; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Set only by onToolbarSwatchReady when it gets a colour other than -1, and painted on the
	 * bottom control bar.
	 */
	private int swatchColor;

	/**
	 * Last text passed to setTitleText, kept even when the title view is missing. Several paths
	 * compare it with the no_track string to decide whether the title may be overwritten, and it
	 * survives recreation through STATUS_TEXT.
	 */
	private String statusText;

	/**
	 * Set by onServiceConnected and cleared in onDestroy; it stays set after
	 * onServiceDisconnected, so code checks it for null rather than serviceBound.
	 */
	private AudioService audioService;

	private AudioServiceReceiver audioReceiver;

	/**
	 * True from the cache connection callback until onStop unbinds or the service disconnects;
	 * onStart binds the cache only while it is false.
	 */
	private boolean cacheBound;

	/**
	 * Bound cache service; several context menu actions call it directly when set and fall back to
	 * a startService intent when it is null.
	 */
	private AudioCacheService audioCache;

	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	private LocalBroadcastManager broadcastManager;

	/**
	 * A new task is created on each cache connection and cancelled in onStop before the cache is
	 * unbound.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Inflated when dialog 2 is created; onPrepareDialog fills it and onSaveInstanceState reads
	 * its scroll offset.
	 */
	private View trackInfoView;

	/**
	 * Vertical scroll of the details dialog; reset to 0 for new details and restored after the
	 * dialog lays out.
	 */
	int trackInfoScrollY;

	/**
	 * Text shown in the details dialog. fillTrackInfo sets artist, album and year to empty
	 * strings, which hides those rows in onPrepareDialog; a restored bundle can bring back any
	 * non-empty values.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * Item whose details are being fetched behind the progress dialog. It is parcelled on save, so
	 * a recreated screen reopens the dialog and starts a new fetch for it.
	 */
	AudioItem pendingItem;

	/**
	 * The running fetch, if any; cancelling the progress dialog or destroying the screen cancels
	 * it, and showTrackInfo clears it when a result arrives.
	 */
	MetadataTask metadataTask;

	/**
	 * Compared by isNewHtml: a live stream whose uri equals this value skips the StreamInfoTask
	 * and shows empty details. It is volatile and kept across recreation.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the playlist is built by Audio547317_PlaylistManager instead of directly from
	 * resource arrays; it drives reloading on restart and saving on stop.
	 */
	private boolean playlistExpandable;

	/**
	 * Set only on a fresh start not launched from the notification; the first place that can start
	 * playback clears it, so auto-play happens at most once.
	 */
	private boolean autoPlayPending;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and stays null when no refresh action
	 * is needed.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Remembers that refresh progress was requested before the menu existed; onCreateOptionsMenu
	 * starts it once the item is found.
	 */
	private boolean progressWhenReady;

	/**
	 * Decides whether the refresh item stays in the options menu; set when the playlist is
	 * expandable.
	 */
	private boolean refreshNeeded;

	/**
	 * True while the details dialog is meant to be open; its buttons and cancel clear it, and
	 * onPrepareDialog fills the view only while it is set.
	 */
	boolean trackInfoShowing;

	/**
	 * The list this screen shows. When onServiceConnected finds the service holding the same list
	 * it adopts the service's object, so both then share index and state.
	 */
	private Playlist playlist;

	/**
	 * Only ever cleared here, when the cache service disconnects.
	 */
	private AudioCacheControl cacheControl;

	/**
	 * Views found lazily; each setter looks them up when null, and onStop drops titleView and
	 * seekBar so they are found again after a restart.
	 */
	private SeekBar seekBar;

	private TextView currentTimeView;

	private TextView totalTimeView;

	private TextView titleView;

	private ImageButton playButton;

	private ImageButton pauseButton;

	/**
	 * -1 means not yet computed; onCreate fills it from AudioUtils.getAccentColor once.
	 */
	int accentColor = -1;

	/**
	 * Permission request in flight: the code 1 ringtone, 2 notification or 3 alarm, and the track
	 * position. -1 in both means none, and every dialog exit, result callback or completion resets
	 * them.
	 */
	private int pendingRequestCode = -1;

	private int pendingTrackIndex = -1;

	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast reused by showToast, so a new message replaces the one on screen rather than
	 * queuing behind it.
	 */
	private Toast toast = null;

	/**
	 * Default tints for active and inactive controls; applyToolbarColors replaces both from the
	 * theme or the accent colour.
	 */
	private int activeColor = 0xDFFFFFFF;

	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * serviceBound is true once connected; serviceBinding is true from bindService until onStop.
	 * Both together stop onStart from binding twice and tell onStop to unbind even before the
	 * connection arrives.
	 */
	private boolean serviceBound = false;

	private boolean serviceBinding = false;

	/**
	 * Switches for the context menu entries and for the share item of the options menu;
	 * onContextItemSelected checks them again before acting.
	 */
	private boolean ringtoneEnabled = true;

	private boolean notificationEnabled = true;

	private boolean alarmEnabled = true;

	private boolean shareEnabled = true;

	private boolean shareMenuEnabled = true;

	/**
	 * Which visibility the next blink step applies to the current time label.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity on its thread; results from metadata tasks are posted here so
	 * dialog changes run on that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Rotation of the default display, read once in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; it takes
	 * precedence over autoPlayPending and is cleared once used.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connection to AudioService: it takes the service from the binder, syncs the playlist between
	 * screen and service, runs any pending auto-play and refreshes the indicators.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected( ComponentName className, IBinder binder ) {
			audioService = (AudioService) ( (AudioServiceBinder) binder ).serviceRef.get();
			serviceBound = true;

			// Runs before the blink check so the bar, times and title reflect the service as
			// found; a paused service playing this list then blinks its time.
			refreshPlaybackState();
			if ( audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.State.Paused ) {
				startBlinking();
			}
			// Three cases. The service holds an equal non-empty list: the screen adopts the
			// service's object so index and state stay shared. The service holds nothing or an
			// empty list: it is handed this screen's list. The service holds a different non-empty
			// list: neither side is changed.
			if ( playlist != null && audioService != null ) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ( servicePlaylist != null && servicePlaylist.size() != 0 ) {
					if ( playlist.isSameAs( servicePlaylist ) ) {
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoPlay( false );
						TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
						if ( adapter != null )
							adapter.setPlaylist( servicePlaylist );
					}
				} else {
					audioService.setPlaylist( playlist );
					audioService.retryCount = 0;
					audioService.setAutoPlay( false );
				}
				// Play the requested track, or the first one on a normal start.
				if ( autoPlayTrack >= 0 ) {
					// A requested index is played first; both flags are then cleared so a later
					// rebind in onStart does not start playback again.
					playTrackAt( autoPlayTrack );
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if ( autoPlayPending ) {
					playTrackAt( 0 );
					autoPlayPending = false;
				}
			}    // if ( playlist != null && audioService != null )
			updateModeIndicators();
		}    // onServiceConnected

		@Override
		public final void onServiceDisconnected( ComponentName className ) {
			// Only the flag changes; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};    // private ServiceConnection audioConnection = new ServiceConnection()

	/**
	 * Connection to AudioCacheService; every connection starts a fresh CacheSyncTask that
	 * reconciles the cache with the playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected( ComponentName className, IBinder binder ) {
			audioCache = (AudioCacheService) ( (AudioServiceBinder) binder ).serviceRef.get();
			cacheBound = true;
			// The order matters: mergeAndDelete with the shared file name, then switchToCache to
			// this screen's own file, then the sync task, so the task works on the switched cache.
			audioCache.mergeAndDelete( "audio_cache.dat" );
			audioCache.switchToCache( "Audio547317_cache.dat" );
			cacheSyncTask = new CacheSyncTask();
			// The task is not an inner class of a live instance reference, so it is given the
			// activity before execute; doInBackground reads its playlist, services and
			// recyclerView.
			cacheSyncTask.activity = Audio547317.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected( ComponentName className ) {
			cacheBound = false;
			cacheControl = null;
		}
	};    // private ServiceConnection cacheConnection

	/**
	 * Each run toggles the current time label between visible and invisible; startBlinking uses it
	 * while playback is paused and stopBlinking leaves the label visible.
	 */
	private BlinkController blinker = new BlinkController( new Runnable() {

		@Override
		public final void run() {
			if ( currentTimeView != null ) {
				currentTimeView.setVisibility( blinkVisible ? View.VISIBLE : View.INVISIBLE );
				blinkVisible = !blinkVisible;
			}
		}    // public void run()
	} );    // new Runnable()

	// Timer to update seek bar progress
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			// Quietly ends the update loop when the service or seek bar is gone, for example after
			// onStop clears seekBar.
			if ( audioService == null )
				return;
			if ( seekBar == null )
				return;
			int progress = audioService.getCurrentPosition();
			// getCurrentPosition returns -1 when there is no position; the bar then gets that same
			// value and the label shows 0:00.
			if ( progress != -1 ) {
				seekBar.setProgress( progress );
				setCurrentTimeText( TimeFormatter.format( progress ) );
			} else {
				seekBar.setProgress( progress );
				setCurrentTimeText( "0:00" );
			}
			// Reposts itself every 1000 ms only while playing; after a pause the loop stops until
			// refreshPlaybackState posts it again.
			if ( audioService.isPlaying() )
				seekBar.postDelayed( progressUpdater, 1000L );
		}    // public void run()
	};    // new Runnable()

	/**
	 * Builds the share text for one item. With title "Song", artist "A" and year "2000" it gives
	 * "Song (A, 2000)"; with album "B" and year "2000" but no artist, "Song (B, 2000)"; with no
	 * extras just "Song". When shouldShareUri is true the uri follows after a space. Without a
	 * title the uri alone is used, and the result is wrapped in the listening_to string.
	 */
	private String buildNowPlayingText( AudioItem item ) {
		String text = "";
		if ( item != null ) {
			String title = item.title;
			if ( title != null && title.length() > 0 ) {
				String artist = item.artist;
				boolean haveArtist = artist != null && artist.length() > 0;
				String album = item.album;
				boolean haveAlbum = album != null && album.length() > 0;
				String year = item.year;
				boolean haveYear = year != null && year.length() > 0;
				if ( haveArtist || haveAlbum || haveYear ) {
					title += " (";
					if ( haveArtist ) {
						title += artist;
						if ( haveAlbum ) {
							title += ", " + album;
						}
						if ( haveYear ) {
							title += ", " + year;
						}
					} else {
						if ( haveAlbum ) {
							title += album;
							if ( haveYear ) {
								title += ", " + year;
							}
						} else {
							if ( haveYear )
								title += year;
						}
					}
					title += ")";
				}

				if ( item.shouldShareUri() ) {
					if ( title.length() > 0 )
						title += " ";
					title += item.uri;
				}    // if ( item.shouldShareUri() )
				text = title;
			} else {
				String uri = item.uri;
				if ( uri != null && uri.length() > 0 )
					text = item.uri;
			}
		}    // if ( item != null )

		return getString( R.string.listening_to, text );
	}    // private String buildNowPlayingText( AudioItem item )

	// requestCode: 1 = ringtone, 2 = notification sound, 3 = alarm sound.
	private void saveRingtoneWithPermission( int requestCode, int position ) {
		// Stored before any check so the rationale dialog, the permission callback and
		// onActivityResult can all find the request.
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;
		if ( ContextCompat.checkSelfPermission( this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE )
				!= PackageManager.PERMISSION_GRANTED ) {
			// When the platform asks for a rationale, the confirm dialog is shown first and only
			// its positive button requests the permission.
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
				DialogInterface.OnClickListener onClickListener =
						new DialogInterface.OnClickListener() {

							@Override
							public final void onClick( DialogInterface dialog, int which ) {
								switch ( which ) {
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									return;
								case DialogInterface.BUTTON_POSITIVE:
									// The stored request code doubles as the permission request
									// code, so onRequestPermissionsResult can map 1, 2 and 3 back
									// to a ringtone type.
									ActivityCompat.requestPermissions(
											Audio547317.this,
											new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRequestCode );
									return;
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									return;
								}    // switch ( which )
							}
						};    // new DialogInterface.OnClickListener()

				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel( DialogInterface dialog ) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};    // new DialogInterface.OnCancelListener()

				showConfirmDialog( getString( R.string.file_save_permission_request ),
						onClickListener, onCancelListener );
				return;
			}
			// The result arrives in onRequestPermissionsResult with this request code.
			ActivityCompat.requestPermissions( this,
					new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode );
			return;
		}

		// Have permission
		switch ( requestCode ) {
		case 1:
			saveRingtone( position, RingtoneManager.TYPE_RINGTONE );
			break;
		case 2:
			saveRingtone( position, RingtoneManager.TYPE_NOTIFICATION );
			break;
		case 3:
			saveRingtone( position, RingtoneManager.TYPE_ALARM );
			break;
		default:
			break;
		}    // switch ( requestCode )
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}    // private void saveRingtoneWithPermission( int requestCode, int position )

	/**
	 * Asks the playlist manager to load the saved playlist file, passing the maximum age in
	 * milliseconds; the outcome returns as a LOADED or NOT_LOADED broadcast to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylistIfStale( long maxAge ) {
		Intent intent = new Intent( "com.prilato.billieeilishsong.Audio547317.PlaylistManager.action.LOAD", null,
				this, Audio547317_PlaylistManager.class );
		intent.putExtra( "com.prilato.billieeilishsong.PlaylistManager.extra.FILENAME", "Audio547317_playlist.json" );
		intent.putExtra( "com.prilato.billieeilishsong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
		startService( intent );
	}

	/**
	 * Fills the dialog fields from an item and optional stream info. TrackInfo.none() is compared
	 * by identity and treated like null. With stream title "X" the title becomes the item title,
	 * two line separators and "X". The stream text lists status (online when status is nonzero),
	 * current and unique listeners, peak, maximum and bitrate, one per line.
	 */
	private void fillTrackInfo( AudioItem item, TrackInfo trackInfo ) {
		String shoutcastText;
		if ( trackInfo != null && trackInfo != TrackInfo.none() ) {
			String lineSeparator = System.getProperty( "line.separator" );
			if ( trackInfo.getStreamTitle().length() > 0 )
				trackInfoTitle = item.title + lineSeparator
						+ lineSeparator + trackInfo.getStreamTitle();
			else
				trackInfoTitle = item.title;

			int resId =
					trackInfo.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline;
			shoutcastText = getString( resId ) + lineSeparator +
					getString( R.string.metadata_current_listeners,
							trackInfo.currentListeners, trackInfo.uniqueListeners ) +
					lineSeparator +
					getString( R.string.metadata_peak_listeners,
							trackInfo.peakListeners ) +
					lineSeparator +
					getString( R.string.metadata_max_listeners,
							trackInfo.maxListeners ) +
					lineSeparator +
					getString( R.string.metadata_bitrate, trackInfo.bitrate );
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}    // fillTrackInfo

	/**
	 * Called from metadata task callbacks and error paths. It clears the task and pending item at
	 * once, then posts the dialog swap: remove the progress dialog, fill the fields, reset the
	 * scroll, mark showing, then showDialog(2), whose onPrepareDialog reads those fields.
	 */
	void showTrackInfo( final AudioItem item, final TrackInfo trackInfo ) {
		metadataTask = null;
		pendingItem = null;
		if ( handler != null ) {
			handler.post( new Runnable() {

				@Override
				public final void run() {
					removeDialog( 3 );
					fillTrackInfo( item, trackInfo );
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog( 2 );
				}    // public void run()
			} );
		}    // if ( handler != null )
	}    // showTrackInfo

	/**
	 * The progress dialog's item is done with.
	 */
	void dismissProgress() {
		pendingItem = null;
	}

	/**
	 * New details are shown from their top.
	 */
	void updateTrackDetails() {
		trackInfoScrollY = 0;
	}

	/**
	 * Drops the reference only; the task itself is not cancelled here.
	 */
	void resetTrackLoader() {
		metadataTask = null;
	}

	/**
	 * SHUFFLE keeps the current icon and tints it active; SEQUENTIAL resets the icon and tints it
	 * inactive.
	 */
	private void updateShuffleIndicator( Playlist.ShuffleMode shuffleMode ) {
		ImageButton btn = (ImageButton) findViewById( R.id.indicator_shuffle );
		if ( btn != null ) {
			int newColor;
			switch ( shuffleMode ) {
			case SEQUENTIAL:
				btn.setImageDrawable( getResources()
						.getDrawable( R.drawable.ic_shuffle_black_24dp ) );
				newColor = inactiveColor;
				break;
			case SHUFFLE:
				newColor = activeColor;
				break;
			default:
				btn.setImageDrawable( getResources()
						.getDrawable( R.drawable.ic_shuffle_black_24dp ) );
				btn.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
				return;
			}    // switch ( shuffleMode )

			btn.setColorFilter( newColor, PorterDuff.Mode.SRC_IN );
		}    // if ( btn != null )
	}    // updateShuffleIndicator

	/**
	 * Applies the mode to the screen's list and the service's list. When both refer to the same
	 * object, the first shuffle already changes the service list's order, hasSameOrderAs is true
	 * and it is not shuffled twice. The mode is committed under "PLAYLIST_MODE" as its enum name,
	 * which getSavedShuffleMode parses back.
	 */
	private void setShuffleMode( Playlist.ShuffleMode shuffleMode,
			String messageText ) {
		if ( playlist != null ) {
			playlist.shuffleMode = shuffleMode;
			if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
				playlist.shuffle();
		}    // if ( playlist != null )
		Playlist servicePlaylist;
		if ( audioService != null )
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;
		if ( servicePlaylist != null ) {
			servicePlaylist.shuffleMode = shuffleMode;
			if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
					( playlist != null ? !servicePlaylist.hasSameOrderAs( playlist )
							: true ) )
				servicePlaylist.shuffle();
		}
		updateShuffleIndicator( shuffleMode );
		SharedPreferences settings = getPrefs();
		if ( settings != null ) {
			SharedPreferences.Editor prefEditor = settings.edit();
			if ( prefEditor != null ) {
				prefEditor.putString( "PLAYLIST_MODE", shuffleMode.name() );
				prefEditor.commit();
			}
		}    // if ( settings != null )

		if ( messageText != null && messageText.length() > 0 )
			showToast( messageText );
	}    // setShuffleMode

	/**
	 * ONE_TRACK uses the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon, and only
	 * OFF gets the inactive tint.
	 */
	private void updateRepeatIndicator( Playlist.RepeatMode repeatMode ) {
		ImageView img = (ImageView) findViewById( R.id.indicator_repeat );
		if ( img != null ) {
			int newColor;
			switch ( repeatMode ) {
			case OFF:
				img.setImageDrawable( getResources()
						.getDrawable( R.drawable.ic_repeat_black_24dp ) );
				newColor = inactiveColor;
				break;
			case ONE_TRACK:
				img.setImageDrawable( getResources()
						.getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
				newColor = activeColor;
				break;
			case ALL_TRACKS:
				img.setImageDrawable( getResources()
						.getDrawable( R.drawable.ic_repeat_black_24dp ) );
				img.setColorFilter( ThemeUtils.getColorAttribute( this, R.attr.colorPrimary ) );
				newColor = activeColor;
				break;
			default:
				img.setImageDrawable( getResources()
						.getDrawable( R.drawable.ic_repeat_black_24dp ) );
				img.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
				return;
			}    // switch ( repeatMode )

			img.setColorFilter( newColor, PorterDuff.Mode.SRC_IN );
		}    // if ( img != null )
	}    // updateRepeatIndicator

	/**
	 * The service is told first, then the local list; the choice is committed under "REPEAT_MODE"
	 * so getRepeatMode prefers it on later reads.
	 */
	private void setRepeatMode( Playlist.RepeatMode repeatMode,
			String messageText ) {
		if ( audioService != null )
			audioService.setRepeatMode( repeatMode );
		if ( playlist != null )
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator( repeatMode );
		SharedPreferences settings = getPrefs();
		if ( settings != null ) {
			SharedPreferences.Editor prefEditor = settings.edit();
			if ( prefEditor != null ) {
				prefEditor.putString( "REPEAT_MODE", repeatMode.name() );
				prefEditor.commit();
			}
		}    // if ( settings != null )

		if ( messageText != null && messageText.length() > 0 )
			showToast( messageText );
	}    // setRepeatMode

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument;
	 * dismissing by back or outside touch goes to the cancel listener.
	 */
	private void showConfirmDialog( String message, DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener ) {
		new AlertDialog.Builder( this ).setMessage( message ).setPositiveButton( android.R.string.ok, onClickListener )
				.setNegativeButton( android.R.string.cancel, onClickListener )
				.setOnCancelListener( onCancelListener ).create().show();
	}

	/**
	 * Shows pause only when playing and the service plays this list; for example, while the
	 * service plays another list, the play button stays visible here.
	 */
	private void updatePlayPauseButtons( boolean playing ) {
		boolean showPause = playing && isPlayingCurrentPlaylist();
		if ( playButton == null )
			playButton = (ImageButton) findViewById( R.id.play );
		if ( playButton != null )
			playButton.setVisibility( showPause ? View.GONE : View.VISIBLE );
		if ( pauseButton == null )
			pauseButton = (ImageButton) findViewById( R.id.pause );
		if ( pauseButton != null )
			pauseButton.setVisibility( showPause ? View.VISIBLE : View.GONE );
	}    // updatePlayPauseButtons

	/**
	 * Valid means the cache is bound, the path is non-empty and the file at the cache's mapped
	 * path exists on storage.
	 */
	private boolean isCachedFileValid( String path ) {
		return audioCache != null && path != null && path.length() > 0
				&& new File( audioCache.getCachePath( path ) ).exists();
	}

	/**
	 * A null uri counts as not new, so a live stream without a uri shows empty details without
	 * fetching.
	 */
	private boolean isNewHtml( String uri ) {
		return uri != null && !uri.equals( lastBadHtml );
	}

	/**
	 * On OK, opens the system screen for modifying system settings with request code 50;
	 * onActivityResult then retries saveRingtoneWithPermission if the permission was granted.
	 */
	private void requestWriteSettingsPermission( int requestCode, int position ) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;

		DialogInterface.OnClickListener onClickListener =
				new DialogInterface.OnClickListener() {

					@Override
					public final void onClick( DialogInterface dialog, int which ) {
						switch ( which ) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							return;
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
							intent.setData( Uri.parse( "package:com.prilato.billieeilishsong" ) );
							startActivityForResult( intent, 50 );
							return;
						}
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							return;
						}    // switch ( which )
					}
				};    // new DialogInterface.OnClickListener()

		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public final void onCancel( DialogInterface dialog ) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};    // new DialogInterface.OnCancelListener()

		showConfirmDialog( getString( R.string.write_settings_permission_request ),
				onClickListener, onCancelListener );
	}    // requestWriteSettingsPermission( int, int )

	// Keeps the track position and player state when the service is already playing this playlist.
	private void mergePlaylistState( Playlist newList ) {
		if ( audioService != null && newList != null ) {
			Playlist current = audioService.getPlaylist();
			if ( current != null ) {
				// When the service already holds this very object there is nothing to carry over;
				// otherwise the service's list must be the same list or the method leaves the
				// service untouched.
				Playlist.verify();
				if ( !current.isSameObject( playlist ) ) {
					if ( !current.isSameAs( newList ) ) {
						return;
					}
					// Finds the playing track in the new list. If the service's index is -1 or no
					// longer points at its current item, the item is searched by identity, then by
					// uri; for example, a playing uri found at 4 in the new list makes 4 current
					// there.
					int index = current.getCurrentIndex();
					if ( index == -1 || !AudioItem.areSame( current.getItem( index ), audioService.getCurrentItem() ) ) {
						AudioItem item = audioService.getCurrentItem();
						if ( item != null ) {
							index = newList.indexOf( item );
							if ( index == -1 )
								index = newList.indexOfUri( item.uri );
						} else {
							index = -1;
						}
					}
					if ( newList.isValidIndex( index ) )
						newList.setCurrentIndex( index );
				}
				// The player state is copied in every case where the service had a list; a service
				// without one just receives the new list.
				newList.playerState = audioService.getState();
			}
			audioService.setPlaylist( newList );
			audioService.retryCount = 0;
		}
	}    // mergePlaylistState

	/**
	 * Empty or null messages show nothing.
	 */
	private void showToast( String messageText ) {
		if ( messageText != null && messageText.length() > 0 ) {
			if ( toast == null ) {
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}    // if ( toast == null )

			if ( toast != null ) {
				toast.setText( messageText );
				toast.show();
			}
		}    // if ( messageText != null && messageText.length() > 0 )
	}    // showToast

	/**
	 * -1 means take the active colour from the toolbar theme; any other value is used as is. The
	 * inactive colour starts equal to the active one and is derived from it when the theme
	 * provides a toolbar style.
	 */
	private void applyToolbarColors( int newAccentColor ) {
		if ( newAccentColor == -1 ) {
			int toolbarTheme = ThemeUtils.getResourceAttribute( this, R.attr.toolbar_theme );
			if ( toolbarTheme != 0 ) {
				activeColor = ThemeUtils.getActiveColor( ThemeUtils.getToolbarStyle( this, toolbarTheme ) );
			}
		} else {
			activeColor = newAccentColor;
		}
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.getResourceAttribute( this, R.attr.toolbar_theme );
		if ( toolbarTheme != 0 ) {
			inactiveColor = ThemeUtils.getInactiveColor( ThemeUtils.getToolbarStyle( this, toolbarTheme ), activeColor );
		}

		ImageView icon = (ImageView) findViewById( R.id.play );
		if ( icon != null )
			icon.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
		icon = (ImageView) findViewById( R.id.pause );
		if ( icon != null )
			icon.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
		TextView textView = (TextView) findViewById( R.id.track_title );
		if ( textView != null )
			textView.setTextColor( activeColor );
		textView = (TextView) findViewById( R.id.time_current );
		if ( textView != null )
			textView.setTextColor( activeColor );
		icon = (ImageView) findViewById( R.id.prev );
		if ( icon != null )
			icon.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
		icon = (ImageView) findViewById( R.id.next );
		if ( icon != null )
			icon.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
		icon = (ImageView) findViewById( R.id.indicator_shuffle );
		if ( icon != null )
			icon.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
		icon = (ImageView) findViewById( R.id.indicator_repeat );
		if ( icon != null )
			icon.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
		textView = (TextView) findViewById( R.id.time_total );
		if ( textView != null )
			textView.setTextColor( activeColor );
	}    // private void applyToolbarColors( int newAccentColor )

	/**
	 * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
	 * a cellular radio for ringtones only. Each failure shows its own long toast; otherwise
	 * SetRingtoneService gets the item, the playlist folder and the type.
	 */
	private void saveRingtone( int position, int type ) {
		if ( isExternalStorageMounted() ) {
			if ( playlist != null ) {
				AudioItem item = null;
				if ( playlist.isValidIndex( position ) )
					item = playlist.getItem( position );
				if ( item != null ) {
					if ( item.type.isLiveStream() ) {
						Toast.makeText( this,
								getString( R.string.unable_to_set_live_stream,
										getRingtoneTypeName( type ) ), Toast.LENGTH_LONG ).show();
						return;
					}
					if ( !hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE ) {
						Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG ).show();
						return;
					}
					Intent intent = new Intent( this, SetRingtoneService.class );
					intent.putExtra( "com.prilato.billieeilishsong.SetRingtoneService.AUDIO_ITEM", item );
					intent.putExtra( "com.prilato.billieeilishsong.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
					intent.putExtra( "com.prilato.billieeilishsong.SetRingtoneService.RINGTONE_TYPE", type );
					startService( intent );
					return;
				}
				Toast.makeText( this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG ).show();
				return;
			}
			Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			return;
		}
		Toast.makeText( this,
				getString( R.string.unable_to_set_no_external_storage,
						getRingtoneTypeName( type ) ), Toast.LENGTH_LONG ).show();
	}    // saveRingtone

	private void setTotalTimeText( String newText ) {
		if ( totalTimeView == null )
			totalTimeView = (TextView) findViewById( R.id.time_total );
		if ( totalTimeView != null )
			totalTimeView.setText( newText );
	}    // setTotalTimeText

	/**
	 * Sets the index first so the adapter item and the service's list agree. If the service is not
	 * bound yet, it binds with the same intent and returns, and onServiceConnected later refreshes
	 * the bar. Nothing starts when the adapter gives no item or there is no service.
	 */
	private void playTrackAt( int trackIndex ) {
		if ( playlist != null )
			playlist.setCurrentIndex( trackIndex );

		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem( trackIndex ) : null;
		if ( item != null && audioService != null ) {
			audioService.setPlaylist( playlist );
			audioService.retryCount = 0;
			audioService.setAutoPlay( false );
			Intent actionIntent =
					new Intent( audioService.getPlayAction(), null, this,
							audioService.getClass() );
			actionIntent.putExtra( "com.prilato.billieeilishsong.extra.TRACK_INDEX", trackIndex );
			startService( actionIntent );
			// Dropping the cached title view lets refreshPlaybackState replace the title text with
			// the new track's.
			titleView = null;
			if ( !serviceBound ) {
				serviceBinding = true;
				bindService( actionIntent, audioConnection, Context.BIND_AUTO_CREATE );
				return;
			}
			refreshPlaybackState();
		}
	}    // playTrackAt(int)

	private void setCurrentTimeText( String newText ) {
		if ( currentTimeView == null )
			currentTimeView = (TextView) findViewById( R.id.time_current );
		if ( currentTimeView != null ) {
			currentTimeView.setText( newText );
		}
	}    // setCurrentTimeText

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only the three RingtoneManager types used by this screen are accepted; any other value
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName( int type ) {
		int resId;
		switch ( type ) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException( "Invalid type: " + String.valueOf( type ) );
		}    // switch ( type )

		return getString( resId );
	}

	private void setTitleText( String newText ) {
		statusText = newText;
		if ( titleView == null )
			titleView = (TextView) findViewById( R.id.track_title );
		if ( titleView != null )
			titleView.setText( newText );
	}    // setTitleText

	/**
	 * Publishes an empty playlist carrying the current modes and owner through the manager's
	 * static slot, then sends EXPAND with the resource array ids and asks for a save afterwards.
	 * Refresh progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist() {
		Intent intent =
				new Intent( "com.prilato.billieeilishsong.Audio547317.PlaylistManager.action.EXPAND", null,
						getApplicationContext(), Audio547317_PlaylistManager.class );

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
		builder.name = "Audio547317/playlist_2";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio547317_PlaylistManager.setCurrentPlaylist( builder.build() );

		intent.putExtra( "com.prilato.billieeilishsong.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio547317_track_files );
		intent.putExtra( "com.prilato.billieeilishsong.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio547317_track_titles );
		intent.putExtra( "com.prilato.billieeilishsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio547317_track_descriptions );
		intent.putExtra( "com.prilato.billieeilishsong.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio547317_track_types );
		intent.putExtra( "com.prilato.billieeilishsong.PlaylistManager.extra.FILENAME",
				"Audio547317_playlist.json" );
		intent.putExtra( "com.prilato.billieeilishsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true );

		startService( intent );
		showRefreshAction();
	}    // expandPlaylist

	/**
	 * The adapter is created once and later only given the new list. Auto-play then starts when
	 * the service is stopped, or paused on a different list, because && binds tighter than ||. For
	 * example, paused on this same list, nothing plays but the flags are still cleared.
	 */
	private void refreshPlaylistView() {
		if ( recyclerView == null )
			return;
		if ( recyclerView.getAdapter() == null ) {
			recyclerView.setAdapter( new TrackListAdapter( this, this, this, playlist,
					R.layout.audio_list_row_audio547317 ) );
		} else {
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if ( adapter != null )
				adapter.setPlaylist( playlist );
		}
		restoreListPosition();
		if ( playlist != null && audioService != null ) {
			if ( autoPlayTrack >= 0 ) {
				boolean samePlaylist = playlist.isSameAs( audioService.getPlaylist() );
				if ( audioService.isStopped() || audioService.isPaused() && !samePlaylist )
					playTrackAt( autoPlayTrack );
				autoPlayTrack = -1;
			} else {
				// With no requested index and no pending auto-play, the flags stay as they are.
				if ( !autoPlayPending )
					return;
				boolean samePlaylist = playlist.isSameAs( audioService.getPlaylist() );
				if ( audioService.isStopped() || audioService.isPaused() && !samePlaylist )
					playTrackAt( 0 );
			}
			autoPlayPending = false;
		}
	}    // refreshPlaylistView

	/**
	 * Named preferences for modes, separate from the activity's own getPreferences file used for
	 * list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences( "com.prilato.billieeilishsong.AudioActivity", MODE_PRIVATE );
	}

	/**
	 * The saved lookup defaults to OFF, so the playlist and service fallbacks are reached only
	 * when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = getSavedRepeatMode();
		if ( result == null ) {
			if ( playlist != null )
				result = playlist.repeatMode;
			else if ( audioService != null )
				result = audioService.getRepeatMode();
			else
				result = Playlist.RepeatMode.OFF;
		}    // if ( result == null )
		return result;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = getSavedShuffleMode();
		if ( result == null ) {
			if ( playlist != null )
				result = playlist.shuffleMode;
			else if ( audioService != null )
				result = audioService.getShuffleMode();
			else
				result = Playlist.ShuffleMode.SEQUENTIAL;
		}    // if ( result == null )
		return result;
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored string is not a constant name.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences settings = getPrefs();
		return settings != null ? Playlist.RepeatMode.valueOf( settings.getString(
				"REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) ) : null;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences settings = getPrefs();
		return settings != null ? Playlist.ShuffleMode.valueOf( settings.getString(
				"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() ) ) : null;
	}

	/**
	 * Scrolls to the index saved by saveListState, or 0 when none was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences( MODE_PRIVATE );
		if ( preferences != null ) {
			int listIndex = preferences.getInt( "listIndex", 0 );
			if ( layoutManager != null )
				layoutManager.scrollToPosition( listIndex );
		}
	}

	/**
	 * Stores the first fully visible row (0 when none is, since the manager returns -1), plus the
	 * playlist's player state and current index.
	 */
	private void saveListState() {
		if ( layoutManager != null ) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( firstVisible == -1 )
				firstVisible = 0;
			SharedPreferences preferences = getPreferences( MODE_PRIVATE );
			if ( preferences != null ) {
				SharedPreferences.Editor editor = preferences.edit();
				if ( editor != null ) {
					editor.putInt( "listIndex", firstVisible );
					if ( playlist != null ) {
						editor.putString( "playerState", playlist.playerState.name() );
						editor.putInt( "currentTrack", playlist.getCurrentIndex() );
					}
					editor.commit();
				}
			}
		}
	}    // saveListState

	private void resetSeekBar() {
		if ( seekBar == null )
			seekBar = (SeekBar) findViewById( R.id.seekbar );
		if ( seekBar != null )
			seekBar.setProgress( 0 );
		setCurrentTimeText( "0:00" );
	}

	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() );
	}

	/**
	 * Before Android M no runtime permission is needed, so writing settings always counts as
	 * allowed.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite( this ) : true;
	}

	/**
	 * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE rules out
	 * ringtones.
	 */
	private boolean hasCellularRadio() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startBlinking() {
		if ( blinker != null )
			blinker.start();
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
	}

	/**
	 * If the menu is not created yet, progressWhenReady remembers the request and
	 * onCreateOptionsMenu starts it.
	 */
	private void showRefreshAction() {
		boolean pending;
		if ( refreshMenuItem != null ) {
			MenuItemCompat.expandActionView( refreshMenuItem );
			pending = false;
		} else {
			// The menu is not ready yet; start the progress once it is created.
			pending = true;
		}
		progressWhenReady = pending;
	}

	private void hideRefreshAction() {
		if ( refreshMenuItem != null )
			MenuItemCompat.collapseActionView( refreshMenuItem );
		progressWhenReady = false;
	}

	/**
	 * Looks up the seek bar afresh each call. Without a service playing this list the bar is
	 * disabled and zeroed, times reset and the title set to no_track. Otherwise the bar gets the
	 * duration and position, the title is replaced only when no title view is cached or the status
	 * is empty or no_track, and the progress loop starts while playing.
	 */
	private void refreshPlaybackState() {
		seekBar = (SeekBar) findViewById( R.id.seekbar );
		if ( seekBar == null )
			return;

		if ( audioService == null || !isPlayingCurrentPlaylist() ) {
			seekBar.setEnabled( false );
			seekBar.setProgress( 0 );
			updatePlayPauseButtons( false );
			setCurrentTimeText( "0:00" );
			setTotalTimeText( "0:00" );
			setTitleText( getString( R.string.no_track ) );
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if ( adapter != null )
				adapter.notifyDataSetChanged();
		} else {
			seekBar.setEnabled( true );
			if ( audioService.hasTrack() ) {
				seekBar.setMax( audioService.getDuration() );
				// Keeps the current title when one is cached, such as an error message set by
				// AudioServiceReceiver.
				if ( titleView == null || statusText == null ||
						statusText.equals( getString( R.string.no_track ) ) ) {
					setTitleText( audioService.getNowPlayingText() );
				}
				String strCurrentTime;
				int progress = audioService.getCurrentPosition();
				if ( progress != -1 ) {
					seekBar.setProgress( progress );
					strCurrentTime = TimeFormatter.format( progress );
				} else {
					seekBar.setProgress( 0 );
					strCurrentTime = "0:00";
				}
				setCurrentTimeText( strCurrentTime );
				int max = audioService.getDuration();
				setTotalTimeText( max != -1 ? TimeFormatter.format( max ) : "0:00" );
				if ( audioService.isPlaying() ) {
					seekBar.postDelayed( progressUpdater, 1000L );
				}    // if ( audioService.isPlaying() )
			} else {
				seekBar.setProgress( 0 );
			}    // if ( audioService.hasTrack() )
			// Reinstalled on every refresh; user drags seek the service only while it plays this
			// list, but the time label follows the thumb either way.
			seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {

				@Override
				public final void onProgressChanged( SeekBar bar, int progress,
						boolean fromUser ) {
					if ( fromUser && audioService != null ) {
						if ( isPlayingCurrentPlaylist() )
							audioService.seekTo( progress );
						setCurrentTimeText( TimeFormatter.format( progress ) );
					}
				}    // onProgressChanged

				@Override
				public final void onStartTrackingTouch( SeekBar bar ) {
				}

				@Override
				public final void onStopTrackingTouch( SeekBar bar ) {
				}
			} );
			updatePlayPauseButtons( audioService.isPlaying() );
		}
	}    // refreshPlaybackState

	/**
	 * Publishes the current list through the manager's static slot before the SAVE intent, which
	 * carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent =
				new Intent( "com.prilato.billieeilishsong.Audio547317.PlaylistManager.action.SAVE", null,
						this, Audio547317_PlaylistManager.class );
		intent.putExtra( "com.prilato.billieeilishsong.PlaylistManager.extra.FILENAME", "Audio547317_playlist.json" );
		Audio547317_PlaylistManager.setCurrentPlaylist( playlist );
		startService( intent );
	}    // savePlaylist

	private void updateModeIndicators() {
		updateShuffleIndicator( getShuffleMode() );
		updateRepeatIndicator( getRepeatMode() );
	}

	/**
	 * Needs the time label to exist; it is then forced visible so a stop during the hidden half of
	 * a blink does not leave it hidden.
	 */
	private void stopBlinking() {
		if ( blinker != null && currentTimeView != null ) {
			blinker.stop();
			currentTimeView.setVisibility( View.VISIBLE );
		}
	}

	@Override
	public final void onTrackClick( int position ) {
		// Negative positions, such as a row no longer bound, are ignored.
		if ( position < 0 )
			return;

		playTrackAt( position );
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent( "Audio", "Play", "Audio547317" );
	}

	/**
	 * The group id selects the action and the item id carries the row position; groups 1 to 4 and
	 * 6 here are the ones onContextItemSelected handles first.
	 */
	@Override
	public final void onCreateTrackContextMenu( ContextMenu menu, int position ) {
		if ( playlist != null && playlist.isValidIndex( position ) ) {
			AudioItem item = playlist.getItem( position );
			if ( item != null ) {
				menu.setHeaderTitle( item.title );
				menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
			} else
				menu.setHeaderTitle( R.string.audio_context_menu_title );

			// Setting a ringtone is offered only on devices with a cellular radio.
			if ( ringtoneEnabled && hasCellularRadio() )
				menu.add( 1, position, 0, R.string.audio_context_menu_ringtone );
			if ( notificationEnabled )
				menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );
			if ( alarmEnabled )
				menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );
			if ( shareEnabled )
				menu.add( 4, position, 0, R.string.audio_context_menu_share );
		}    // if ( playlist != null && playlist.isValidIndex( position ) )
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString( R.string.Audio547317_activity_title );
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable( this, "material" );
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) {
		// 50: returning from the "modify system settings" screen.
		if ( requestCode == 50 ) {
			if ( canWriteSettings() ) {
				if ( pendingRequestCode != -1 && pendingTrackIndex != -1 )
					saveRingtoneWithPermission( pendingRequestCode, pendingTrackIndex );
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult( requestCode, resultCode, data );
	}    // onActivityResult(int, int, Intent)

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick( View view ) {
		if ( view == null )
			return;

		int id = view.getId();
		// Play hands the screen's list to the service and plays its current index, or 0 without a
		// list, with player type 0.
		if ( id == R.id.play ) {
			if ( audioService != null ) {
				audioService.setPlaylist( playlist );
				audioService.retryCount = 0;

				Intent intent = new Intent( audioService.getPlayAction(), null, this,
						audioService.getClass() );
				intent.putExtra( "com.prilato.billieeilishsong.extra.TRACK_INDEX", playlist != null ?
						playlist.getCurrentIndex() : 0 );
				intent.putExtra( "com.prilato.billieeilishsong.extra.PLAYER_TYPE", 0 );

				startService( intent );
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent( "Audio", "Play", "Audio547317" );
			}
		} else if ( id == R.id.pause ) {
			if ( audioService != null )
				startService( new Intent( audioService.getPauseAction(), null, this,
						audioService.getClass() ) );
		} else if ( id == R.id.stop ) {
			if ( audioService != null )
				startService( new Intent( audioService.getStopAction(), null, this,
						audioService.getClass() ) );
		} else if ( id == R.id.prev ) {
			// Previous and next go to the service when it plays this list; otherwise only the
			// local cursor moves and the list is redrawn.
			if ( isPlayingCurrentPlaylist() ) {
				startService( new Intent( audioService.getPreviousAction(), null, this,
						audioService.getClass() ) );
			} else {
				if ( playlist != null ) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}    // if ( isPlayingCurrentPlaylist() )
		} else if ( id == R.id.next ) {
			if ( isPlayingCurrentPlaylist() ) {
				startService( new Intent( audioService.getNextAction(), null, this,
						audioService.getClass() ) );
			} else {
				if ( playlist != null ) {
					playlist.next( Playlist.AdvanceReason.MANUAL );
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}    // if ( isPlayingCurrentPlaylist() )
		} else if ( id == R.id.indicator_shuffle ) {
			if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE,
						getString( R.string.audio_shuffle_is_on ) );
			else
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL,
						getString( R.string.audio_shuffle_is_off ) );
		} else if ( id == R.id.indicator_repeat ) {
			// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for the
			// new mode.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch ( repeatMode ) {
			case OFF:
				setRepeatMode( Playlist.RepeatMode.ONE_TRACK,
						getString( R.string.repeating_current_song ) );
				break;
			case ONE_TRACK:
				setRepeatMode( Playlist.RepeatMode.ALL_TRACKS,
						getString( R.string.repeating_all_songs ) );
				break;
			case ALL_TRACKS:
				setRepeatMode( Playlist.RepeatMode.OFF,
						getString( R.string.repeat_is_off ) );
				break;
			default:
				break;
			}    // switch ( repeatMode )
		}
	}    // onClick

	@Override
	public boolean onContextItemSelected( MenuItem item ) {
		int position = item.getItemId();
		// -1 means the item did not come from this screen's track menu.
		if ( position == -1 )
			return super.onContextItemSelected( item );

		int groupId = item.getGroupId();
		// Group 6 shows the details: the item is stashed and showDialog(3) triggers
		// onPrepareDialog, which starts the fetch.
		if ( groupId == 6 ) {
			if ( playlist != null ) {
				AudioItem track = playlist.getItem( position );
				if ( track != null ) {
					pendingItem = track;
					showDialog( 3 );
				}
			}
			return true;
		}

		boolean logPlay = false;
		switch ( groupId ) {
		// Groups 1 to 3 need write settings first, then storage permission; each path ends in
		// saveRingtone if granted.
		case 1:
			if ( ringtoneEnabled ) {
				if ( canWriteSettings() )
					saveRingtoneWithPermission( 1, position );
				else
					requestWriteSettingsPermission( 1, position );
			}
			break;
		case 2:
			if ( notificationEnabled ) {
				if ( canWriteSettings() )
					saveRingtoneWithPermission( 2, position );
				else
					requestWriteSettingsPermission( 2, position );
			}
			break;
		case 3:
			if ( alarmEnabled ) {
				if ( canWriteSettings() )
					saveRingtoneWithPermission( 3, position );
				else
					requestWriteSettingsPermission( 3, position );
			}
			break;
		case 4:
			if ( shareEnabled ) {
				Intent intent = null;
				if ( playlist != null ) {
					AudioItem track = playlist.getItem( position );
					if ( track != null ) {
						String phrase = buildNowPlayingText( track );
						if ( phrase.length() == 0 )
							phrase = getString( R.string.listening_to,
									AudioUtils.getAppTitle( this, accentColor ) );

						intent = new Intent( Intent.ACTION_SEND );
						intent.setType( "text/plain" );
						intent.putExtra( Intent.EXTRA_TEXT, phrase );
					} else
						Toast.makeText( this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG ).show();
				} else
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				if ( intent != null )
					startActivity( intent );
			}
			break;
		// Group 11 queues a download that plays when done. The play PendingIntent carries the
		// track index, playlist id, manager prefix, title and a second PendingIntent to reload the
		// playlist file; each uses its own RequestCodes.next() value so the two do not match each
		// other.
		case 11:
			// Download, then play automatically.
			if ( playlist != null ) {
				AudioItem track = playlist.getItem( position );
				if ( track != null && track.isDownloadable() && !track.type.isLiveStream() ) {
					int requestCode = RequestCodes.next();
					Playlist listToPlay = playlist;
					String itemTitle = track.title;
					Intent playIntent = new Intent( "com.prilato.billieeilishsong.audio.action.PLAY", null, this,
							AudioService.class );
					playIntent.putExtra( "com.prilato.billieeilishsong.extra.TRACK_INDEX", position );
					playIntent.putExtra( "com.prilato.billieeilishsong.extra.PLAYER_TYPE", 0 );
					if ( listToPlay != null )
						playIntent.putExtra( "com.prilato.billieeilishsong.extra.PLAYLIST_ID", listToPlay.id );
					playIntent.putExtra( "com.prilato.billieeilishsong.extra.PLAYLIST_MANAGER_PREFIX",
							Audio547317_PlaylistManager.getActionPrefix() );
					if ( itemTitle != null && !itemTitle.isEmpty() )
						playIntent.putExtra( "com.prilato.billieeilishsong.extra.TITLE", itemTitle );

					Intent loadIntent = Audio547317_PlaylistManager.createLoadIntent( this, "Audio547317_playlist.json" );
					playIntent.putExtra( "com.prilato.billieeilishsong.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService( this, RequestCodes.next(), loadIntent, 0 ) );
					PendingIntent autoPlayIntent = PendingIntent.getService( this, requestCode, playIntent, 0 );
					if ( autoPlayIntent != null ) {
						// A bound cache takes the request directly; otherwise the same request
						// goes to the cache service as a DOWNLOAD intent with the autoplay extras.
						if ( audioCache != null ) {
							audioCache.requestDownload( track.uri, false, true, autoPlayIntent );
						} else {
							Intent intent = new Intent( "com.prilato.billieeilishsong.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class );
							intent.putExtra( "com.prilato.billieeilishsong.extra.FROM_URI", track.uri );
							intent.putExtra( "com.prilato.billieeilishsong.extra.AUTOPLAY", true );
							intent.putExtra( "com.prilato.billieeilishsong.extra.AUTOPLAY_INTENT", autoPlayIntent );
							startService( intent );
						}
						logPlay = true;
					} else
						Toast.makeText( this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG ).show();
				}
			}
			break;
		// Group 12 downloads without playing, again directly or by intent depending on whether the
		// cache is bound.
		case 12:
			// Download only.
			if ( playlist != null ) {
				AudioItem track = playlist.getItem( position );
				if ( track != null && track.isDownloadable() && !track.type.isLiveStream() ) {
					if ( audioCache == null ) {
						Intent intent = new Intent( "com.prilato.billieeilishsong.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class );
						intent.putExtra( "com.prilato.billieeilishsong.extra.FROM_URI", track.uri );
						intent.putExtra( "com.prilato.billieeilishsong.extra.AUTOPLAY", false );
						startService( intent );
					} else
						audioCache.download( track.uri );
				}
			}
			break;
		// Group 13 cancels a download and needs a bound cache; without one nothing happens.
		case 13:
			if ( playlist != null && audioCache != null ) {
				AudioItem track = playlist.getItem( position );
				if ( track != null )
					audioCache.cancelDownload( track.uri );
			}
			break;
		case 14:
		case 15:
			playTrackAt( position );
			logPlay = true;
			break;
		// Pause and stop act only when the row is the current track of the list the service plays.
		case 16:
			if ( audioService != null && playlist != null
					&& playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) ) {
				audioService.retryCount = 0;
				audioService.setAutoPlay( false );
				startService( new Intent( audioService.getPauseAction(), null, this,
						audioService.getClass() ) );
			}
			break;
		case 17:
			if ( audioService != null && playlist != null
					&& playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) ) {
				audioService.retryCount = 0;
				audioService.setAutoPlay( false );
				startService( new Intent( audioService.getStopAction(), null, this,
						audioService.getClass() ) );
			}
			break;
		// Restart: the playing track seeks to 0 and its saved position is reset; another row only
		// has its saved position reset, which needs a bound cache. The list is redrawn only if
		// something changed.
		case 18:
			// Restart the track from the beginning.
			if ( audioService != null && playlist != null ) {
				boolean changed = false;
				if ( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) ) {
					audioService.retryCount = 0;
					audioService.setAutoPlay( false );
					audioService.seekTo( 0 );
					if ( audioCache != null )
						audioCache.setSavedPosition( playlist.getUri( position ), 0 );
					changed = true;
				} else if ( audioCache != null ) {
					audioCache.setSavedPosition( playlist.getUri( position ), 0 );
					changed = true;
				}
				if ( changed ) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
				}
			}
			break;
		// Group 19 deletes the cached file, directly or through a DELETE intent.
		case 19:
			if ( playlist != null ) {
				AudioItem track = playlist.getItem( position );
				if ( track != null ) {
					if ( audioCache == null ) {
						Intent intent = new Intent( "com.prilato.billieeilishsong.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class );
						intent.putExtra( "com.prilato.billieeilishsong.extra.FROM_URI", track.uri );
						startService( intent );
					} else {
						audioCache.deleteItem( track.uri );
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected( item );
		}

		if ( logPlay ) {
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent( "Audio", "Play", "Audio547317" );
		}
		return true;
	}

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		broadcastManager = LocalBroadcastManager.getInstance( this );

		setToolbarTitle( R.string.Audio547317_activity_title );

		// NO_ID keeps the inflated root's own id; a stub that inflates nothing is hidden.
		ViewStub stub = (ViewStub) findViewById( R.id.music_controls );
		if ( stub != null ) {
			stub.setLayoutResource( R.layout.music_controls );
			stub.setInflatedId( ViewStub.NO_ID );
			View containerView = stub.inflate();
			if ( containerView == null )
				stub.setVisibility( View.GONE );
		}    // if ( stub != null )

		if ( playButton == null )
			playButton = (ImageButton) findViewById( R.id.play );
		if ( playButton != null )
			playButton.setOnClickListener( this );

		if ( pauseButton == null )
			pauseButton = (ImageButton) findViewById( R.id.pause );
		if ( pauseButton != null )
			pauseButton.setOnClickListener( this );

		ImageButton prevButton = (ImageButton) findViewById( R.id.prev );
		if ( prevButton != null )
			prevButton.setOnClickListener( this );

		ImageButton nextButton = (ImageButton) findViewById( R.id.next );
		if ( nextButton != null )
			nextButton.setOnClickListener( this );

		ImageButton shuffleButton = (ImageButton) findViewById( R.id.indicator_shuffle );
		if ( shuffleButton != null )
			shuffleButton.setOnClickListener( this );

		ImageButton repeatButton = (ImageButton) findViewById( R.id.indicator_repeat );
		if ( repeatButton != null )
			repeatButton.setOnClickListener( this );

		recyclerView = (RecyclerView) findViewById( R.id.recycler );
		recyclerView.setHasFixedSize( true );

		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

		// Computed once per instance; a retained value other than -1 is kept.
		if ( accentColor == -1 )
			accentColor = AudioUtils.getAccentColor( this );

		boolean showingTrackInfo;
		// Restores the details dialog state; a pending fetch counts as the dialog being open so
		// the playlist load below does not use the one-day age.
		if ( savedInstanceState != null ) {
			showingTrackInfo = savedInstanceState.getBoolean( SHOWING_TRACK_INFO );
			trackInfoShowing = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString( LAST_BAD_HTML );
			pendingItem = savedInstanceState.getParcelable( GETTING_TRACK_INFO );
			if ( pendingItem != null )
				showingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString( TRACK_TITLE );
			trackInfoAlbum = savedInstanceState.getString( TRACK_ALBUM );
			trackInfoArtist = savedInstanceState.getString( TRACK_ARTIST );
			trackInfoYear = savedInstanceState.getString( TRACK_YEAR );
			trackInfoShoutcast = savedInstanceState.getString( TRACK_SHOUTCAST );
			trackInfoDescription = savedInstanceState.getString( TRACK_DESCRIPTION );
			trackInfoScrollY = savedInstanceState.getInt( TRACK_INFO_SCROLL_Y, 0 );
			statusText = savedInstanceState.getString( STATUS_TEXT );
			if ( statusText != null )
				setTitleText( statusText );
			progressWhenReady = savedInstanceState.getBoolean( START_PROGRESS_WHEN_ACTION_READY );
			refreshNeeded = savedInstanceState.getBoolean( NEED_REFRESH_ACTION );
			playlistExpandable = savedInstanceState.getBoolean( PLAYLIST_IS_EXPANDABLE );
		} else {
			showingTrackInfo = false;
		}    // if ( savedInstanceState != null )

		boolean fromNotification;
		Intent intent = getIntent();
		if ( intent != null ) {
			autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
			fromNotification = intent.getBooleanExtra( "fromNotification", false );
		} else {
			fromNotification = false;
		}

		// Auto-play only on a fresh start that did not come from the notification.
		autoPlayPending = ( savedInstanceState == null && !fromNotification );

		// First run of the manager: an expandable list is loaded through the manager and shown
		// when its broadcast arrives; otherwise the list is built from the four resource arrays
		// and shown at once. When already initialized, expandability is recomputed only on a fresh
		// start, and progress shows if a load or save is running.
		if ( !Audio547317_PlaylistManager.isInitialized( this ) ) {
			playlistExpandable = Playlist.isExpandable( this,
					R.array.Audio547317_track_types, R.array.Audio547317_track_files );
			if ( playlistExpandable ) {
				refreshNeeded = true;
				// One day; when a track info dialog is being restored, 0 is passed instead.
				loadPlaylistIfStale( !trackInfoShowing && !showingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L );
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
				builder.name = "Audio547317/playlist_2";
				Playlist.PlaylistBuilder tracksBuilder = builder.addTracks( this,
						R.array.Audio547317_track_files, R.array.Audio547317_track_titles,
						R.array.Audio547317_track_descriptions, R.array.Audio547317_track_types );
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.ownerClassName = getClass().getName();
				playlist = tracksBuilder.build();
				refreshPlaylistView();
			}
		} else {
			if ( savedInstanceState == null ) {
				playlistExpandable = Playlist.isExpandable( this,
						R.array.Audio547317_track_types, R.array.Audio547317_track_files );
				refreshNeeded = playlistExpandable;
			}

			// Handle load/save in progress.
			if ( Audio547317_PlaylistManager.isLoading( this ) || Audio547317_PlaylistManager.isSaving( this ) ) {
				showRefreshAction();
			}
		}

		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		AdManager.loadAds( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );

		Display display = ( (WindowManager) getSystemService( Context.WINDOW_SERVICE ) )
				.getDefaultDisplay();
		if ( display != null )
			lastRotation = display.getRotation();

		// Applies theme colours now; onToolbarSwatchReady may replace them with the accent colour
		// later.
		applyToolbarColors( -1 );
	}    // onCreate

	/**
	 * Dialog 2 shows track details and dialog 3 is the indeterminate progress shown while they are
	 * fetched.
	 */
	@Override
	protected Dialog onCreateDialog( int id ) {
		Dialog dialog;
		switch ( id ) {
		case 2:
			trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
			dialog = new AlertDialog.Builder( this )
					.setView( trackInfoView )
					.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public final void onClick( DialogInterface di, int which ) {
							trackInfoShowing = false;
						}
					} )
					.setOnCancelListener( new DialogInterface.OnCancelListener() {

						@Override
						public final void onCancel( DialogInterface di ) {
							trackInfoShowing = false;
						}
					} )
					.create();
			break;
		case 3: {
			ProgressDialog pd = new ProgressDialog( this );
			dialog = pd;
			pd.setMessage( getString( R.string.getting_track_info ) );
			pd.setIndeterminate( true );
			pd.setOnCancelListener( new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel( DialogInterface di ) {
					// Cancelling the progress dialog stops the fetch and removes the dialog so it
					// is built anew next time.
					if ( metadataTask != null ) {
						metadataTask.cancel( true );
						metadataTask = null;
						pendingItem = null;
						removeDialog( 3 );
					}
				}
			} );
			break;
		}
		default:
			dialog = super.onCreateDialog( id );
			break;
		}    // switch ( id )

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.audio_list_options_menu, menu );

		if ( shareMenuEnabled ) {
			MenuItem item = menu.findItem( R.id.share );
			if ( item != null ) {
				item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				item.setIcon( R.drawable.ic_share_black_24dp );
			}
		} else {
			menu.removeItem( R.id.share );
		}

		// The refresh item exists only when a refresh is needed; a remembered progress request is
		// started as soon as the item is found.
		if ( refreshNeeded ) {
			refreshMenuItem = menu.findItem( R.id.refresh );
			if ( progressWhenReady )
				showRefreshAction();
		} else {
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		}

		return super.onCreateOptionsMenu( inflater, menu, true );
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAds( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
	}

	@Override
	public void onDestroy() {
		if ( metadataTask != null ) {
			metadataTask.cancel( true );
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handled items return true; false falls through to super, including the shuffle choices after
	 * applying them.
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		boolean result;

		switch ( item.getItemId() ) {
		case R.id.goto_current_track:
			Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
			result = true;
			break;
		case R.id.refresh:
			saveListState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent( "Audio", "Refresh", "Audio547317" );
			result = true;
			break;
		case R.id.repeat_mode_all:
			if ( playlist != null ) {
				setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
				result = true;
				break;
			}
			result = false;
			break;
		case R.id.repeat_mode_off:
			if ( playlist != null ) {
				setRepeatMode( Playlist.RepeatMode.OFF, null );
				result = true;
				break;
			}
			result = false;
			break;
		case R.id.repeat_mode_single:
			if ( playlist != null ) {
				setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
				result = true;
				break;
			}
			result = false;
			break;
		// Shares the service's now-playing text when it has a track, plus the uri when the item
		// allows it; otherwise the screen's current item; otherwise the listening_to string with
		// the app title.
		case R.id.share: {
			String phrase = "";
			if ( audioService != null && audioService.hasTrack() ) {
				String title = audioService.getNowPlayingText();
				if ( title != null
						&& title.length() > 0 && !title.equals( getString( R.string.no_track ) ) )
					phrase = getString( R.string.listening_to, title );

				AudioItem current = audioService.getCurrentItem();
				if ( current != null && current.shouldShareUri() ) {
					if ( phrase.length() > 0 )
						phrase += " ";
					phrase += current.uri;
				}
			} else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
				phrase = buildNowPlayingText( playlist.getCurrentItem() );
			}

			if ( phrase.length() == 0 )
				phrase = getString( R.string.listening_to, AudioUtils.getAppTitle( this, accentColor ) );

			Intent intent = new Intent( Intent.ACTION_SEND );
			intent.setType( "text/plain" );
			intent.putExtra( Intent.EXTRA_TEXT, phrase );
			startActivity( intent );
			result = true;
			break;
		}
		case R.id.shuffle_mode_off:
			setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
			result = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
			result = false;
			break;
		case R.id.stop:
			if ( audioService != null )
				startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
			result = true;
			break;
		default:
			result = false;
			break;
		}

		return result || super.onOptionsItemSelected( item );
	}    // onOptionsItemSelected

	@Override
	public void onPause() {
		super.onPause();
		// The list position is saved on every pause, so restoreListPosition finds it after
		// recreation.
		saveListState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog( int id, Dialog dialog ) {
		// Case 2 fills each row of the details view and hides heading, divider and text together
		// when a field is empty.
		super.onPrepareDialog( id, dialog );
		switch ( id ) {
		case 2:
			if ( trackInfoShowing && trackInfoView != null ) {
				TextView titleText = (TextView) trackInfoView.findViewById( R.id.title_text );
				if ( titleText != null )
					titleText
							.setText( trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
									: getString( R.string.track_has_no_title ) );

				View heading = trackInfoView.findViewById( R.id.artist_heading );
				View line = trackInfoView.findViewById( R.id.artist_line );
				TextView text = (TextView) trackInfoView.findViewById( R.id.artist_text );
				if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
					if ( heading != null )
						heading.setVisibility( View.VISIBLE );
					if ( line != null )
						line.setVisibility( View.VISIBLE );
					if ( text != null ) {
						text.setText( trackInfoArtist );
						text.setVisibility( View.VISIBLE );
					}
				} else {
					if ( heading != null )
						heading.setVisibility( View.GONE );
					if ( line != null )
						line.setVisibility( View.GONE );
					if ( text != null )
						text.setVisibility( View.GONE );
				}

				heading = trackInfoView.findViewById( R.id.album_heading );
				line = trackInfoView.findViewById( R.id.album_line );
				text = (TextView) trackInfoView.findViewById( R.id.album_text );
				if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
					if ( heading != null )
						heading.setVisibility( View.VISIBLE );
					if ( line != null )
						line.setVisibility( View.VISIBLE );
					if ( text != null ) {
						text.setText( trackInfoAlbum );
						text.setVisibility( View.VISIBLE );
					}
				} else {
					if ( heading != null )
						heading.setVisibility( View.GONE );
					if ( line != null )
						line.setVisibility( View.GONE );
					if ( text != null )
						text.setVisibility( View.GONE );
				}

				heading = trackInfoView.findViewById( R.id.year_heading );
				line = trackInfoView.findViewById( R.id.year_line );
				text = (TextView) trackInfoView.findViewById( R.id.year_text );
				if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
					if ( heading != null )
						heading.setVisibility( View.VISIBLE );
					if ( line != null )
						line.setVisibility( View.VISIBLE );
					if ( text != null ) {
						text.setText( trackInfoYear );
						text.setVisibility( View.VISIBLE );
					}
				} else {
					if ( heading != null )
						heading.setVisibility( View.GONE );
					if ( line != null )
						line.setVisibility( View.GONE );
					if ( text != null )
						text.setVisibility( View.GONE );
				}

				heading = trackInfoView.findViewById( R.id.shoutcast_heading );
				line = trackInfoView.findViewById( R.id.shoutcast_line );
				text = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
				if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
					if ( heading != null )
						heading.setVisibility( View.VISIBLE );
					if ( line != null )
						line.setVisibility( View.VISIBLE );
					if ( text != null ) {
						text.setText( trackInfoShoutcast );
						text.setVisibility( View.VISIBLE );
					}
				} else {
					if ( heading != null )
						heading.setVisibility( View.GONE );
					if ( line != null )
						line.setVisibility( View.GONE );
					if ( text != null )
						text.setVisibility( View.GONE );
				}

				heading = trackInfoView.findViewById( R.id.description_heading );
				line = trackInfoView.findViewById( R.id.description_line );
				text = (TextView) trackInfoView.findViewById( R.id.description_text );

				if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
					if ( heading != null )
						heading.setVisibility( View.VISIBLE );
					if ( line != null )
						line.setVisibility( View.VISIBLE );
					if ( text != null ) {
						text.setText( trackInfoDescription );
						text.setVisibility( View.VISIBLE );

						// Restore the saved scroll position of the dialog.
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById( R.id.scrollview );
						if ( scrollView != null ) {
							// Posted so the scroll runs after the dialog lays out its text;
							// scrolling earlier would be limited by the unmeasured height.
							scrollView.post( new Runnable() {

								@Override
								public final void run() {
									scrollView.scrollTo( 0, trackInfoScrollY );
								}
							} );
						}    // if ( scrollView != null )
					}    // if ( text != null )
				} else {
					if ( heading != null )
						heading.setVisibility( View.GONE );
					if ( line != null )
						line.setVisibility( View.GONE );
					if ( text != null )
						text.setVisibility( View.GONE );
				}
			}    // if ( trackInfoShowing )
			break;
		case 3: {
			// Case 3 starts the right fetch for the pending item: StreamInfoTask for a new live
			// stream, AssetInfoTask for an asset and FileInfoTask otherwise. Every result goes
			// through showTrackInfo.
			final AudioItem item = pendingItem;
			if ( item != null ) {
				if ( item.type.isLiveStream() ) {
					if ( isNewHtml( item.uri ) ) {
						pendingItem = item;
						MetadataTask.Callback callback = new MetadataTask.Callback() {

							@Override
							public void onResult( TrackInfo trackInfo ) {
								showTrackInfo( item, trackInfo );
							}
						};
						StreamInfoTask task = new StreamInfoTask( callback );
						metadataTask = task;
						task.execute( item.uri );
						return;
					}
					showTrackInfo( item, TrackInfo.none() );
					return;
				}
				pendingItem = item;
				MetadataTask.Callback callback = new MetadataTask.Callback() {

					@Override
					public void onResult( TrackInfo trackInfo ) {
						showTrackInfo( item, trackInfo );
					}
				};
				if ( item.isAsset() ) {
					AssetInfoTask task = new AssetInfoTask( callback );
					metadataTask = task;
					try {
						String filePath = item.uri;
						// A dialog restored before the playlist is loaded again has no folder.
						String folder = playlist != null ? playlist.folder : null;
						// The asset path joins the playlist folder and the uri; with folder "f"
						// and uri "a.mp3" it opens "f/a.mp3", and without a folder just "a.mp3".
						String assetPath = folder != null && !"".equals( folder ) ? folder + "/" + filePath : filePath;
						task.execute( getAssets().openFd( assetPath ) );
						return;
					} catch ( IOException ex ) {
						ex.printStackTrace();
						metadataTask = null;
						pendingItem = null;
						if ( handler != null )
							handler.post( new Runnable() {

								@Override
								public final void run() {
									showTrackInfo( item, TrackInfo.none() );
								}
							} );
						return;
					}    // try...catch
				}
				FileInfoTask task = new FileInfoTask( callback );
				metadataTask = task;
				task.execute( item.uri );
				return;
			}    // if ( item != null )
			// No pending item, as after the fetch already finished: the progress dialog is removed
			// after the current call returns.
			if ( handler != null )
				handler.post( new Runnable() {

					@Override
					public final void run() {
						removeDialog( 3 );
					}
				} );
			break;
		}
		default:
			break;
		}    // switch ( id )
	}    // onPrepareDialog

	@Override
	public boolean onPrepareOptionsMenu( Menu menu ) {
		// Checks the submenu entries that match the current shuffle and repeat modes each time the
		// menu opens.
		MenuItem item = menu.findItem( R.id.shuffle_mode );
		if ( item != null ) {
			SubMenu subMenu = item.getSubMenu();
			if ( subMenu != null ) {
				int id = ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = subMenu.findItem( id );
				if ( item != null )
					item.setChecked( true );
			}    // if ( subMenu != null )
		}    // if ( item != null )

		item = menu.findItem( R.id.repeat_mode );
		if ( item != null ) {
			SubMenu subMenu = item.getSubMenu();
			if ( subMenu != null ) {
				int id = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch ( repeatMode ) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					break;
				}    // switch ( repeatMode )

				item = subMenu.findItem( id );
				if ( item != null )
					item.setChecked( true );
			}    // if ( subMenu != null )
		}    // if ( item != null )

		return super.onPrepareOptionsMenu( menu );
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
		switch ( requestCode ) {
		case 1:
			// Uses the stored track index; the pending values are cleared afterwards whatever the
			// result.
			if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				saveRingtone( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
			break;
		case 2:
			if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				saveRingtone( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
			break;
		case 3:
			if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				saveRingtone( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
			break;
		default:
			super.onRequestPermissionsResult( requestCode, permissions, grantResults );
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * An expanded playlist is expanded again. A saved one is reloaded if older than one day.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if ( playlistExpandable ) {
			AdManager.refreshAds();
			PlaylistStatus status = Audio547317_PlaylistManager.readStatus( this );
			if ( status == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
				return;
			}
			if ( status == PlaylistStatus.SAVED )
				loadPlaylistIfStale( DateUtils.DAY_IN_MILLIS );
		}
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState ) {
		super.onRestoreInstanceState( savedInstanceState );
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained across a configuration change; onPause clears
		// it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );
		if ( pendingItem != null )
			outState.putParcelable( GETTING_TRACK_INFO, pendingItem );
		outState.putString( LAST_BAD_HTML, lastBadHtml );
		outState.putBoolean( SHOWING_TRACK_INFO, trackInfoShowing );
		// The scroll offset is read from the live view only while the dialog is open; otherwise
		// the last stored value is saved.
		if ( trackInfoShowing && trackInfoView != null ) {
			View scrollView = trackInfoView.findViewById( R.id.scrollview );
			if ( scrollView != null ) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt( TRACK_INFO_SCROLL_Y, trackInfoScrollY );
			}
		}
		outState.putString( TRACK_TITLE, trackInfoTitle );
		outState.putString( TRACK_ALBUM, trackInfoAlbum );
		outState.putString( TRACK_ARTIST, trackInfoArtist );
		outState.putString( TRACK_YEAR, trackInfoYear );
		outState.putString( TRACK_SHOUTCAST, trackInfoShoutcast );
		outState.putString( TRACK_DESCRIPTION, trackInfoDescription );
		outState.putBoolean( START_PROGRESS_WHEN_ACTION_READY, progressWhenReady );
		outState.putBoolean( NEED_REFRESH_ACTION, refreshNeeded );
		outState.putBoolean( PLAYLIST_IS_EXPANDABLE, playlistExpandable );
		outState.putString( STATUS_TEXT, statusText );
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType( this );

		// serviceBinding blocks a second bind while a connection is still pending; the START
		// action uses player type 0.
		if ( !serviceBound && !serviceBinding ) {
			serviceBinding = true;
			Intent intent = new Intent( "com.prilato.billieeilishsong.audio.action.START", null, this,
					AudioService.class );
			intent.putExtra( "com.prilato.billieeilishsong.extra.PLAYER_TYPE", 0 );
			bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
		}
		if ( !cacheBound )
			bindService( new Intent( this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );

		// Each receiver is registered once per start; onStop unregisters it and clears the field
		// so the next onStart registers again.
		if ( audioReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.prilato.billieeilishsong.broadcast.STATE_CHANGED" );
			filter.addAction( "com.prilato.billieeilishsong.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.prilato.billieeilishsong.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.prilato.billieeilishsong.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.prilato.billieeilishsong.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			audioReceiver = new AudioServiceReceiver();
			if ( audioReceiver != null )
				broadcastManager.registerReceiver( audioReceiver, filter );
		}    // if ( audioReceiver == null )

		if ( ringtoneReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.prilato.billieeilishsong.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.prilato.billieeilishsong.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			ringtoneReceiver = new SetRingtoneReceiver();
			if ( ringtoneReceiver != null )
				broadcastManager.registerReceiver( ringtoneReceiver, filter );
		}    // if ( ringtoneReceiver == null )

		if ( playlistReceiver == null ) {
			IntentFilter filter = new IntentFilter(
					"com.prilato.billieeilishsong.Audio547317.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "com.prilato.billieeilishsong.Audio547317.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.prilato.billieeilishsong.Audio547317.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.prilato.billieeilishsong.Audio547317.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.prilato.billieeilishsong.Audio547317.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistReceiver = new PlaylistManagerReceiver();
			if ( playlistReceiver != null )
				broadcastManager.registerReceiver( playlistReceiver, filter );
		}    // if ( playlistReceiver == null )

		// Usually runs before the service connects, so the bar shows the idle state until
		// onServiceConnected refreshes it.
		refreshPlaybackState();
	}    // onStart

	/**
	 * An expanded playlist not yet saved is written out. The unbind happens when bound or binding,
	 * and both flags are reset with it. The cached views are dropped, so they are looked up again
	 * after a restart.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if ( playlistExpandable && !Audio547317_PlaylistManager.isSaved( this ) ) {
			savePlaylist();
		}

		// The sync task reads audioCache, so it is cancelled before the cache is unbound.
		if ( cacheSyncTask != null ) {
			cacheSyncTask.cancel( true );
			cacheSyncTask = null;
		}
		if ( cacheBound ) {
			unbindService( cacheConnection );
			cacheBound = false;
		}

		// Unbinds also while only binding, since bindService has already registered the
		// connection.
		if ( serviceBound || serviceBinding ) {
			unbindService( audioConnection );
			serviceBound = false;
			serviceBinding = false;
		}
		if ( audioReceiver != null ) {
			broadcastManager.unregisterReceiver( audioReceiver );
			audioReceiver = null;
		}
		if ( ringtoneReceiver != null ) {
			broadcastManager.unregisterReceiver( ringtoneReceiver );
			ringtoneReceiver = null;
		}
		if ( playlistReceiver != null ) {
			broadcastManager.unregisterReceiver( playlistReceiver );
			playlistReceiver = null;
		}
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}    // onStop

	@Override
	protected void onToolbarSwatchReady( int newSwatchColor, int newAccentColor ) {
		// -1 means no swatch colour; the control bar keeps its background but the accent is still
		// applied.
		if ( newSwatchColor != -1 ) {
			swatchColor = newSwatchColor;
			LinearLayout bottomToolbar = (LinearLayout) findViewById( R.id.music_controls );
			if ( bottomToolbar != null )
				bottomToolbar.setBackgroundColor( swatchColor );
		}
		applyToolbarColors( newAccentColor );
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView( R.layout.audio_main );
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			if ( !"com.prilato.billieeilishsong.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
				"com.prilato.billieeilishsong.SetRingtoneService.ERROR".equals( action );
			}
		}    // onReceive
	}    // public class SetRingtoneReceiver extends BroadcastReceiver

	/**
	 * Reacts to playlist manager broadcasts. LOADED and EXPANDED both adopt the manager's list
	 * while keeping this screen's modes, merge state from the service, redraw and update
	 * indicators; LOADED also saves and refreshes the bar. NOT_LOADED falls back to expanding.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			boolean wasPlaying = true;
			if ( "com.prilato.billieeilishsong.Audio547317.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
				// Playback is treated as ongoing unless there is no service or the service holds a
				// different list; a service without a list also counts, and is then handed the new
				// one.
				if ( audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs( playlist ) )
					wasPlaying = false;

				// Keep the modes chosen in this activity.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loaded = Audio547317_PlaylistManager.getCurrentPlaylist();
				if ( loaded != null ) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylistState( playlist );
					refreshPlaylistView();
					updateModeIndicators();
					savePlaylist();
					if ( wasPlaying ) {
						audioService.setPlaylist( playlist );
						audioService.retryCount = 0;
					}
					refreshPlaybackState();
					if ( audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.State.Paused ) {
						startBlinking();
					}
				}    // loaded != null
				// Handled even when the manager has no list, so the other checks are skipped.
				return;
			}
			if ( "com.prilato.billieeilishsong.Audio547317.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
				expandPlaylist();
				return;
			}
			if ( "com.prilato.billieeilishsong.Audio547317.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
				if ( audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs( playlist ) )
					wasPlaying = false;

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist expanded = Audio547317_PlaylistManager.getCurrentPlaylist();
				if ( expanded != null ) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylistState( playlist );
					refreshPlaylistView();
					updateModeIndicators();
					if ( wasPlaying ) {
						audioService.setPlaylist( playlist );
						audioService.retryCount = 0;
					}
				}    // expanded != null
				hideRefreshAction();
				return;
			}
			// Only the ERROR action reaches this block, and only an ERROR_EXPANDING status hides
			// the refresh progress.
			if ( !"com.prilato.billieeilishsong.Audio547317.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action )
					&& "com.prilato.billieeilishsong.Audio547317.PlaylistManager.broadcast.ERROR".equals( action ) ) {
				String status = intent.getStringExtra( "com.prilato.billieeilishsong.PlaylistManager.extra.STATUS" );
				if ( status != null ) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf( status );
					switch ( playlistStatus ) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					default:
						break;
					}    // switch ( playlistStatus )
				}    // if ( status != null )
			}
		}    // onReceive
	}    // public class PlaylistManagerReceiver extends BroadcastReceiver

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive( Context context, Intent intent ) {
		}    // onReceive
	}    // public class AudioCacheServiceReceiver extends BroadcastReceiver

	/**
	 * Updates the bar from AudioService broadcasts; every action is ignored while the service
	 * plays some other list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			if ( !isPlayingCurrentPlaylist() )
				return;

			if ( "com.prilato.billieeilishsong.broadcast.STATE_CHANGED".equals( action ) ) {
				String stateName = intent.getStringExtra( "com.prilato.billieeilishsong.extra.STATE" );

				// The extra must name an AudioService.State constant; valueOf throws otherwise.
				switch ( AudioService.State.valueOf( stateName ) ) {
				case Preparing:
					if ( audioService != null )
						setTitleText( audioService.getNowPlayingText() );
					updatePlayPauseButtons( true );
					stopBlinking();
					if ( seekBar != null )
						seekBar.setProgress( 0 );
					setCurrentTimeText( "0:00" );
					break;
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons( false );
					stopBlinking();
					// On stop the title is blanked unless it already shows no_track.
					if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
						setTitleText( "" );
					break;
				case Playing:
					refreshPlaybackState();
					updatePlayPauseButtons( true );
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons( false );
					startBlinking();
					break;
				default:
					break;
				}    // switch ( state )

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
				return;
			}
			// Position broadcasts move the bar and time label only while the seek bar is cached.
			if ( "com.prilato.billieeilishsong.broadcast.POSITION_CHANGED".equals( action ) ) {
				if ( seekBar != null ) {
					int seekPosition = intent.getIntExtra( "com.prilato.billieeilishsong.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( seekPosition );
					setCurrentTimeText( TimeFormatter.format( seekPosition ) );
				}
				return;
			}
			if ( "com.prilato.billieeilishsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
				String nowPlayingText = intent.getStringExtra( "com.prilato.billieeilishsong.extra.NOW_PLAYING_TEXT" );
				// An empty text means no track; a text arriving while stopped is blanked when the
				// title is not already no_track.
				if ( nowPlayingText != null && nowPlayingText.length() != 0 ) {
					if ( audioService != null
							&& audioService.getState() == AudioService.State.Stopped
							&& statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
						nowPlayingText = "";
				} else {
					nowPlayingText = getString( R.string.no_track );
				}
				setTitleText( nowPlayingText );
				return;
			}
			// Only the ERROR action sets the title, to its message when present.
			if ( !"com.prilato.billieeilishsong.broadcast.TRACK_CHANGED".equals( action )
					&& "com.prilato.billieeilishsong.broadcast.ERROR".equals( action ) ) {
				String errorMessage = intent.getStringExtra( "com.prilato.billieeilishsong.extra.ERROR_MESSAGE" );
				if ( errorMessage != null )
					setTitleText( errorMessage );
			}
		}    // onReceive(Context, Intent)
	}    // public class AudioServiceReceiver extends BroadcastReceiver

	// Brings the cache state of every playlist item in line with the player and the files on storage.
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Must be set before execute, since doInBackground and onPostExecute read it.
		 */
		Audio547317 activity;

		/**
		 * Runs off the main thread. With a service it reconciles cache files and also sets the
		 * playing item's state; without one it only reconciles files. A cached item whose file is
		 * gone is unpinned, and a DOWNLOADED one is pinned if its file exists, otherwise reset to
		 * NONE. The returned flag says whether the list needs redrawing.
		 */
		@Override
		protected final Object doInBackground( Object[] params ) {
			Playlist list = activity.playlist;
			boolean changed = false;
			if ( list != null && activity.audioCache != null ) {
				boolean storageReady = DeviceState.isStorageReady();
				boolean canDownload = DeviceState.canDownload();
				if ( activity.audioService != null ) {
					boolean playingThis = activity.playlist.isSameAs( activity.audioService.getPlaylist() );
					AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.none();
					int count = activity.playlist.size();
					changed = false;
					for ( int i = 0; i < count && !isCancelled(); i++ ) {
						AudioItem track = activity.playlist.getItem( i );
						if ( track != null ) {
							String uri = track.uri;
							boolean isCurrent = track.matches( currentItem );
							if ( activity.audioCache.contains( uri ) ) {
								CacheItem cacheItem = activity.audioCache.getItem( uri );
								if ( cacheItem.cached ) {
									if ( !( storageReady && activity.isCachedFileValid( cacheItem.filePath ) ) ) {
										activity.audioCache.setItemPinned( uri, false );
										changed = true;
									}
								} else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
									if ( storageReady && activity.isCachedFileValid( cacheItem.filePath ) ) {
										activity.audioCache.setItemPinned( uri, true );
									} else {
										activity.audioCache.setItemState( uri, CacheItem.CacheState.NONE );
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items download now when the device allows it; PLAYING or
								// STREAMING items other than the current track of this list become
								// STOPPED.
								if ( canDownload && state == CacheItem.CacheState.QUEUED ) {
									if ( track.isDownloadable() && !track.type.isLiveStream() ) {
										activity.audioCache.download( track.uri );
									}
								} else if ( ( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING )
										&& ( !playingThis || !isCurrent ) ) {
									activity.audioCache.setItemState( uri, CacheItem.CacheState.STOPPED );
									changed = true;
								}
							}
							// The current track becomes STREAMING or PLAYING while playing, PAUSED
							// when paused, and is left unchanged in any other state.
							if ( playingThis && isCurrent ) {
								CacheItem.CacheState newState;
								if ( activity.audioService.isPlaying() ) {
									if ( activity.audioService.isStreaming() ) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if ( !activity.audioService.isPaused() ) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCache.setItemState( uri, newState );
								changed = true;
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					changed = false;
					for ( int i = 0; i < count && !isCancelled(); i++ ) {
						AudioItem track = activity.playlist.getItem( i );
						if ( track != null ) {
							String uri = track.uri;
							if ( activity.audioCache.contains( uri ) ) {
								CacheItem cacheItem = activity.audioCache.getItem( uri );
								if ( cacheItem.cached ) {
									if ( storageReady && activity.isCachedFileValid( cacheItem.filePath ) ) {
										continue;
									}
									activity.audioCache.setItemPinned( uri, false );
								} else {
									if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED ) {
										continue;
									}
									if ( storageReady && activity.isCachedFileValid( cacheItem.filePath ) ) {
										activity.audioCache.setItemPinned( uri, true );
									} else {
										activity.audioCache.setItemState( uri, CacheItem.CacheState.NONE );
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}    // doInBackground

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the main thread; the list is redrawn only when some item changed and the task
		 * was not cancelled.
		 */
		@Override
		protected final void onPostExecute( Object result ) {
			Boolean changed = (Boolean) result;
			if ( !isCancelled() && changed && activity.recyclerView != null ) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
		}
	}    // final class CacheSyncTask extends AsyncTask
}
