package com.prilato.billieeilishsong;

/**
 * Tags of a track. Any field may be null.
 */
public class TrackMetadata {

	public String artist;

	public String album;

	public String year;
}
