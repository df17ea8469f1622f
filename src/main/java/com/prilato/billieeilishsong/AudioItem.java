package com.prilato.billieeilishsong;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset in the playlist's folder, a remote file or a stream.
 */
public class AudioItem implements Parcelable {

	/**
	 * The names in the track type arrays are "asset", "file", "stream" and "live".
	 */
	public enum Type {
		ASSET, FILE, STREAM, LIVE_STREAM;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		static Type parse( String name ) {
			if ( "live".equalsIgnoreCase( name ) )
				return LIVE_STREAM;
			if ( "stream".equalsIgnoreCase( name ) )
				return STREAM;
			if ( "file".equalsIgnoreCase( name ) )
				return FILE;
			return ASSET;
		}
	}    // public enum Type

	private static final AudioItem NONE = new AudioItem( "", "", "", Type.ASSET );

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {

		@Override
		public AudioItem createFromParcel( Parcel in ) {
			AudioItem item = new AudioItem( in.readString(), in.readString(), in.readString(),
					Type.valueOf( in.readString() ) );
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray( int size ) {
			return new AudioItem[ size ];
		}
	};

	public String uri;

	public String title;

	public String description;

	public String artist;

	public String album;

	public String year;

	public Type type;

	public AudioItem( String uri, String title, String description, Type type ) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/**
	 * The one empty item; it matches no track.
	 */
	public static AudioItem none() {
		return NONE;
	}

	/**
	 * Two nulls are the same; otherwise both must name the same URI.
	 */
	public static boolean areSame( AudioItem a, AudioItem b ) {
		return a == null ? b == null : a.matches( b );
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	/**
	 * Only items fetched over HTTP can be downloaded; a live stream is checked apart by callers.
	 */
	public boolean isDownloadable() {
		return uri != null && ( uri.startsWith( "http://" ) || uri.startsWith( "https://" ) );
	}

	/**
	 * A remote item's URI means something to the people it is shared with; an asset path does not.
	 */
	public boolean shouldShareUri() {
		return isDownloadable();
	}

	public boolean matches( AudioItem other ) {
		return other != null && uri != null && uri.length() > 0 && uri.equals( other.uri );
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel( Parcel out, int flags ) {
		out.writeString( uri );
		out.writeString( title );
		out.writeString( description );
		out.writeString( type.name() );
		out.writeString( artist );
		out.writeString( album );
		out.writeString( year );
	}
}
