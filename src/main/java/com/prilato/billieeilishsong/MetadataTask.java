package com.prilato.billieeilishsong;

import android.os.AsyncTask;

/**
 * Fetches the info of one source in the background and hands it to the callback on the main
 * thread. A task stopped with cancel() calls no callback, since AsyncTask then runs onCancelled
 * instead of onPostExecute.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, TrackInfo> {

	public interface Callback {

		void onResult( TrackInfo trackInfo );
	}

	private final Callback callback;

	public MetadataTask( Callback callback ) {
		this.callback = callback;
	}

	@Override
	protected void onPostExecute( TrackInfo trackInfo ) {
		callback.onResult( trackInfo );
	}
}
