package com.prilato.billieeilishsong;

/**
 * How remote tracks are played: streamed directly, or downloaded first. Stored by name in the
 * "player_type" preference.
 */
public enum PlayerType {
	STREAM, DOWNLOAD
}
