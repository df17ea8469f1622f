// STAND-IN for the analytics service (event and screen-view tracking). It sends nothing anywhere:
// each call is written to android.util.Log.
package com.prilato.billieeilishsong;

import android.util.Log;

public final class Analytics {

	private static final String TAG = "Analytics";

	private Analytics() {
	}

	public static void logEvent( String category, String action, String label ) {
		Log.d( TAG, "event " + category + "/" + action + "/" + label );
	}

	/**
	 * One screen view: the screen's title and type.
	 */
	public static void logScreen( String title, String type ) {
		Log.d( TAG, "screen " + type + "/" + title );
	}
}
