package com.prilato.billieeilishsong;

import java.util.Locale;

public class TimeFormatter {

	/**
	 * "m:ss" below one hour, "h:mm:ss" from one hour. Example: 0 gives "0:00", 215000 gives
	 * "3:35" and 3723000 gives "1:02:03".
	 */
	static String format( int millis ) {
		int totalSeconds = millis / 1000;
		int hours = totalSeconds / 3600;
		int minutes = ( totalSeconds % 3600 ) / 60;
		int seconds = totalSeconds % 60;
		if ( hours > 0 )
			return String.format( Locale.US, "%d:%02d:%02d", hours, minutes, seconds );
		return String.format( Locale.US, "%d:%02d", minutes, seconds );
	}
}
