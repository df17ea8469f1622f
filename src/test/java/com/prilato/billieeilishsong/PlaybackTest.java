/*
 * Drives the Audio547317 screen together with the AudioService it plays through. Each test opens a
 * fresh screen, waits for a third row, taps rows and buttons, and polls runUntil until the service
 * state and the views agree. The fields host, service, controller and screen are shared by every
 * helper. open() replaces controller and screen, so a relaunch must destroy the old controller
 * first. Rows 0 to 2 hold First Tone, Second Tone and Live Radio.
 */
package com.prilato.billieeilishsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.Random;

/**
 * Playback on the song screen. The screen starts its first track on opening; every
 * track lasts 2 s on the device, so a wait shorter than that cannot see a track end by itself.
 */
@RunWith( RobolectricTestRunner.class )
public class PlaybackTest {

	private AppHost host;

	private AudioService service;

	private ActivityController<Audio547317> controller;

	private Audio547317 screen;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		// The service reference is taken once and kept across relaunches within a test.
		service = host.service( AudioService.class );
		open();
	}

	@Test
	public void tappedRowPlaysPausesBlinksResumesAndStops() throws Exception {
		tap( 1 );
		// A 1500 ms limit is shorter than a track, so a pass cannot come from a track ending and
		// the next one starting.
		assertTrue( host.runUntil( () -> playing( "Second Tone" ) && shown( R.id.pause ), 1500 ) );
		// The bar's max is the track length in ms; 2000 ms shows as 0:02.
		assertEquals( 2000, ( (SeekBar) screen.findViewById( R.id.seekbar ) ).getMax() );
		assertEquals( "0:02", text( R.id.time_total ) );
		assertFalse( shown( R.id.play ) );
		// Reaching 0:01 means at least 1000 ms have played; the position check after resuming
		// depends on this.
		assertTrue( host.runUntil( () -> "0:01".equals( text( R.id.time_current ) ), 5000 ) );

		click( R.id.pause );
		View time = screen.findViewById( R.id.time_current );
		// While paused the current time blinks: it must first turn INVISIBLE and then VISIBLE
		// again, each within 3 s.
		assertTrue( host.runUntil( () -> shown( R.id.play ) && time.getVisibility() == View.INVISIBLE, 3000 ) );
		assertTrue( host.runUntil( () -> time.getVisibility() == View.VISIBLE, 3000 ) );
		click( R.id.play );
		assertTrue( host.runUntil( () -> playing( "Second Tone" ) && shown( R.id.pause ), 1500 ) );
		// Resuming keeps the paused position, which was at least 1000 ms, instead of restarting
		// the track.
		assertTrue( service.getCurrentPosition() >= 1000 );

		// Stop from the options menu returns the time to 0:00 and brings back the play button.
		screen.onOptionsItemSelected( new RoboMenuItem( R.id.stop ) );
		assertTrue( host.runUntil( () -> shown( R.id.play ) && "0:00".equals( text( R.id.time_current ) ), 1500 ) );
		assertTrue( service.isStopped() );
	}

	@Test
	public void nextAndPreviousGoThroughTheServiceWhileItHoldsThisList() throws Exception {
		tap( 1 );
		assertTrue( host.runUntil( () -> playing( "Second Tone" ), 1500 ) );
		// From row 1, previous goes to row 0 and next returns to row 1; the marker must follow the
		// service each time.
		click( R.id.prev );
		assertTrue( host.runUntil( () -> playing( "First Tone" ) && marked( 0 ), 1500 ) );
		click( R.id.next );
		assertTrue( host.runUntil( () -> playing( "Second Tone" ) && marked( 1 ), 1500 ) );
	}

	/**
	 * Another screen's list takes the service while the first track plays: the buttons move this
	 * list's own row and leave the service alone.
	 */
	@Test
	public void nextAndPreviousMoveTheListsOwnRowWhileTheServiceHoldsAnother() throws Exception {
		// A one-track list that is handed to the service while this screen's first track keeps
		// playing.
		Playlist other = new Playlist.PlaylistBuilder( "other", "Other/list" ).addTracks( new String[]{ "a.wav" },
				new String[]{ "A" }, new String[]{ "" }, new String[]{ "asset" } ).build();
		// The screen starts row 0 by itself on opening.
		assertTrue( host.runUntil( () -> playing( "First Tone" ), 1500 ) );
		service.setPlaylist( other );
		// Next moves the marker from row 0 to row 1. Two previous steps then go 1 to 0 and 0 to 2,
		// wrapping to the last row.
		click( R.id.next );
		assertTrue( marked( 1 ) );
		click( R.id.prev );
		click( R.id.prev );
		assertTrue( marked( 2 ) );
		// Waiting 200 ms lets any service call posted by the clicks run before the service is
		// checked.
		host.run( 200 );
		assertSame( other, service.getPlaylist() );
		assertEquals( "First Tone", service.getCurrentItem().title );
	}

	@Test
	public void trackEndPlaysWhatTheRepeatModeSays() throws Exception {
		// With repeat off, Second Tone ends into Live Radio. Live Radio is the last row, so after
		// it ends the service stops.
		tap( 1 );
		assertTrue( host.runUntil( () -> playing( "Live Radio" ), 10000 ) );
		assertTrue( host.runUntil( () -> service.isStopped() && shown( R.id.play ), 10000 ) );

		// The first click on the repeat indicator selects repeating the current song.
		click( R.id.indicator_repeat );
		tap( 0 );
		assertTrue( host.runUntil( () -> playing( "First Tone" ), 1500 ) );
		// Waiting 2500 ms outlasts one 2000 ms track. First Tone still playing with a position
		// under 1000 ms shows that it restarted.
		long later = SystemClock.uptimeMillis() + 2500;
		assertTrue( host.runUntil( () -> SystemClock.uptimeMillis() >= later, 10000 ) );
		assertTrue( playing( "First Tone" ) );
		assertTrue( service.getCurrentPosition() < 1000 );

		// The second click selects repeating all songs, so the end of the last row wraps to First
		// Tone.
		click( R.id.indicator_repeat );
		tap( 2 );
		assertTrue( host.runUntil( () -> playing( "Live Radio" ), 1500 ) );
		assertTrue( host.runUntil( () -> playing( "First Tone" ), 10000 ) );
	}

	@Test
	public void draggingTheSeekBarSeeksThePlayer() throws Exception {
		tap( 1 );
		assertTrue( host.runUntil( () -> playing( "Second Tone" ), 1500 ) );
		click( R.id.pause );
		assertTrue( host.runUntil( service::isPaused, 1500 ) );
		SeekBar bar = (SeekBar) screen.findViewById( R.id.seekbar );
		// The listener is called directly with fromUser true, as a drag would call it. 1500 ms
		// shows as 0:01 because the partial second is dropped.
		shadowOf( bar ).getOnSeekBarChangeListener().onProgressChanged( bar, 1500, true );
		assertTrue( host.runUntil( () -> service.getCurrentPosition() == 1500, 1500 ) );
		assertEquals( "0:01", text( R.id.time_current ) );
	}

	/**
	 * The buttons cycle the modes, the menu sets them, and a new screen shows them again.
	 */
	@Test
	public void shuffleAndRepeatModesShowAndSurviveARelaunch() throws Exception {
		// Shuffle toggles with a toast on each click. Repeat cycles single, all, off; it is tinted
		// only for the first two.
		assertFalse( tinted( R.id.indicator_shuffle ) );
		click( R.id.indicator_shuffle );
		assertEquals( "Shuffle is on", ShadowToast.getTextOfLatestToast() );
		assertTrue( tinted( R.id.indicator_shuffle ) );
		click( R.id.indicator_shuffle );
		assertEquals( "Shuffle is off", ShadowToast.getTextOfLatestToast() );
		assertFalse( tinted( R.id.indicator_shuffle ) );
		String[] toasts = { "Repeating the current song", "Repeating all songs", "Repeat is off" };
		for ( int i = 0; i < toasts.length; i++ ) {
			click( R.id.indicator_repeat );
			assertEquals( toasts[ i ], ShadowToast.getTextOfLatestToast() );
			assertEquals( i < 2, tinted( R.id.indicator_repeat ) );
		}

		screen.onOptionsItemSelected( new RoboMenuItem( R.id.shuffle_mode_on ) );
		screen.onOptionsItemSelected( new RoboMenuItem( R.id.repeat_mode_single ) );
		// Pass 0 checks the current screen, and pass 1 checks a screen opened after the old one is
		// destroyed, so the modes must be kept outside the activity.
		for ( int pass = 0; pass < 2; pass++ ) {
			if ( pass == 1 ) {
				controller.pause().stop().destroy();
				open();
			}
			Menu menu = shadowOf( screen ).getOptionsMenu();
			screen.onPrepareOptionsMenu( menu );
			assertTrue( menu.findItem( R.id.shuffle_mode_on ).isChecked() );
			assertTrue( menu.findItem( R.id.repeat_mode_single ).isChecked() );
			assertTrue( tinted( R.id.indicator_shuffle ) && tinted( R.id.indicator_repeat ) );
		}
	}

	/**
	 * A list loaded from its file after a relaunch walks the shuffled order too; with this seed the
	 * order from the first row is First, Live, Second.
	 */
	@Test
	public void shuffleHoldsForTheListLoadedAfterARelaunch() throws Exception {
		screen.onOptionsItemSelected( new RoboMenuItem( R.id.shuffle_mode_on ) );
		controller.pause().stop().destroy();
		open();
		// The static Random is reseeded after the relaunch and before the tap, so any shuffle the
		// tap or next draws uses this seed.
		ReflectionHelpers.<Random>getStaticField( Playlist.class, "random" ).setSeed( 1 );
		tap( 0 );
		assertTrue( host.runUntil( () -> playing( "First Tone" ), 1500 ) );
		click( R.id.next );
		assertTrue( host.runUntil( () -> playing( "Live Radio" ), 1500 ) );
	}

	/**
	 * The live stream takes a second to connect; a pause meanwhile holds once it is ready.
	 */
	@Test
	public void pauseWhileTheTrackPreparesLeavesItPaused() throws Exception {
		// Every source reports 2000 ms of duration and a 1000 ms preparation delay, which keeps
		// the stream in Preparing long enough to pause it.
		ShadowMediaPlayer.setMediaInfoProvider( source -> new ShadowMediaPlayer.MediaInfo( 2000, 1000 ) );
		tap( 2 );
		// The pause button already shows while the track prepares.
		assertTrue( host.runUntil( () -> service.getState() == AudioService.State.Preparing && shown( R.id.pause ), 1500 ) );
		click( R.id.pause );
		assertTrue( host.runUntil( () -> service.isPaused() && shown( R.id.play ), 3000 ) );
		// A further 500 ms after preparation confirms that the player does not start once it is
		// ready.
		host.run( 500 );
		assertTrue( service.isPaused() );
	}

	/**
	 * After the expansion and after a load from the file, the notification opens this screen as
	 * coming from it, and the screen then starts nothing by itself.
	 */
	@Test
	public void notificationOpensTheScreenWithoutPlaying() throws Exception {
		Intent open = null;
		for ( int pass = 0; pass < 2; pass++ ) {
			if ( pass == 1 ) {
				controller.pause().stop().destroy();
				open();
			}
			tap( 1 );
			assertTrue( host.runUntil( () -> playing( "Second Tone" ), 1500 ) );
			// In both passes, the foreground notification's content intent must target this
			// screen; the intent from the last pass is kept.
			Notification notification = shadowOf( service ).getLastForegroundNotification();
			open = shadowOf( notification.contentIntent ).getSavedIntent();
			assertEquals( Audio547317.class.getName(), open.getComponent().getClassName() );
		}
		screen.onOptionsItemSelected( new RoboMenuItem( R.id.stop ) );
		assertTrue( host.runUntil( service::isStopped, 1500 ) );
		// After the stop, a screen built from that intent must leave the service stopped for 1000
		// ms.
		Robolectric.buildActivity( Audio547317.class, open ).setup();
		host.run( 1000 );
		assertTrue( service.isStopped() );
	}

	@Test
	public void aSourceThatFailsShowsTheError() throws Exception {
		// Registering an IOException for the live URL makes the player's data source fail. The
		// title then shows the error, and the service ends stopped.
		ShadowMediaPlayer.addException( DataSource.toDataSource( screen.getString( R.string.live_stream_url ) ),
				new IOException( "refused" ) );
		tap( 2 );
		assertTrue( host.runUntil( () -> "Unable to play Live Radio".equals( text( R.id.track_title ) ), 1500 ) );
		assertTrue( service.isStopped() && shown( R.id.play ) );
	}

	/**
	 * The list fills after setup, so the wait of up to 10 s for row 2 to get a view holder is what
	 * makes the taps below possible.
	 */
	private void open() throws Exception {
		controller = Robolectric.buildActivity( Audio547317.class ).setup();
		screen = controller.get();
		assertTrue( host.runUntil( () -> row( 2 ) != null, 10000 ) );
	}

	/**
	 * The row at the position, with the list laid out on a 480 x 800 screen; null before it is.
	 */
	private View row( int position ) {
		// Measuring and laying out on every call makes the list bind holders for the rows that
		// fit. findViewHolderForAdapterPosition gives null for a row with no bound holder.
		RecyclerView list = (RecyclerView) screen.findViewById( R.id.recycler );
		list.measure( View.MeasureSpec.makeMeasureSpec( 480, View.MeasureSpec.EXACTLY ),
				View.MeasureSpec.makeMeasureSpec( 800, View.MeasureSpec.EXACTLY ) );
		list.layout( 0, 0, 480, 800 );
		RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition( position );
		return holder != null ? holder.itemView : null;
	}

	private void tap( int position ) {
		// Throws NullPointerException if the row has no bound holder yet.
		row( position ).performClick();
	}

	/**
	 * The row is the one the list marks as current, and the only one.
	 */
	private boolean marked( int position ) {
		// Checks exactly rows 0 to 2; each must already be bound.
		for ( int i = 0; i < 3; i++ ) {
			boolean shows = row( i ).findViewById( R.id.track_row_playing ).getVisibility() == View.VISIBLE;
			if ( shows != ( i == position ) )
				return false;
		}
		return true;
	}

	/**
	 * The service plays the track, and the screen's title shows it.
	 */
	private boolean playing( String title ) {
		// Both the service's item and the title view must match, so a pass means the screen has
		// caught up with the service.
		return service.isPlaying() && title.equals( service.getCurrentItem().title )
				&& title.equals( text( R.id.track_title ) );
	}

	private void click( int id ) {
		screen.findViewById( id ).performClick();
	}

	private boolean shown( int id ) {
		return screen.findViewById( id ).getVisibility() == View.VISIBLE;
	}

	private String text( int id ) {
		return ( (TextView) screen.findViewById( id ) ).getText().toString();
	}

	/**
	 * Tinted in the active color, which the play button always has.
	 */
	private boolean tinted( int id ) {
		return ( (ImageView) screen.findViewById( id ) ).getColorFilter()
				.equals( ( (ImageView) screen.findViewById( R.id.play ) ).getColorFilter() );
	}
}
