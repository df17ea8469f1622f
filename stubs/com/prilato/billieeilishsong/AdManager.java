// STAND-IN for the ad service (banner ads in a screen's ad container). It shows no ads: the
// container is kept GONE, and the calls are only logged.
package com.prilato.billieeilishsong;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {

	private static final String TAG = "AdManager";

	private AdManager() {
	}

	public static void loadAds( Activity activity, LinearLayout container ) {
		if ( container != null )
			container.setVisibility( View.GONE );
		Log.d( TAG, "loadAds for " + activity.getClass().getSimpleName() );
	}

	public static void refreshAds() {
		Log.d( TAG, "refreshAds" );
	}
}
