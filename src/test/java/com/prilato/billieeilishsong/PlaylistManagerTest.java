/*
 * Exercises the playlist manager services through intents and observes them only through their
 * local broadcasts. listen() records each broadcast in heard as "NAME STATUS", and send() starts
 * an intent and then await() runs the looper until one more entry appears. Action, extra and class
 * names come from a two-element manager array, so the same helpers serve all four managers.
 * tearDown closes the screens in opened, unregisters every listener, and stops the server if a
 * test started one.
 */
package com.prilato.billieeilishsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The playlist managers: the screen's playlist loaded, expanded from the stream server
 * stand-in's .pls and saved; the rules they rest on; and the other three managers' own intents.
 */
@RunWith( RobolectricTestRunner.class )
public class PlaylistManagerTest {

	/**
	 * A manager: its name and the start of its action and extra names.
	 */
	private static final String[] APP = { "Audio547317", "com.prilato" };

	/**
	 * The screen's playlist file in app storage; write() creates it and PlaylistStore reads it
	 * back.
	 */
	private static final String FILE = "Audio547317_playlist.json";

	private static final long HOUR = 3600000L;

	private AppHost host;

	/**
	 * The live stream URL resource; its port is where both StreamServer and the silent socket
	 * listen.
	 */
	private String live;

	private StreamServer server;

	/**
	 * The broadcasts heard, as "NAME STATUS", with " refreshing" if the screen's refresh progress
	 * showed as one came.
	 */
	private final List<String> heard = new ArrayList<String>();

	private final List<BroadcastReceiver> listeners = new ArrayList<BroadcastReceiver>();

	private final List<ActivityController<Audio547317>> opened = new ArrayList<ActivityController<Audio547317>>();

	/**
	 * Set only by tests that launch a screen; while it is null the listener never adds "
	 * refreshing".
	 */
	private Activity screen;

	@Before
	public void setUp() {
		host = new AppHost();
		live = host.app.getString( R.string.live_stream_url );
	}

	@After
	public void tearDown() {
		ScreenTest.close( opened );
		for ( BroadcastReceiver listener : listeners )
			LocalBroadcastManager.getInstance( host.app ).unregisterReceiver( listener );
		if ( server != null )
			server.stop();
	}

	@Test
	public void firstLaunchExpandsTheLiveStreamAndSavesThePlaylist() throws Exception {
		// The server must be up before the launch, because the first launch expands the live
		// stream from it.
		serverUp();
		listen( APP );
		screen = ScreenTest.launch( host, opened );
		awaitSaved();
		// With no saved file, the load reports NOT_FOUND, the expansion arrives while the refresh
		// progress shows, and the save follows.
		assertEquals( Arrays.asList( "PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED refreshing", "PLAYLIST_SAVED" ),
				heard );
		assertFalse( refreshing( screen ) );
		// The expanded third URI is the stream the server's .pls names, which for this server is
		// the live URL with live.pls replaced by stream.
		String stream = live.replace( "live.pls", "stream" );
		assertEquals( Arrays.asList( "track1.wav", "track2.wav", stream ), uris() );

		// Reading the file back proves that the expanded URI was saved, not only shown.
		Playlist.PlaylistStore saved = new Playlist.PlaylistStore();
		saved.load( screen, FILE );
		assertEquals( stream, saved.readPlaylist( screen ).getUri( 2 ) );
	}

	@Test
	public void savedPlaylistLoadsWithinADayAndIsExpandedAgainWhenOlderOrDatedAhead() throws Exception {
		listen( APP );
		// A file one hour old loads as it is, shows only its single Saved Tone, and is still saved
		// again afterwards.
		write( FILE, saved( System.currentTimeMillis() - HOUR ) );
		Audio547317 next = ScreenTest.launch( host, opened );
		awaitSaved();
		assertEquals( Arrays.asList( "PLAYLIST_LOADED", "PLAYLIST_SAVED" ), heard );
		assertEquals( Arrays.asList( "Saved Tone" ), ScreenTest.titles( next ) );

		// Files 25 hours old and one hour in the future both count as STALE. No server runs here,
		// yet the expansion must still give the three resource titles.
		for ( long age : new long[] { 25 * HOUR, -HOUR } ) {
			ScreenTest.close( opened );
			write( FILE, saved( System.currentTimeMillis() - age ) );
			// heard is cleared after the close, so only this launch's broadcasts are compared.
			heard.clear();
			next = ScreenTest.launch( host, opened );
			awaitSaved();
			assertEquals( Arrays.asList( "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED" ), heard );
			assertEquals( ScreenTest.TRACKS, ScreenTest.titles( next ) );
		}
	}

	/**
	 * The first track plays by itself; it is stopped so that only the tap plays a track after the
	 * refresh.
	 */
	@Test
	public void refreshExpandsAgainAndWithTheStreamDownLeavesTheListUsable() throws Exception {
		serverUp();
		listen( APP );
		screen = ScreenTest.launch( host, opened );
		awaitSaved();
		// With the server stopped the .pls cannot be fetched, so the refreshed list keeps the
		// unexpanded live URL as its third URI.
		server.stop();
		shadowOf( screen ).clickMenuItem( R.id.stop );
		heard.clear();

		shadowOf( screen ).clickMenuItem( R.id.refresh );
		awaitSaved();
		assertEquals( Arrays.asList( "PLAYLIST_EXPANDED refreshing", "PLAYLIST_SAVED" ), heard );
		assertFalse( refreshing( screen ) );
		assertEquals( Arrays.asList( "track1.wav", "track2.wav", live ), uris() );
		// Child 1 of the list is the Second Tone row.
		ScreenTest.list( screen ).getChildAt( 1 ).performClick();
		AudioService service = host.service( AudioService.class );
		assertTrue( host.runUntil( () -> service.isPlaying() && "Second Tone".equals( service.getNowPlayingText() ),
				10000 ) );
	}

	@Test
	public void theOtherManagersAnswerTheirOwnIntents() throws Exception {
		// Each of the other managers is given an empty playlist through its own static setter
		// before its intents are sent.
		Audio547332_PlaylistManager.setSharedPlaylist( empty() );
		Audioplayer_1586005421_4f1545331b_PlaylistManager.setCurrentPlaylist( empty() );
		Audioplayer_1586005507_0a2752994b_PlaylistManager.setLoadedPlaylist( empty() );
		String[][] managers = { { "Audio547332", "com.example" },
				{ "Audioplayer_1586005421_4f1545331b", "com.acmeapps" },
				{ "Audioplayer_1586005507_0a2752994b", "com.example" } };
		for ( String[] manager : managers ) {
			heard.clear();
			listen( manager );
			// Each send waits for one broadcast. Loading a missing file gives NOT_FOUND, expand
			// gives EXPANDED, save gives SAVED, and a reload gives LOADED. A cancel during
			// expansion gives CANCELLED_EXPANDING, and truncated JSON gives ERROR_LOADING.
			String file = manager[ 0 ] + ".json";
			send( manager, "LOAD", file );
			send( manager, "EXPAND", null );
			send( manager, "SAVE", file );
			send( manager, "LOAD", file );
			cancelWhileExpanding( manager );
			write( file, "{\"timestamp\":" );
			send( manager, "LOAD", file );
			assertEquals( manager[ 0 ], Arrays.asList( "PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED",
					"PLAYLIST_SAVED", "PLAYLIST_LOADED", "ERROR CANCELLED_EXPANDING", "PLAYLIST_NOT_LOADED ERROR_LOADING" ),
					heard );
		}
	}

	/**
	 * The load intent that the download-and-play menu hands to the player has no age limit; a
	 * corrupt file loads nothing and leaves no load running for a later screen to wait on.
	 */
	@Test
	public void rulesForAgeErrorsAndCancel() throws Exception {
		listen( APP );
		Audio547317_PlaylistManager.setCurrentPlaylist( empty() );
		long now = System.currentTimeMillis();
		// The file is 30 days old, then an hour ahead, then truncated. With no age limit the first
		// two load, and the third fails with ERROR_LOADING.
		for ( String content : new String[] { saved( now - 30 * 24 * HOUR ), saved( now + HOUR ), "{\"timestamp\":" } ) {
			write( FILE, content );
			host.app.startService( Audio547317_PlaylistManager.createLoadIntent( host.app, FILE ) );
			await();
		}
		host.run( 200 );
		// After the failed load the manager reports that it is not initialized.
		assertFalse( Audio547317_PlaylistManager.isInitialized( host.app ) );
		// A save with no file name answers ERROR_SAVING.
		send( APP, "SAVE", null );
		cancelWhileExpanding( APP );
		assertEquals( Arrays.asList( "PLAYLIST_LOADED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED ERROR_LOADING",
				"ERROR ERROR_SAVING", "ERROR CANCELLED_EXPANDING" ), heard );
	}

	/**
	 * Starts an expansion whose .pls server takes the call and never answers, and cancels it while
	 * the manager waits for the answer.
	 */
	private void cancelWhileExpanding( String[] manager ) throws Exception {
		// The socket binds the live URL's port on loopback with a backlog of 1, so no StreamServer
		// may run meanwhile. It accepts the call and never writes, which leaves the manager
		// waiting for a reply. With a 10 s timeout, accept throws if no call arrives.
		ServerSocket silent = new ServerSocket( Uri.parse( live ).getPort(), 1, InetAddress.getLoopbackAddress() );
		try {
			silent.setSoTimeout( 10000 );
			host.app.startService( intent( manager, "EXPAND", null ) );
			// run(0) lets the service take the intent and start connecting; accept then blocks
			// this thread until the connection arrives.
			host.run( 0 );
			Socket call = silent.accept();
			// Lets the manager send its request and wait: the JDK's connection, disconnected while
			// still sending, can throw a NullPointerException.
			host.run( 500 );
			host.app.startService( intent( manager, "CANCEL", null ) );
			// The one awaited broadcast is the cancel error; the accepted socket is closed only
			// after it.
			await();
			call.close();
		} finally {
			silent.close();
		}
	}

	private void send( String[] manager, String action, String file ) throws Exception {
		host.app.startService( intent( manager, action, file ) );
		await();
	}

	/**
	 * For APP, the action becomes
	 * com.prilato.billieeilishsong.Audio547317.PlaylistManager.action.LOAD, and the extras start
	 * com.prilato.billieeilishsong.PlaylistManager.extra. The manager name appears in the action
	 * but not in the extras. EXPAND always carries Audio547317's four resource arrays, whichever
	 * manager it targets.
	 */
	private Intent intent( String[] manager, String action, String file ) throws Exception {
		Intent intent = new Intent( names( manager ) + "action." + action, null, host.app,
				Class.forName( "com.prilato.billieeilishsong." + manager[ 0 ] + "_PlaylistManager" ) );
		String extra = manager[ 1 ] + ".billieeilishsong.PlaylistManager.extra.";
		if ( file != null )
			intent.putExtra( extra + "FILENAME", file );
		if ( action.equals( "EXPAND" ) ) {
			intent.putExtra( extra + "FILES_RES_ID", R.array.Audio547317_track_files );
			intent.putExtra( extra + "TITLES_RES_ID", R.array.Audio547317_track_titles );
			intent.putExtra( extra + "DESCRIPTIONS_RES_ID", R.array.Audio547317_track_descriptions );
			intent.putExtra( extra + "TRACK_TYPES_RES_ID", R.array.Audio547317_track_types );
		}
		return intent;
	}

	/**
	 * Records the manager's broadcasts. Registered before the screen's receiver, it hears each one
	 * first.
	 */
	private void listen( final String[] manager ) {
		final String prefix = names( manager ) + "broadcast.";
		IntentFilter filter = new IntentFilter();
		for ( String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED",
				"ERROR" } )
			filter.addAction( prefix + name );
		filter.addCategory( Intent.CATEGORY_DEFAULT );
		BroadcastReceiver listener = new BroadcastReceiver() {

			@Override
			public void onReceive( Context context, Intent intent ) {
				// The action minus the prefix, such as PLAYLIST_NOT_LOADED, followed by the status
				// extra when one is present.
				String name = intent.getAction().substring( prefix.length() );
				String status = intent.getStringExtra( manager[ 1 ] + ".billieeilishsong.PlaylistManager.extra.STATUS" );
				if ( status != null )
					name += " " + status;
				// The refresh progress is read when the broadcast arrives; this is why the
				// listener must hear it before the screen's receiver changes that state.
				if ( screen != null && refreshing( screen ) )
					name += " refreshing";
				heard.add( name );
			}
		};
		listeners.add( listener );
		LocalBroadcastManager.getInstance( host.app ).registerReceiver( listener, filter );
	}

	private static String names( String[] manager ) {
		return manager[ 1 ] + ".billieeilishsong." + manager[ 0 ] + ".PlaylistManager.";
	}

	private void await() throws Exception {
		// count is fixed before running, so the wait ends once one or more new broadcasts have
		// arrived.
		final int count = heard.size() + 1;
		assertTrue( heard.toString(), host.runUntil( () -> heard.size() >= count, 15000 ) );
	}

	private void awaitSaved() throws Exception {
		// Matches only an exact PLAYLIST_SAVED entry; one carrying a status or " refreshing" would
		// not count.
		assertTrue( host.runUntil( () -> heard.contains( "PLAYLIST_SAVED" ), 15000 ) );
	}

	private void serverUp() throws Exception {
		server = new StreamServer( Uri.parse( live ).getPort() );
		server.start();
	}

	/**
	 * The screen's playlist saved with one track at the given time.
	 */
	private static String saved( long timestamp ) {
		// The id and name are the same as those built by empty().
		return "{\"timestamp\":" + timestamp + ",\"id\":\"Audio547317/playlist_2\",\"name\":\"Audio547317/playlist_2\","
				+ "\"items\":[{\"uri\":\"track1.wav\",\"title\":\"Saved Tone\",\"type\":\"ASSET\"}]}";
	}

	private void write( String file, String content ) throws Exception {
		// Mode 0 is MODE_PRIVATE, which replaces any earlier content of the file.
		OutputStream out = host.app.openFileOutput( file, 0 );
		out.write( content.getBytes( "UTF-8" ) );
		out.close();
	}

	private List<String> uris() {
		TrackListAdapter adapter = (TrackListAdapter) ScreenTest.list( screen ).getAdapter();
		List<String> uris = new ArrayList<String>();
		for ( int i = 0; i < adapter.getItemCount(); i++ )
			uris.add( ( (AudioItem) adapter.getItem( i ) ).uri );
		return uris;
	}

	private static Playlist empty() {
		return new Playlist.PlaylistBuilder( "Audio547317/playlist_2", "Audio547317/playlist_2" ).build();
	}

	private static boolean refreshing( Activity activity ) {
		// The refresh item's action view is expanded while the progress shows; a missing item
		// counts as not refreshing.
		MenuItem item = ( (Toolbar) activity.findViewById( R.id.toolbar ) ).getMenu().findItem( R.id.refresh );
		return item != null && item.isActionViewExpanded();
	}
}
