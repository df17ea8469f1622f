package com.prilato.billieeilishsong;

/**
 * Holds the listener through which track info for one item is handed back.
 */
public class TrackLoader {

	public interface TrackLoaderListener {

		void onTrackLoaded( TrackInfo trackInfo );

		void onLoadError( String html, int errorCode );
	}
}
