package com.prilato.billieeilishsong;

/**
 * Receives a track's tags once they are read; null when there are none.
 */
public interface MetadataListener {

	void onMetadataLoaded( TrackMetadata trackMetadata );
}
