package com.prilato.billieeilishsong;

/**
 * Status of a live stream's server as its 7.html page reports it. none() stands for "no server
 * info" and is one shared instance, so callers compare it by identity.
 */
public class TrackInfo {

	private static final TrackInfo NONE = new TrackInfo( 0, 0, 0, 0, 0, 0, "" );

	/** 0 when the server's source is offline, anything else when it is online. */
	public final int status;

	public final int currentListeners;

	public final int uniqueListeners;

	public final int peakListeners;

	public final int maxListeners;

	public final int bitrate;

	private final String streamTitle;

	/**
	 * streamTitle must not be null.
	 */
	TrackInfo( int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String streamTitle ) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.streamTitle = streamTitle;
	}

	public static TrackInfo none() {
		return NONE;
	}

	/**
	 * The song now playing on the stream; "" when there is none.
	 */
	public String getStreamTitle() {
		return streamTitle;
	}
}
