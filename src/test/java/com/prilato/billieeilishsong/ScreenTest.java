/*
 * Exercises the song screen under Robolectric, opened through the app's launch intent, against a
 * local StreamServer on loopback. setUp starts that server on the port of the app's live playlist
 * URL so the app's fetches reach it. Each test opens screens through launch, which records their
 * controllers in opened so tearDown can finish them before the server stops. Tests wait on view or
 * service state with host.runUntil and a 10000 limit. Share checks read the next started
 * ACTION_SEND intent, so every share is triggered just before sharedText reads it.
 */
package com.prilato.billieeilishsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The song screen as its launcher icon opens it, with the stream server stand-in up: the list and
 * the controls, Share from a track's menu and from the options menu, and "Go to
 * current track".
 */
@RunWith( RobolectricTestRunner.class )
public class ScreenTest {

	/**
	 * Row titles in list order; row index 2 is the live track used by the share and playback
	 * tests.
	 */
	static final List<String> TRACKS = Arrays.asList( "First Tone", "Second Tone", "Live Radio" );

	private AppHost host;

	private StreamServer server;

	/**
	 * Every launched controller, so tearDown can close screens that a test leaves open.
	 */
	private final List<ActivityController<Audio547317>> opened = new ArrayList<ActivityController<Audio547317>>();

	/**
	 * The stream that the live track's .pls lists.
	 */
	private String stream;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		String live = host.app.getString( R.string.live_stream_url );
		stream = live.replace( "live.pls", "stream" );
		// Taking the port from the app's own URL puts the server where the app will request the
		// playlist.
		server = new StreamServer( Uri.parse( live ).getPort() );
		server.start();
	}

	@After
	public void tearDown() {
		close( opened );
		server.stop();
	}

	@Test
	public void screenShowsTheTracksAndShowsThemAgainWhenOpenedAgain() throws Exception {
		Audio547317 screen = launch( host, opened );
		assertEquals( "Songs", screen.getSupportActionBar().getTitle() );
		assertEquals( "No track", ( (TextView) screen.findViewById( R.id.track_title ) ).getText().toString() );
		assertTrue( host.runUntil( () -> titles( screen ).equals( TRACKS ), 10000 ) );

		// Closing first makes the second check run against a fresh activity that has to load the
		// list again.
		close( opened );
		Audio547317 again = launch( host, opened );
		assertTrue( host.runUntil( () -> titles( again ).equals( TRACKS ), 10000 ) );
	}

	@Test
	public void trackMenuSharesTheTitleAndARemoteTracksUri() throws Exception {
		Audio547317 screen = launch( host, opened );
		assertTrue( host.runUntil( () -> titles( screen ).equals( TRACKS ), 10000 ) );
		assertEquals( "Listening to First Tone", shareFromTrackMenu( screen, 0 ) );
		// Only the live row's text carries a URI; the first row's text is its title alone.
		assertEquals( "Listening to Live Radio " + stream, shareFromTrackMenu( screen, 2 ) );
	}

	/**
	 * Before the list arrives nothing plays and no row is current; the live row then plays and
	 * ends by itself, leaving it the current row.
	 */
	@Test
	public void optionsShareTellsWhatPlaysWhatPlayedOrTheApp() throws Exception {
		Audio547317 screen = launch( host, opened );
		// Before the list loads nothing has played, so the text names the app.
		assertEquals( "Listening to Billie Eilish Songs", shareFromOptions( screen ) );

		assertTrue( host.runUntil( () -> titles( screen ).equals( TRACKS ), 10000 ) );
		// The list helper lays the rows out first; without that, index 2 would have no child view
		// to click.
		list( screen ).getChildAt( 2 ).performClick();
		AudioService service = host.service( AudioService.class );
		assertTrue( host.runUntil( () -> service.isPlaying() && stream.equals( service.getCurrentItem().uri ), 10000 ) );
		assertEquals( "Listening to Live Radio " + stream, shareFromOptions( screen ) );

		// The stream ends on its own here, and sharing still reports the last track that played.
		assertTrue( host.runUntil( service::isStopped, 10000 ) );
		assertEquals( "Listening to Live Radio " + stream, shareFromOptions( screen ) );
	}

	@Test
	public void goToCurrentTrackShowsItsToast() throws Exception {
		Audio547317 screen = launch( host, opened );
		shadowOf( screen ).clickMenuItem( R.id.goto_current_track );
		assertEquals( "No current track", ShadowToast.getTextOfLatestToast() );
	}

	/**
	 * Opens the screen as the launcher does and adds it to the opened ones.
	 */
	static Audio547317 launch( AppHost host, List<ActivityController<Audio547317>> opened ) {
		Intent intent = host.app.getPackageManager().getLaunchIntentForPackage( host.app.getPackageName() );
		opened.add( Robolectric.buildActivity( Audio547317.class, intent ).setup() );
		// The controller just added is the last one, and setup has already taken the activity
		// through its start-up calls.
		return opened.get( opened.size() - 1 ).get();
	}

	/**
	 * Finishes the opened screens, so that their receivers go.
	 */
	static void close( List<ActivityController<Audio547317>> opened ) {
		for ( ActivityController<Audio547317> screen : opened ) {
			screen.get().finish();
			// Driving pause, stop and destroy runs the teardown callbacks that finish alone would
			// leave pending in Robolectric.
			screen.pause().stop().destroy();
		}
		opened.clear();
	}

	/**
	 * The track list, laid out on a 480 x 800 screen.
	 */
	static RecyclerView list( Activity activity ) {
		RecyclerView list = (RecyclerView) activity.findViewById( R.id.recycler );
		// Without a measure and layout pass the RecyclerView has no child views, so titles would
		// come back empty.
		list.measure( View.MeasureSpec.makeMeasureSpec( 480, View.MeasureSpec.EXACTLY ),
				View.MeasureSpec.makeMeasureSpec( 800, View.MeasureSpec.EXACTLY ) );
		list.layout( 0, 0, 480, 800 );
		return list;
	}

	/**
	 * The titles the rows show.
	 */
	static List<String> titles( Activity activity ) {
		RecyclerView list = list( activity );
		List<String> titles = new ArrayList<String>();
		// Counts only the rows laid out within the 800-pixel height.
		for ( int i = 0; i < list.getChildCount(); i++ )
			titles.add( ( (TextView) list.getChildAt( i ).findViewById( R.id.track_row_title ) ).getText().toString() );
		return titles;
	}

	private static String shareFromTrackMenu( Activity activity, int row ) {
		// The item id carries the row index.
		RoboMenuItem share = new RoboMenuItem( row );
		share.setGroupId( 4 );
		activity.onContextItemSelected( share );
		return sharedText( activity );
	}

	private static String shareFromOptions( Activity activity ) {
		shadowOf( activity ).clickMenuItem( R.id.share );
		return sharedText( activity );
	}

	private static String sharedText( Activity activity ) {
		// Takes the next queued start, so each share is read once; if nothing was started, intent
		// is null and the next line throws.
		Intent intent = shadowOf( activity ).getNextStartedActivity();
		assertEquals( Intent.ACTION_SEND, intent.getAction() );
		assertEquals( "text/plain", intent.getType() );
		return intent.getStringExtra( Intent.EXTRA_TEXT );
	}
}
