package com.prilato.billieeilishsong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * The Android system's part under Robolectric: one instance of each service, started intents
 * delivered to it, binds answered with its binder, a service that stops itself destroyed, and the
 * main looper and the clock run while the services' own threads work.
 */
final class AppHost {

	final Application app = RuntimeEnvironment.getApplication();

	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

	private final Map<String, Integer> lastStartIds = new HashMap<>();

	private final Set<String> bound = new HashSet<>();

	/**
	 * Robolectric lists a bind's intent among the started ones; these intents only ever bind.
	 */
	private final List<Intent> bindOnly = new ArrayList<>();

	private int startId;

	AppHost() {
		// Each test is a new process: the support library's broadcast manager outlives Robolectric's
		// application, so the receivers of an earlier test's screens and services go with it.
		ReflectionHelpers.setStaticField( LocalBroadcastManager.class, "mInstance", null );
		// The device plays every source for two seconds, as long as the tone assets last.
		ShadowMediaPlayer.setMediaInfoProvider( new ShadowMediaPlayer.MediaInfoProvider() {

			@Override
			public ShadowMediaPlayer.MediaInfo get( DataSource source ) {
				return new ShadowMediaPlayer.MediaInfo( 2000, 0 );
			}
		} );
		Intent start = new Intent( "com.prilato.billieeilishsong.audio.action.START", null, app, AudioService.class );
		Intent cache = new Intent( app, AudioCacheService.class );
		bindOnly.add( start );
		bindOnly.add( cache );
		bindable( AudioService.class, start, new Intent( "com.prilato.billieeilishsong.audio.action.PLAY", null, app,
				AudioService.class ) );
		bindable( AudioCacheService.class, cache );
	}

	@SuppressWarnings( "unchecked" )
	<T extends Service> T service( Class<T> type ) {
		ServiceController<? extends Service> controller = services.get( type.getName() );
		if ( controller == null ) {
			controller = Robolectric.buildService( type ).create();
			services.put( type.getName(), controller );
		}
		return (T) controller.get();
	}

	private void bindable( Class<? extends Service> type, Intent... intents ) {
		Service service = service( type );
		bound.add( type.getName() );
		for ( Intent intent : intents ) {
			shadowOf( app ).setComponentNameAndServiceForBindServiceForIntent( intent,
					new ComponentName( app, type ), service.onBind( intent ) );
		}
	}

	/**
	 * Runs the app for the given time.
	 */
	void run( long millis ) throws Exception {
		runUntil( new Callable<Boolean>() {

			@Override
			public Boolean call() {
				return false;
			}
		}, millis );
	}

	/**
	 * Runs the app until the condition holds or the time is up; returns the condition.
	 */
	boolean runUntil( Callable<Boolean> condition, long millis ) throws Exception {
		long deadline = System.currentTimeMillis() + millis;
		while ( true ) {
			shadowOf( Looper.getMainLooper() ).idle();
			Intent intent;
			while ( ( intent = shadowOf( app ).getNextStartedService() ) != null )
				deliver( intent );
			stopSelfStopped();
			shadowOf( Looper.getMainLooper() ).idle();
			if ( condition.call() )
				return true;
			if ( System.currentTimeMillis() > deadline )
				return false;
			Thread.sleep( 20 );
			// The device's clock moves on with the real one, so players reach their tracks' ends.
			shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 20 ) );
		}
	}

	@SuppressWarnings( "unchecked" )
	private void deliver( Intent intent ) throws Exception {
		for ( Intent bind : bindOnly ) {
			if ( bind.filterEquals( intent ) )
				return;
		}
		String name = intent.getComponent().getClassName();
		service( (Class<? extends Service>) Class.forName( name ) );
		startId++;
		lastStartIds.put( name, startId );
		services.get( name ).withIntent( intent ).startCommand( 0, startId );
	}

	/**
	 * As Android does, stopSelf(startId) ends an unbound service only for its latest start.
	 */
	private void stopSelfStopped() {
		Iterator<Map.Entry<String, ServiceController<? extends Service>>> it = services.entrySet().iterator();
		while ( it.hasNext() ) {
			Map.Entry<String, ServiceController<? extends Service>> entry = it.next();
			ShadowService shadow = shadowOf( entry.getValue().get() );
			Integer last = lastStartIds.get( entry.getKey() );
			if ( !bound.contains( entry.getKey() ) && shadow.isStoppedBySelf()
					&& ( shadow.getStopSelfId() == 0 || last == null || shadow.getStopSelfId() == last ) ) {
				entry.getValue().destroy();
				it.remove();
			}
		}
	}
}
