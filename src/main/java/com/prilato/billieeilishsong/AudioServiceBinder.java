package com.prilato.billieeilishsong;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Local binder handed out by the audio and cache services. It holds the service only weakly, so a
 * client that keeps the binder does not keep a destroyed service alive.
 */
public class AudioServiceBinder<T> extends Binder {

	public final WeakReference<T> serviceRef;

	AudioServiceBinder( T service ) {
		serviceRef = new WeakReference<T>( service );
	}
}
