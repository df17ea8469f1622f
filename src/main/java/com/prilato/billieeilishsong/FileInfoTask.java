package com.prilato.billieeilishsong;

import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A track given by a file or http URL has no server info: the task checks that the file exists or
 * that the server answers a HEAD request, and gives TrackInfo.none(), so the screen shows title
 * and description only.
 */
public class FileInfoTask extends MetadataTask<String> {

	private static final String TAG = "FileInfoTask";

	private static final int TIMEOUT_MILLIS = 5000;

	public FileInfoTask( Callback callback ) {
		super( callback );
	}

	@Override
	protected TrackInfo doInBackground( String... uris ) {
		Uri uri = Uri.parse( uris[0] );
		String scheme = uri.getScheme();
		if ( "http".equalsIgnoreCase( scheme ) || "https".equalsIgnoreCase( scheme ) ) {
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL( uris[0] ).openConnection();
				connection.setRequestMethod( "HEAD" );
				connection.setConnectTimeout( TIMEOUT_MILLIS );
				connection.setReadTimeout( TIMEOUT_MILLIS );
				int code = connection.getResponseCode();
				if ( code != HttpURLConnection.HTTP_OK )
					Log.w( TAG, "HEAD " + uris[0] + " answered " + code );
			} catch ( IOException ex ) {
				Log.w( TAG, "HEAD " + uris[0] + " failed", ex );
			} finally {
				if ( connection != null )
					connection.disconnect();
			}
		} else if ( !new File( uri.getPath() ).exists() ) {
			Log.w( TAG, "No such file: " + uris[0] );
		}
		return TrackInfo.none();
	}
}
