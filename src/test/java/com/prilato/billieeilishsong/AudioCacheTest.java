package com.prilato.billieeilishsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The download cache: the screen's context menu groups 11 to 19 reach the cache service it
 * bound, which downloads from the loopback stream server stand-in, saves and loads its map.
 */
@RunWith( RobolectricTestRunner.class )
public class AudioCacheTest {

	private static final String CACHE = "Audio547317_cache.dat";

	private final List<DataSource> played = new ArrayList<>();

	/** The cache's ERROR and SAVED broadcasts with their extras. */
	private final List<String> broadcasts = new ArrayList<>();

	private final BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive( Context context, Intent intent ) {
			broadcasts.add( intent.getAction() + intent.getExtras() );
		}
	};

	private StreamServer server;

	private String[] uris;

	private AppHost host;

	private ActivityController<Audio547317> screen;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState( Environment.MEDIA_MOUNTED );
		// a new process: no map of an earlier test is registered
		AudioCacheService.registerCacheMap( CACHE, null );
		server = new StreamServer( 0 );
		server.start();
		String base = "http://127.0.0.1:" + server.getPort();
		uris = new String[] { base + "/file/song.wav", base + "/stream", base + "/html", base + "/missing" };
	}

	@After
	public void tearDown() {
		if ( screen != null ) {
			screen.pause().stop().destroy();
			host.service( AudioCacheService.class ).onDestroy();
			LocalBroadcastManager.getInstance( host.app ).unregisterReceiver( receiver );
		}
		server.stop();
	}

	/**
	 * Group 12 downloads the row into the cache directory; the map is saved to the app's files
	 * and, in a new process, loaded again as it was.
	 */
	@Test
	public void downloadIsCachedSavedAndLoadedAgain() throws Exception {
		AudioCacheService cache = launch();
		menu( 12, 0 );
		assertTrue( host.runUntil( () -> cache.isDownloaded( uris[ 0 ] ), 10000 ) );
		File file = new File( cache.getFilePath( uris[ 0 ] ) );
		assertEquals( new File( cache.getCacheDirectory() ), file.getParentFile() );
		assertEquals( StreamServer.sineWav().length, file.length() );
		assertEquals( CacheItem.CacheState.DOWNLOADED, cache.getItem( uris[ 0 ] ).state );
		assertTrue( host.runUntil( () -> broadcasts.toString().contains( "SAVED" ), 5000 ) );
		assertTrue( host.app.getFileStreamPath( CACHE ).exists() );
		String json = AudioCacheService.getCacheMap( CACHE ).toJson();

		// the process ends: screen and service go, and the static registry with them
		screen.pause().stop().destroy();
		cache.onDestroy();
		AudioCacheService.registerCacheMap( CACHE, null );
		AudioCacheService again = launch();
		assertTrue( host.runUntil( () -> again.isDownloaded( uris[ 0 ] ), 5000 ) );
		assertEquals( json, AudioCacheService.getCacheMap( CACHE ).toJson() );
	}

	/**
	 * Group 11 downloads and then plays through its PendingIntent from the cached file; group 18
	 * rewinds the playing track and resets its saved position; group 19 deletes the file.
	 */
	@Test
	public void downloadPlaysFromCacheRewindsAndDeletes() throws Exception {
		AudioCacheService cache = launch();
		AudioService audio = host.service( AudioService.class );
		menu( 11, 0 );
		assertTrue( host.runUntil( () -> cache.isDownloaded( uris[ 0 ] ) && audio.isPlaying()
				&& played.get( played.size() - 1 ).equals( DataSource.toDataSource( cache.getFilePath( uris[ 0 ] ) ) ),
				10000 ) );
		assertEquals( 0, audio.getPlaylist().getCurrentIndex() );

		cache.setSavedPosition( uris[ 0 ], 5000 );
		audio.seekTo( 30000 );
		assertTrue( host.runUntil( () -> audio.getCurrentPosition() >= 30000, 2000 ) );
		menu( 18, 0 );
		assertEquals( 0, cache.getItem( uris[ 0 ] ).position );
		assertTrue( host.runUntil( () -> audio.getCurrentPosition() < 1000, 2000 ) );

		File file = new File( cache.getFilePath( uris[ 0 ] ) );
		menu( 19, 0 );
		assertTrue( host.runUntil( () -> !file.exists() && !cache.isDownloaded( uris[ 0 ] ), 5000 ) );
		assertEquals( CacheItem.CacheState.READY, cache.getItem( uris[ 0 ] ).state );
	}

	/**
	 * Group 13 cancels a download in progress; a text/html answer and a 404 end in ERROR with the
	 * cache's ERROR broadcast. None leaves a file.
	 */
	@Test
	public void cancelledAndFailedDownloadsLeaveNoFile() throws Exception {
		AudioCacheService cache = launch();
		File dir = new File( cache.getCacheDirectory() );
		// /stream never ends, so its download stays in progress
		menu( 12, 1 );
		assertTrue( host.runUntil( () -> cache.getItem( uris[ 1 ] ).state == CacheItem.CacheState.DOWNLOADING
				&& dir.list().length > 0, 10000 ) );
		menu( 13, 1 );
		assertTrue( host.runUntil( () -> cache.getItem( uris[ 1 ] ).state == CacheItem.CacheState.CANCELLED
				&& dir.list().length == 0, 10000 ) );

		menu( 12, 2 );
		menu( 12, 3 );
		assertTrue( host.runUntil( () -> cache.getItem( uris[ 2 ] ).state == CacheItem.CacheState.ERROR
				&& cache.getItem( uris[ 3 ] ).state == CacheItem.CacheState.ERROR, 10000 ) );
		String errors = broadcasts.toString();
		assertTrue( errors, errors.contains( "ERROR" ) && errors.contains( uris[ 2 ] ) && errors.contains( uris[ 3 ] ) );
		assertEquals( 0, dir.list().length );
		assertFalse( cache.isDownloaded( uris[ 2 ] ) || cache.isDownloaded( uris[ 3 ] ) );
	}

	/**
	 * The service alone: changes made before the cache has a name are merged into its loaded file;
	 * a track already cached starts no download in the foreground; a change made while a save
	 * runs is saved again.
	 */
	@Test
	public void serviceKeepsEveryChangeAndStartsNoIdleForeground() throws Exception {
		host = new AppHost();
		AudioCacheService cache = host.service( AudioCacheService.class );
		IntentFilter saved = new IntentFilter( "com.prilato.billieeilishsong.AudioCache.broadcast.SAVED" );
		saved.addAction( "com.prilato.billieeilishsong.AudioCacheSaver.broadcast.SAVED" );
		saved.addCategory( Intent.CATEGORY_DEFAULT );
		LocalBroadcastManager.getInstance( host.app ).registerReceiver( receiver, saved );
		File file = File.createTempFile( "aaa", ".wav", host.app.getCacheDir() );
		FileOutputStream out = host.app.openFileOutput( CACHE, 0 );
		out.write( ( "{items:[" + entry( "saved", true, file, 1 ) + "]}" ).getBytes( "UTF-8" ) );
		out.close();
		cache.setItemState( "early", CacheItem.CacheState.READY );
		cache.switchToCache( CACHE );
		assertTrue( host.runUntil( () -> cache.contains( "saved" ), 5000 ) );
		assertTrue( cache.contains( "early" ) );

		assertTrue( cache.requestDownload( "saved", false, false, null ) );
		assertNull( shadowOf( cache ).getLastForegroundNotification() );

		// switching away saves CACHE; a moment later the new cache changes while that save runs
		cache.switchToCache( "other.dat" );
		Thread.sleep( 2 );
		cache.setItemState( "late", CacheItem.CacheState.READY );
		assertTrue( host.runUntil( () -> broadcasts.toString().contains( "AudioCache.broadcast.SAVED" ), 5000 ) );
		cache.onDestroy();
		assertTrue( host.runUntil( () -> broadcasts.toString().contains( "other.dat" ), 5000 ) );
		assertTrue( AudioCacheLoader.readMap( host.app.getFileStreamPath( "other.dat" ) ).contains( "late" ) );
	}

	/**
	 * Merge: a cached entry whose file exists wins, otherwise the later change; eviction when
	 * full takes an entry that is not cached first, else the oldest, whose file is deleted and
	 * reported.
	 */
	@Test
	public void mapMergesAndEvicts() throws Exception {
		File a = File.createTempFile( "aaa", ".wav", RuntimeEnvironment.getApplication().getCacheDir() );
		File b = File.createTempFile( "bbb", ".wav", RuntimeEnvironment.getApplication().getCacheDir() );
		AudioCacheMap mine = new AudioCacheMap( 10, null );
		AudioCacheMap theirs = new AudioCacheMap( 10, null );
		mine.fromJson( "{items:[" + entry( "onDisk", true, a, 1 ) + "," + entry( "newer", false, a, 1 ) + ","
				+ entry( "theirDisk", false, a, 9 ) + "]}" );
		theirs.fromJson( "{items:[" + entry( "onDisk", false, b, 9 ) + "," + entry( "newer", false, b, 9 ) + ","
				+ entry( "theirDisk", true, b, 1 ) + "," + entry( "added", false, b, 1 ) + "]}" );
		mine.merge( theirs );
		assertEquals( a.getPath(), mine.getFilePath( "onDisk" ) );
		assertEquals( b.getPath(), mine.getFilePath( "newer" ) );
		assertEquals( b.getPath(), mine.getFilePath( "theirDisk" ) );
		assertEquals( b.getPath(), mine.getFilePath( "added" ) );

		List<String> deleted = new ArrayList<>();
		AudioCacheMap full = new AudioCacheMap( 2, ( key, path, success ) -> deleted.add( key + " " + path + " " + success ) );
		full.setFilePath( "old", a.getPath() );
		full.setDownloaded( "old", true );
		full.setState( "plain", CacheItem.CacheState.READY );
		full.setState( "new", CacheItem.CacheState.READY );
		assertFalse( full.contains( "plain" ) );
		assertTrue( a.exists() && deleted.isEmpty() );
		full.setDownloaded( "new", true );
		full.setState( "newest", CacheItem.CacheState.READY );
		assertFalse( full.contains( "old" ) || a.exists() );
		assertEquals( "[old " + a.getPath() + " true]", deleted.toString() );
	}

	private static String entry( String key, boolean cached, File file, long time ) {
		return "{key:" + key + ",cached:" + cached + ",state:NONE,filePath:'" + file.getPath()
				+ "',totalBytes:0,progressBytes:0,position:0,time:" + time + "}";
	}

	/**
	 * Opens the screen on a saved playlist of the four remote files and waits until it plays.
	 */
	private AudioCacheService launch() throws Exception {
		Playlist list = new Playlist.PlaylistBuilder( "cache", "Cache" )
				.addTracks( uris, new String[ 0 ], new String[ 0 ], new String[] { "file", "file", "file", "file" } ).build();
		host = new AppHost();
		// the device plays every source it is given for a minute
		ShadowMediaPlayer.setMediaInfoProvider( source -> {
			played.add( source );
			return new ShadowMediaPlayer.MediaInfo( 60000, 0 );
		} );
		new Playlist.PlaylistStore( list ).save( host.app, "Audio547317_playlist.json" );
		IntentFilter filter = new IntentFilter( "com.prilato.billieeilishsong.AudioCache.broadcast.ERROR" );
		filter.addAction( "com.prilato.billieeilishsong.AudioCache.broadcast.SAVED" );
		filter.addCategory( Intent.CATEGORY_DEFAULT );
		LocalBroadcastManager.getInstance( host.app ).registerReceiver( receiver, filter );
		screen = Robolectric.buildActivity( Audio547317.class ).setup();
		AudioService audio = host.service( AudioService.class );
		assertTrue( host.runUntil( () -> audio.isPlaying() && audio.getPlaylist().isSameAs( list ), 10000 ) );
		return host.service( AudioCacheService.class );
	}

	private void menu( int group, int row ) {
		RoboMenuItem item = new RoboMenuItem( row );
		item.setGroupId( group );
		screen.get().onContextItemSelected( item );
	}
}
