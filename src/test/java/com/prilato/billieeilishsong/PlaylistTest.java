/*
 * Plain JUnit checks, with no Android runtime, of how Playlist moves between tracks and how
 * TimeFormatter writes times. playlist() builds a list whose files and titles are both track0.wav,
 * track1.wav and so on, with empty description and type arrays. It sets the repeat mode on the
 * builder before build and the current index after it. next() turns a refused step into -1, so
 * each case compares with a single number.
 */
package com.prilato.billieeilishsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

/**
 * The rules playback rests on: what next and previous pick, the shuffle order, and the times.
 */
public class PlaylistTest {

	private static Playlist playlist( int size, Playlist.RepeatMode repeatMode, int current ) {
		String[] files = new String[ size ];
		for ( int i = 0; i < size; i++ )
			files[ i ] = "track" + i + ".wav";
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( "id", "Folder/list" )
				.addTracks( files, files, new String[ 0 ], new String[ 0 ] );
		builder.repeatMode = repeatMode;
		Playlist playlist = builder.build();
		playlist.setCurrentIndex( current );
		return playlist;
	}

	/**
	 * Where next() lands from the index with the reason, or -1 when it stops there.
	 */
	private static int next( Playlist.RepeatMode repeatMode, int from, Playlist.AdvanceReason reason ) {
		Playlist playlist = playlist( 3, repeatMode, from );
		return playlist.next( reason ) ? playlist.getCurrentIndex() : -1;
	}

	@Test
	public void nextAtATracksEndFollowsTheRepeatModeAndAManualStepAlwaysMovesOn() {
		Playlist.AdvanceReason ended = Playlist.AdvanceReason.TRACK_ENDED;
		Playlist.AdvanceReason manual = Playlist.AdvanceReason.MANUAL;
		for ( Playlist.RepeatMode mode : Playlist.RepeatMode.values() ) {
			boolean one = mode == Playlist.RepeatMode.ONE_TRACK;
			assertEquals( mode.name(), one ? 1 : 2, next( mode, 1, ended ) );
			assertEquals( mode.name(), 2, next( mode, 1, manual ) );
			assertEquals( mode.name(), 0, next( mode, 2, manual ) );
		}
		// At the last index, a track end stops under OFF, stays under ONE_TRACK and wraps under
		// ALL_TRACKS.
		assertEquals( -1, next( Playlist.RepeatMode.OFF, 2, ended ) );
		assertEquals( 2, next( Playlist.RepeatMode.ONE_TRACK, 2, ended ) );
		assertEquals( 0, next( Playlist.RepeatMode.ALL_TRACKS, 2, ended ) );
	}

	@Test
	public void previousWrapsFromTheFirstToTheLast() {
		Playlist playlist = playlist( 3, Playlist.RepeatMode.OFF, 1 );
		assertTrue( playlist.previous() );
		assertEquals( 0, playlist.getCurrentIndex() );
		assertTrue( playlist.previous() );
		assertEquals( 2, playlist.getCurrentIndex() );
	}

	/**
	 * From the current track, next() plays every track once and then stops.
	 */
	@Test
	public void shuffleOrderIsAPermutationThatNextWalks() {
		// The shuffle is random, so 20 rounds are run. Each starts at index 3 of 6; a repeated
		// index makes add return false, and the walk must end after exactly six tracks.
		for ( int round = 0; round < 20; round++ ) {
			Playlist playlist = playlist( 6, Playlist.RepeatMode.OFF, 3 );
			playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			playlist.shuffle();
			Set<Integer> played = new HashSet<Integer>();
			played.add( playlist.getCurrentIndex() );
			while ( playlist.next( Playlist.AdvanceReason.TRACK_ENDED ) )
				assertTrue( played.add( playlist.getCurrentIndex() ) );
			assertEquals( 6, played.size() );
		}
	}

	@Test
	public void timesAreMinutesAndSecondsUpToAnHourThenHours() {
		// Milliseconds are truncated to whole seconds, so 999 gives 0:00. 3723000 ms is 1 h 2 min
		// 3 s and gives 1:02:03.
		assertEquals( "0:00", TimeFormatter.format( 999 ) );
		assertEquals( "0:59", TimeFormatter.format( 59999 ) );
		assertEquals( "1:00", TimeFormatter.format( 60000 ) );
		assertEquals( "59:59", TimeFormatter.format( 3599999 ) );
		assertEquals( "1:00:00", TimeFormatter.format( 3600000 ) );
		assertEquals( "1:02:03", TimeFormatter.format( 3723000 ) );
	}
}
