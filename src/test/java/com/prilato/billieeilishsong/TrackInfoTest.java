package com.prilato.billieeilishsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;

/**
 * Track info: context group 6 opens the progress dialog (3), whose task fetches the
 * track's info and replaces it with the info dialog (2); a live stream's info comes from the
 * stream server stand-in's 7.html. Robolectric keeps an activity's dialogs in a table of its own:
 * removeDialog drops a dialog from it without dismissing it, and a recreated activity gets none
 * back; ShadowShowDialog prepares a dialog at every show, as Android does.
 */
@RunWith( RobolectricTestRunner.class )
public class TrackInfoTest {

	private static final int[] EMPTY_SECTIONS = { R.id.artist_heading, R.id.artist_line, R.id.artist_text,
			R.id.album_heading, R.id.album_line, R.id.album_text, R.id.year_heading, R.id.year_line, R.id.year_text };

	private static final int[] SERVER_SECTION = { R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text };

	private String live;

	private StreamServer server;

	private AppHost host;

	private ActivityController<Audio547317> screen;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		live = host.app.getString( R.string.live_stream_url );
		server = new StreamServer( Uri.parse( live ).getPort() );
		server.start();
		screen = Robolectric.buildActivity( Audio547317.class ).setup();
		RecyclerView list = (RecyclerView) screen.get().findViewById( R.id.recycler );
		assertTrue( host.runUntil( () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3, 10000 ) );
	}

	@After
	public void tearDown() {
		screen.pause().stop().destroy();
		server.stop();
	}

	@Test
	public void assetInfoShowsTitleAndDescriptionOnly() throws Exception {
		menu( 6, 0 );
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue( progress instanceof ProgressDialog && progress.isShowing() );
		Dialog info = awaitInfo();
		assertNull( shadowOf( screen.get() ).getDialogById( 3 ) );
		assertEquals( "First Tone", text( info, R.id.title_text ) );
		assertEquals( "A two-second tone at 440 Hz.", text( info, R.id.description_text ) );
		assertEquals( View.VISIBLE, info.findViewById( R.id.description_heading ).getVisibility() );
		assertGone( info, EMPTY_SECTIONS );
		assertGone( info, SERVER_SECTION );
	}

	@Test
	public void liveInfoShowsTheServerStatus() throws Exception {
		server.setSong( "Artist, Song, Live" );
		Dialog info;
		InputStream listener = new URL( live.replace( "live.pls", "stream" ) ).openStream();
		try {
			listener.read();
			menu( 6, 2 );
			info = awaitInfo();
		} finally {
			listener.close();
		}
		assertEquals( "Live Radio\n\nArtist, Song, Live", text( info, R.id.title_text ) );
		assertEquals( "Server is online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMax listeners: 32\n"
				+ "Bitrate: 128 kbps", text( info, R.id.shoutcast_text ) );
		assertEquals( View.VISIBLE, info.findViewById( R.id.shoutcast_heading ).getVisibility() );
		assertGone( info, EMPTY_SECTIONS );
	}

	@Test
	public void liveInfoWithTheServerDownShowsTitleAndDescriptionOnly() throws Exception {
		server.stop();
		menu( 6, 2 );
		Dialog info = awaitInfo();
		assertEquals( "Live Radio", text( info, R.id.title_text ) );
		assertEquals( "The live stream.", text( info, R.id.description_text ) );
		assertGone( info, SERVER_SECTION );
	}

	/** Info shown a second time shows the newly chosen track, not the one before. */
	@Test
	public void secondInfoShowsTheNewTrack() throws Exception {
		menu( 6, 1 );
		Dialog first = awaitInfo();
		assertEquals( "Second Tone", text( first, R.id.title_text ) );
		( (AlertDialog) first ).getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
		menu( 6, 2 );
		Dialog info = awaitInfo();
		assertEquals( "Live Radio\n\nSilence", text( info, R.id.title_text ) );
		assertTrue( text( info, R.id.shoutcast_text ).startsWith( "Server is online\n" ) );
		assertEquals( View.VISIBLE, info.findViewById( R.id.shoutcast_heading ).getVisibility() );
	}

	/**
	 * A cancelled progress dialog stops its task and no info dialog follows; the info dialog
	 * survives a rotation with its texts and scroll position (shown again here as the framework
	 * would).
	 */
	@Test
	public void cancelStopsTheFetchAndRotationKeepsTheDialog() throws Exception {
		Dialog progress;
		MetadataTask task;
		// The stand-in writes 7.html under its own lock, so holding it keeps the fetch running.
		synchronized ( server ) {
			menu( 6, 2 );
			task = screen.get().metadataTask;
			progress = ShadowDialog.getLatestDialog();
			progress.cancel();
			host.run( 0 );
			assertTrue( task.isCancelled() );
		}
		assertTrue( host.runUntil( () -> task.getStatus() == AsyncTask.Status.FINISHED, 10000 ) );
		host.run( 200 );
		assertSame( progress, ShadowDialog.getLatestDialog() );
		assertFalse( progress.isShowing() || screen.get().trackInfoShowing );

		menu( 6, 2 );
		Dialog info = awaitInfo();
		host.run( 200 );
		ScrollView scroll = (ScrollView) info.findViewById( R.id.scrollview );
		scroll.scrollTo( 0, 40 );
		assertEquals( 40, scroll.getScrollY() );
		screen.recreate();
		screen.get().showDialog( 2 );
		Dialog restored = awaitInfo();
		host.run( 200 );
		assertNotSame( info, restored );
		assertEquals( 40, restored.findViewById( R.id.scrollview ).getScrollY() );
		assertEquals( text( info, R.id.title_text ), text( restored, R.id.title_text ) );
		assertEquals( text( info, R.id.shoutcast_text ), text( restored, R.id.shoutcast_text ) );
		assertEquals( "The live stream.", text( restored, R.id.description_text ) );
	}

	/**
	 * A rotation while an asset's info loads brings the progress dialog back (shown again here as
	 * the framework would) before the playlist is loaded again, and the info follows.
	 */
	@Test
	public void rotationWhileAssetInfoLoadsShowsItAfterwards() throws Exception {
		menu( 6, 0 );
		screen.recreate();
		screen.get().showDialog( 3 );
		assertEquals( "First Tone", text( awaitInfo(), R.id.title_text ) );
	}

	/**
	 * 7.html holds "current,status,peak,max,unique,bitrate,song"; the song may hold commas. A page
	 * that is not such a status gives TrackInfo.none().
	 */
	@Test
	public void statusPageIsParsed() {
		TrackInfo info = StreamInfoTask.parse( "<html><body>3,1,5,32,4,128,Artist, Song, Live</body></html>" );
		assertEquals( 3, info.currentListeners );
		assertEquals( 1, info.status );
		assertEquals( 5, info.peakListeners );
		assertEquals( 32, info.maxListeners );
		assertEquals( 4, info.uniqueListeners );
		assertEquals( 128, info.bitrate );
		assertEquals( "Artist, Song, Live", info.getStreamTitle() );
		for ( String page : new String[] { "<html>3,1,5,32,4,128,Song</html>", "<body>3,1,5,32,4,128</body>",
				"<body>3,on,5,32,4,128,Song</body>" } )
			assertSame( page, TrackInfo.none(), StreamInfoTask.parse( page ) );
	}

	private Dialog awaitInfo() throws Exception {
		assertTrue( host.runUntil( () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing(), 10000 ) );
		return ShadowDialog.getLatestDialog();
	}

	private static String text( Dialog dialog, int id ) {
		return ( (TextView) dialog.findViewById( id ) ).getText().toString();
	}

	private static void assertGone( Dialog dialog, int[] ids ) {
		for ( int id : ids )
			assertEquals( View.GONE, dialog.findViewById( id ).getVisibility() );
	}

	private void menu( int group, int row ) {
		RoboMenuItem item = new RoboMenuItem( row );
		item.setGroupId( group );
		screen.get().onContextItemSelected( item );
	}
}
