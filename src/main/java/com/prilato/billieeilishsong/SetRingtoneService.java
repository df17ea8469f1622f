package com.prilato.billieeilishsong;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Copies a track into the public ringtones, notifications or alarms folder, adds it to the media
 * store and makes it the default sound of that type. The track comes from the assets, from the
 * download cache, or else from its URL. The file is named after the item's title plus the
 * extension of its URI. The answer is a local broadcast: RINGTONE_SET with the
 * media store URI and the type, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {

	static final String AUDIO_ITEM = "com.prilato.billieeilishsong.SetRingtoneService.AUDIO_ITEM";
	static final String AUDIO_FOLDER = "com.prilato.billieeilishsong.SetRingtoneService.AUDIO_FOLDER";
	static final String RINGTONE_TYPE = "com.prilato.billieeilishsong.SetRingtoneService.RINGTONE_TYPE";

	static final String RINGTONE_SET = "com.prilato.billieeilishsong.SetRingtoneService.RINGTONE_SET";
	static final String ERROR = "com.prilato.billieeilishsong.SetRingtoneService.ERROR";

	static final String EXTRA_URI = "com.prilato.billieeilishsong.extra.URI";
	static final String EXTRA_RINGTONE_TYPE = "com.prilato.billieeilishsong.extra.RINGTONE_TYPE";
	static final String EXTRA_MESSAGE = "com.prilato.billieeilishsong.extra.MESSAGE";

	private static final int TIMEOUT_MILLIS = 15000;

	public SetRingtoneService() {
		super( "SetRingtoneService" );
	}

	@Override
	protected void onHandleIntent( Intent intent ) {
		AudioItem item = intent.getParcelableExtra( AUDIO_ITEM );
		String folder = intent.getStringExtra( AUDIO_FOLDER );
		int type = intent.getIntExtra( RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE );
		Intent answer;
		try {
			Uri uri = setSound( item, folder, type );
			answer = new Intent( RINGTONE_SET );
			answer.putExtra( EXTRA_URI, uri.toString() );
			answer.putExtra( EXTRA_RINGTONE_TYPE, type );
		} catch ( IOException | RuntimeException ex ) {
			answer = new Intent( ERROR );
			answer.putExtra( EXTRA_MESSAGE, getString( R.string.set_ringtone_failed, ex.toString() ) );
		}
		LocalBroadcastManager.getInstance( this ).sendBroadcast( answer );
	}

	/**
	 * Returns the media store URI that is now the default sound of the type. The source is opened
	 * first, so a track that cannot be read leaves no file and no media store row behind.
	 */
	private Uri setSound( AudioItem item, String folder, int type ) throws IOException {
		String extension = getExtension( item.uri );
		String fileName = getSafeFileName( item.title ) + extension;
		ContentValues values = new ContentValues();
		values.put( MediaStore.MediaColumns.TITLE, item.title );
		values.put( MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
				.getMimeTypeFromExtension( extension.replace( ".", "" ).toLowerCase( Locale.ROOT ) ) );
		values.put( getTypeColumn( type ), true );
		ContentResolver resolver = getContentResolver();
		Uri uri;
		InputStream in = openSource( item, folder );
		try {
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
				// From Android 10 on the media store creates the file in the public folder and
				// refuses a path (DATA) from the app; the track is written through the new row.
				values.put( MediaStore.MediaColumns.DISPLAY_NAME, fileName );
				values.put( MediaStore.MediaColumns.RELATIVE_PATH, getDirectory( type ) );
				uri = resolver.insert( MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values );
				if ( uri == null )
					throw new IOException( "The media store did not add " + fileName );
				copy( in, resolver.openOutputStream( uri ) );
			} else {
				File dir = Environment.getExternalStoragePublicDirectory( getDirectory( type ) );
				dir.mkdirs();
				File file = new File( dir, fileName );
				copy( in, new FileOutputStream( file ) );
				String path = file.getAbsolutePath();
				Uri contentUri = MediaStore.Audio.Media.getContentUriForPath( path );
				// The media store holds one row per file, so the row of an earlier copy goes first.
				resolver.delete( contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{ path } );
				values.put( MediaStore.MediaColumns.DATA, path );
				uri = resolver.insert( contentUri, values );
				if ( uri == null )
					throw new IOException( "The media store did not add " + path );
			}
		} finally {
			in.close();
		}
		RingtoneManager.setActualDefaultRingtoneUri( this, type, uri );
		return uri;
	}

	/**
	 * Copies everything and closes out.
	 */
	private static void copy( InputStream in, OutputStream out ) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ( ( count = in.read( buffer ) ) != -1 )
				out.write( buffer, 0, count );
		} finally {
			out.close();
		}
	}

	/**
	 * An asset lies in the playlist's folder when there is one; a downloaded track is read from
	 * the cache; anything else from its URL.
	 */
	private InputStream openSource( AudioItem item, String folder ) throws IOException {
		if ( item.isAsset() )
			return getAssets().open( folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri );
		String cachedPath = AudioCacheService.getCachedFilePath( item.uri );
		if ( cachedPath != null )
			return new FileInputStream( cachedPath );
		URLConnection connection = new URL( item.uri ).openConnection();
		connection.setConnectTimeout( TIMEOUT_MILLIS );
		connection.setReadTimeout( TIMEOUT_MILLIS );
		return connection.getInputStream();
	}

	private static String getDirectory( int type ) {
		switch ( type ) {
		case RingtoneManager.TYPE_NOTIFICATION:
			return Environment.DIRECTORY_NOTIFICATIONS;
		case RingtoneManager.TYPE_ALARM:
			return Environment.DIRECTORY_ALARMS;
		default:
			return Environment.DIRECTORY_RINGTONES;
		}
	}

	private static String getTypeColumn( int type ) {
		switch ( type ) {
		case RingtoneManager.TYPE_NOTIFICATION:
			return MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
		case RingtoneManager.TYPE_ALARM:
			return MediaStore.Audio.AudioColumns.IS_ALARM;
		default:
			return MediaStore.Audio.AudioColumns.IS_RINGTONE;
		}
	}

	/**
	 * Characters that file systems refuse become '_'. Example: "AC/DC: Live?" gives "AC_DC_ Live_".
	 */
	static String getSafeFileName( String title ) {
		return title.replaceAll( "[\\\\/:*?\"<>|\\p{Cntrl}]", "_" ).trim();
	}

	/**
	 * The extension of the URI's last path segment with its dot, or "" when it has none. Example:
	 * "http://host/a/song.mp3?x=1" gives ".mp3".
	 */
	static String getExtension( String uri ) {
		String path = Uri.parse( uri ).getPath();
		int dot = path.lastIndexOf( '.' );
		return dot > path.lastIndexOf( '/' ) ? path.substring( dot ) : "";
	}
}
