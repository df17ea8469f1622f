package com.prilato.billieeilishsong;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every 500 ms on the main looper between start() and stop(). The first tick comes
 * 500 ms after start(); starting again while running changes nothing.
 */
public class BlinkController {

	private static final long INTERVAL_MILLIS = 500L;

	private final Handler handler = new Handler( Looper.getMainLooper() );

	private final Runnable tick;

	private boolean running;

	private final Runnable loop = new Runnable() {

		@Override
		public final void run() {
			if ( !running )
				return;
			tick.run();
			handler.postDelayed( this, INTERVAL_MILLIS );
		}
	};

	public BlinkController( Runnable tick ) {
		this.tick = tick;
	}

	public void start() {
		if ( running )
			return;
		running = true;
		handler.postDelayed( loop, INTERVAL_MILLIS );
	}

	public void stop() {
		running = false;
		handler.removeCallbacks( loop );
	}
}
