package com.prilato.billieeilishsong;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, the current index and the play order. In SHUFFLE mode next and
 * previous walk the shuffled order; otherwise they walk the items as listed.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum PlaylistSource { AUTOMATIC }

	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	private static final Random random = new Random();

	public String id;

	public String name;

	/**
	 * The assets folder of the tracks: the part of the name before its '/'.
	 */
	public String folder;

	public String description;

	public String image;

	public String author;

	public String category;

	public String ownerClassName;

	public PlaylistSource source;

	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

	public RepeatMode repeatMode = RepeatMode.OFF;

	public AudioService.State playerState = AudioService.State.Stopped;

	private final List<AudioItem> items;

	/**
	 * order[ position ] is the item index played at that position in SHUFFLE mode.
	 */
	private int[] order;

	/**
	 * False until shuffle() has made an order; a list that is walked in SHUFFLE mode makes one first.
	 */
	private boolean shuffled;

	private int currentIndex = -1;

	private Playlist( String id, String name, List<AudioItem> items ) {
		this.id = id;
		this.name = name;
		this.items = items;
		int slash = name != null ? name.indexOf( '/' ) : -1;
		folder = slash > 0 ? name.substring( 0, slash ) : "";
		order = new int[ items.size() ];
		for ( int i = 0; i < order.length; i++ )
			order[ i ] = i;
	}

	/**
	 * Does nothing in this build: it is where a debug build checks the list invariants.
	 */
	static void verify() {
	}

	/**
	 * True when an entry needs network work to become tracks: a live stream given as a .pls
	 * playlist URL.
	 */
	static boolean isExpandable( Context context, int typesResId, int filesResId ) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray( typesResId );
		String[] files = resources.getStringArray( filesResId );
		for ( int i = 0; i < files.length && i < types.length; i++ ) {
			if ( AudioItem.Type.parse( types[ i ] ).isLiveStream() && isPlaylistUrl( files[ i ] ) )
				return true;
		}
		return false;
	}

	static boolean isPlaylistUrl( String uri ) {
		if ( uri == null || !uri.startsWith( "http" ) )
			return false;
		return uri.toLowerCase().endsWith( ".pls" );
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex( int index ) {
		return index >= 0 && index < items.size();
	}

	/**
	 * Null for an index out of range.
	 */
	public AudioItem getItem( int index ) {
		return isValidIndex( index ) ? items.get( index ) : null;
	}

	public String getUri( int index ) {
		AudioItem item = getItem( index );
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex( int index ) {
		if ( isValidIndex( index ) )
			currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem( currentIndex );
	}

	public boolean isCurrentIndex( int index ) {
		return index == currentIndex && isValidIndex( index );
	}

	public int indexOf( AudioItem item ) {
		return items.indexOf( item );
	}

	public int indexOfUri( String uri ) {
		for ( int i = 0; i < items.size(); i++ ) {
			if ( items.get( i ).uri != null && items.get( i ).uri.equals( uri ) )
				return i;
		}
		return -1;
	}

	final boolean isSameObject( Object other ) {
		return this == other;
	}

	/**
	 * The same playlist: the same id and the same tracks, whatever the play order.
	 */
	public boolean isSameAs( Playlist other ) {
		if ( other == null || id == null || !id.equals( other.id ) || other.size() != size() )
			return false;
		for ( int i = 0; i < items.size(); i++ ) {
			if ( !items.get( i ).matches( other.items.get( i ) ) )
				return false;
		}
		return true;
	}

	public boolean hasSameOrderAs( Playlist other ) {
		return other != null && Arrays.equals( order, other.order );
	}

	/**
	 * A new random order. The current track comes first, so the rest of the order is still to play.
	 */
	public void shuffle() {
		shuffled = true;
		for ( int i = order.length - 1; i > 0; i-- ) {
			int j = random.nextInt( i + 1 );
			int swap = order[ i ];
			order[ i ] = order[ j ];
			order[ j ] = swap;
		}
		int position = positionOf( currentIndex );
		if ( shuffleMode == ShuffleMode.SHUFFLE && position > 0 ) {
			order[ position ] = order[ 0 ];
			order[ 0 ] = currentIndex;
		}
	}

	/**
	 * Moves to the next track. At a track's end, ONE_TRACK keeps the current track, and the end of
	 * the list stops (false) unless ALL_TRACKS wraps to the start; a manual step always wraps.
	 */
	public boolean next( AdvanceReason reason ) {
		if ( items.isEmpty() )
			return false;
		if ( reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
				&& isValidIndex( currentIndex ) )
			return true;
		int position = positionOf( currentIndex ) + 1;
		if ( position >= items.size() ) {
			if ( reason == AdvanceReason.TRACK_ENDED && repeatMode != RepeatMode.ALL_TRACKS )
				return false;
			position = 0;
		}
		currentIndex = indexAt( position );
		return true;
	}

	/**
	 * Moves to the previous track; before the first comes the last.
	 */
	public boolean previous() {
		if ( items.isEmpty() )
			return false;
		int position = positionOf( currentIndex ) - 1;
		if ( position < 0 )
			position = items.size() - 1;
		currentIndex = indexAt( position );
		return true;
	}

	private int indexAt( int position ) {
		return shuffleMode == ShuffleMode.SHUFFLE ? order[ position ] : position;
	}

	private int positionOf( int index ) {
		if ( shuffleMode != ShuffleMode.SHUFFLE )
			return index;
		if ( !shuffled )
			shuffle();
		for ( int i = 0; i < order.length; i++ ) {
			if ( order[ i ] == index )
				return i;
		}
		return -1;
	}

	/**
	 * Collects tracks from the resource arrays. A live stream given as a .pls URL is
	 * expanded into the stream URLs that file lists; when it can't be fetched the entry stays as it
	 * is. cancel() stops the work from another thread.
	 */
	public static class PlaylistBuilder {

		public String name;

		public String description;

		public String image;

		public String author;

		public String category;

		public String ownerClassName;

		public PlaylistSource source;

		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

		public RepeatMode repeatMode = RepeatMode.OFF;

		private final String id;

		private final List<AudioItem> items = new ArrayList<AudioItem>();

		private volatile boolean waiting = true;

		private volatile boolean building;

		private volatile boolean cancelled;

		private volatile HttpURLConnection connection;

		public PlaylistBuilder( Context context ) {
			this( null, null );
		}

		public PlaylistBuilder( String id, String name ) {
			this.id = id;
			this.name = name;
		}

		public PlaylistBuilder addTracks( Context context, int filesResId, int titlesResId,
				int descriptionsResId, int typesResId ) {
			Resources resources = context.getResources();
			return addTracks( resources.getStringArray( filesResId ), resources.getStringArray( titlesResId ),
					resources.getStringArray( descriptionsResId ), resources.getStringArray( typesResId ) );
		}

		public PlaylistBuilder addTracks( String[] files, String[] titles, String[] descriptions,
				String[] types ) {
			waiting = false;
			building = true;
			try {
				for ( int i = 0; i < files.length && !cancelled; i++ ) {
					String title = i < titles.length ? titles[ i ] : "";
					String description = i < descriptions.length ? descriptions[ i ] : "";
					AudioItem.Type type = AudioItem.Type.parse( i < types.length ? types[ i ] : null );
					List<String> uris = null;
					if ( type.isLiveStream() && isPlaylistUrl( files[ i ] ) ) {
						try {
							uris = readStreamUrls( files[ i ] );
						} catch ( IOException e ) {
							e.printStackTrace();
						}
					}
					if ( uris == null || uris.isEmpty() )
						uris = Arrays.asList( files[ i ] );
					for ( String uri : uris )
						items.add( new AudioItem( uri, title, description, type ) );
				}
			} finally {
				building = false;
			}
			return this;
		}

		/**
		 * The entries are the .pls file's FileN= lines.
		 */
		private List<String> readStreamUrls( String playlistUrl ) throws IOException {
			List<String> uris = new ArrayList<String>();
			HttpURLConnection conn = (HttpURLConnection) new URL( playlistUrl ).openConnection();
			connection = conn;
			try {
				conn.setConnectTimeout( 10000 );
				conn.setReadTimeout( 10000 );
				if ( conn.getResponseCode() != HttpURLConnection.HTTP_OK )
					throw new IOException( "HTTP " + conn.getResponseCode() + " for " + playlistUrl );
				BufferedReader reader = new BufferedReader( new InputStreamReader( conn.getInputStream(), "UTF-8" ) );
				String line;
				while ( !cancelled && ( line = reader.readLine() ) != null ) {
					line = line.trim();
					if ( line.matches( "(?i)file\\d+=.+" ) )
						uris.add( line.substring( line.indexOf( '=' ) + 1 ).trim() );
				}
			} finally {
				connection = null;
				conn.disconnect();
			}
			return uris;
		}

		public Playlist build() {
			Playlist playlist = new Playlist( id != null ? id : name, name, new ArrayList<AudioItem>( items ) );
			playlist.description = description;
			playlist.image = image;
			playlist.author = author;
			playlist.category = category;
			playlist.ownerClassName = ownerClassName;
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			return playlist;
		}

		/**
		 * Stops the work: a fetch in progress is disconnected.
		 */
		public void cancel() {
			cancelled = true;
			HttpURLConnection conn = connection;
			if ( conn != null )
				conn.disconnect();
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isBuilding() {
			return building;
		}

		/**
		 * True until the builder starts adding tracks, unless it was cancelled first.
		 */
		public boolean isWaiting() {
			return waiting && !cancelled;
		}
	}    // public static class PlaylistBuilder

	/**
	 * A playlist as a JSON file in the app's files, with the time it was saved.
	 */
	public static class PlaylistStore {

		public enum LoadStopMode { NONE, CANCEL }

		public volatile LoadStopMode stopMode = LoadStopMode.NONE;

		public long timestamp;

		private final Playlist playlist;

		private JSONObject json;

		private volatile boolean reading;

		private volatile boolean writing;

		private boolean failed;

		public PlaylistStore() {
			this( null );
		}

		public PlaylistStore( Playlist playlist ) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file and its timestamp. A missing file throws FileNotFoundException; unreadable
		 * content leaves isFailed() true.
		 */
		public void load( Context context, String fileName ) throws IOException {
			reading = true;
			InputStream in = context.openFileInput( fileName );
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[ 4096 ];
				int count;
				while ( ( count = in.read( buffer ) ) > 0 ) {
					if ( isCancelled() )
						return;
					bytes.write( buffer, 0, count );
				}
				json = new JSONObject( bytes.toString( "UTF-8" ) );
				timestamp = json.getLong( "timestamp" );
			} catch ( JSONException e ) {
				failed = true;
			} finally {
				in.close();
				reading = false;
			}
		}

		public Playlist readPlaylist( Context context ) throws IOException {
			try {
				JSONArray tracks = json.getJSONArray( "items" );
				List<AudioItem> items = new ArrayList<AudioItem>();
				for ( int i = 0; i < tracks.length(); i++ ) {
					JSONObject track = tracks.getJSONObject( i );
					items.add( new AudioItem( track.getString( "uri" ), track.optString( "title" ),
							track.optString( "description" ), AudioItem.Type.valueOf( track.getString( "type" ) ) ) );
				}
				Playlist result = new Playlist( json.getString( "id" ), json.getString( "name" ), items );
				result.description = optString( json, "description" );
				result.image = optString( json, "image" );
				result.author = optString( json, "author" );
				result.category = optString( json, "category" );
				result.ownerClassName = optString( json, "ownerClassName" );
				if ( json.has( "source" ) )
					result.source = PlaylistSource.valueOf( json.getString( "source" ) );
				return result;
			} catch ( JSONException | IllegalArgumentException e ) {
				throw new IOException( "Invalid playlist file", e );
			}
		}

		public void save( Context context, String fileName ) throws IOException {
			writing = true;
			try {
				JSONObject out = new JSONObject();
				out.put( "timestamp", System.currentTimeMillis() );
				out.put( "id", playlist.id );
				out.put( "name", playlist.name );
				out.putOpt( "description", playlist.description );
				out.putOpt( "image", playlist.image );
				out.putOpt( "author", playlist.author );
				out.putOpt( "category", playlist.category );
				out.putOpt( "ownerClassName", playlist.ownerClassName );
				if ( playlist.source != null )
					out.put( "source", playlist.source.name() );
				JSONArray tracks = new JSONArray();
				for ( AudioItem item : playlist.items ) {
					JSONObject track = new JSONObject();
					track.put( "uri", item.uri );
					track.putOpt( "title", item.title );
					track.putOpt( "description", item.description );
					track.put( "type", item.type.name() );
					tracks.put( track );
				}
				out.put( "items", tracks );
				OutputStream stream = context.openFileOutput( fileName, Context.MODE_PRIVATE );
				try {
					stream.write( out.toString().getBytes( "UTF-8" ) );
				} finally {
					stream.close();
				}
			} catch ( JSONException e ) {
				throw new IOException( e );
			} finally {
				writing = false;
			}
		}

		private static String optString( JSONObject object, String key ) {
			return object.isNull( key ) ? null : object.optString( key, null );
		}

		public boolean isCancelled() {
			return stopMode == LoadStopMode.CANCEL;
		}

		public boolean isFailed() {
			return failed;
		}

		public boolean isReading() {
			return reading;
		}

		public boolean isWriting() {
			return writing;
		}
	}    // public static class PlaylistStore
}
