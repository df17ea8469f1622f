package com.prilato.billieeilishsong;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PodcastPreferences {

	/**
	 * Reads the PlayerType name stored under "player_type" in the default shared preferences;
	 * STREAM when nothing is stored.
	 */
	static PlayerType getPlayerType( Context context ) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( context );
		return PlayerType.valueOf( preferences.getString( "player_type", PlayerType.STREAM.name() ) );
	}
}
