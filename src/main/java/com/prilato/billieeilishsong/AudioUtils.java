package com.prilato.billieeilishsong;

import android.content.Context;

/**
 * Small helpers for the audio screens.
 */
public final class AudioUtils {

	private AudioUtils() {
	}

	/**
	 * The theme's colorAccent, 0 if the theme has none.
	 */
	public static int getAccentColor( Context context ) {
		return ThemeUtils.getColorAttribute( context, R.attr.colorAccent );
	}

	/**
	 * The app's label as the launcher shows it. accentColor does not change the text.
	 */
	public static String getAppTitle( Context context, int accentColor ) {
		return context.getApplicationInfo().loadLabel( context.getPackageManager() ).toString();
	}
}
