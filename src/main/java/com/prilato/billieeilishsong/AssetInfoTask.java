package com.prilato.billieeilishsong;

import android.content.res.AssetFileDescriptor;
import android.util.Log;

import java.io.IOException;

/**
 * A track packed in the assets has no server info: the task reads from the asset, closes its
 * descriptor and gives TrackInfo.none(), so the screen shows title and description only.
 */
public class AssetInfoTask extends MetadataTask<AssetFileDescriptor> {

	private static final String TAG = "AssetInfoTask";

	public AssetInfoTask( Callback callback ) {
		super( callback );
	}

	@Override
	protected TrackInfo doInBackground( AssetFileDescriptor... descriptors ) {
		AssetFileDescriptor descriptor = descriptors[0];
		try {
			if ( descriptor.createInputStream().read() < 0 )
				Log.w( TAG, "Empty asset" );
		} catch ( IOException ex ) {
			Log.w( TAG, "Unreadable asset", ex );
		} finally {
			try {
				descriptor.close();
			} catch ( IOException ex ) {
				Log.w( TAG, "Could not close asset", ex );
			}
		}
		return TrackInfo.none();
	}
}
