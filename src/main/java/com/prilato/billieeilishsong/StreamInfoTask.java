package com.prilato.billieeilishsong;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the status page /7.html of a live stream's Shoutcast-style server: same scheme, host and
 * port as the stream URL. Its body holds
 * "currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle".
 * Any failure gives TrackInfo.none().
 */
public class StreamInfoTask extends MetadataTask<String> {

	private static final int TIMEOUT_MILLIS = 5000;

	private static final Pattern BODY =
			Pattern.compile( "<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL );

	public StreamInfoTask( Callback callback ) {
		super( callback );
	}

	@Override
	protected TrackInfo doInBackground( String... streamUrls ) {
		HttpURLConnection connection = null;
		try {
			URL streamUrl = new URL( streamUrls[0] );
			URL statusUrl = new URL( streamUrl.getProtocol(), streamUrl.getHost(),
					streamUrl.getPort(), "/7.html" );
			connection = (HttpURLConnection) statusUrl.openConnection();
			connection.setConnectTimeout( TIMEOUT_MILLIS );
			connection.setReadTimeout( TIMEOUT_MILLIS );
			// A Shoutcast v1 server sends this page only to browsers.
			connection.setRequestProperty( "User-Agent", "Mozilla/5.0" );
			if ( connection.getResponseCode() != HttpURLConnection.HTTP_OK )
				return TrackInfo.none();
			InputStream in = connection.getInputStream();
			try {
				ByteArrayOutputStream page = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int count;
				while ( ( count = in.read( buffer ) ) != -1 )
					page.write( buffer, 0, count );
				return parse( page.toString( "UTF-8" ) );
			} finally {
				in.close();
			}
		} catch ( IOException ex ) {
			return TrackInfo.none();
		} finally {
			if ( connection != null )
				connection.disconnect();
		}
	}

	/**
	 * Turns a 7.html page into a TrackInfo. The song title is everything after the sixth comma,
	 * so it may hold commas itself. A page without a body or with a non-numeric field gives
	 * TrackInfo.none().
	 */
	static TrackInfo parse( String html ) {
		Matcher matcher = BODY.matcher( html );
		if ( !matcher.find() )
			return TrackInfo.none();
		String[] fields = matcher.group( 1 ).trim().split( ",", 7 );
		if ( fields.length < 7 )
			return TrackInfo.none();
		try {
			return new TrackInfo( Integer.parseInt( fields[0].trim() ),
					Integer.parseInt( fields[1].trim() ), Integer.parseInt( fields[2].trim() ),
					Integer.parseInt( fields[3].trim() ), Integer.parseInt( fields[4].trim() ),
					Integer.parseInt( fields[5].trim() ), fields[6] );
		} catch ( NumberFormatException ex ) {
			return TrackInfo.none();
		}
	}
}
