// STAND-IN for the analytics service (event and screen-view tracking). It sends nothing anywhere:
// each call is written to android.util.Log and kept in an in-memory list for inspection.
package com.prilato.billieeilishsong;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class Analytics {

	private static final String TAG = "Analytics";

	private static final List<String> events = new ArrayList<String>();

	private Analytics() {
	}

	public static void logEvent( String category, String action, String label ) {
		record( "event " + category + "/" + action + "/" + label );
	}

	/**
	 * One screen view: the screen's title and type.
	 */
	public static void logScreen( String title, String type ) {
		record( "screen " + type + "/" + title );
	}

	/**
	 * A copy of everything logged so far, oldest first.
	 */
	public static synchronized List<String> getEvents() {
		return new ArrayList<String>( events );
	}

	private static synchronized void record( String entry ) {
		events.add( entry );
		Log.d( TAG, entry );
	}
}
