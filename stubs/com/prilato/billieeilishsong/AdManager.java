// STAND-IN for the ad service (banner ads in a screen's ad container). It shows no ads: the
// container is kept GONE, and the calls are only counted and logged.
package com.prilato.billieeilishsong;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {

	private static final String TAG = "AdManager";

	private static int loadCount;

	private static int refreshCount;

	private AdManager() {
	}

	public static synchronized void loadAds( Activity activity, LinearLayout container ) {
		loadCount++;
		if ( container != null )
			container.setVisibility( View.GONE );
		Log.d( TAG, "loadAds #" + loadCount + " for " + activity.getClass().getSimpleName() );
	}

	public static synchronized void refreshAds() {
		refreshCount++;
		Log.d( TAG, "refreshAds #" + refreshCount );
	}

	public static synchronized int getLoadCount() {
		return loadCount;
	}

	public static synchronized int getRefreshCount() {
		return refreshCount;
	}
}
