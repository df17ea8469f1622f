/*
 * Uses the song screen's context menu with group ids 1 to 3 and row positions to set sounds.
 * Shadows for permissions, app ops, telephony, external storage and the content resolver stand
 * behind it. setUp mounts storage, starts StreamServer, grants storage permission, opens the
 * screen, gives it a GSM radio and waits for three rows. Results are read from the resolver's
 * recorded inserts, the bytes written to streams registered per row, and RingtoneManager's
 * defaults, which are polled because the setting finishes after the menu call.
 */
package com.prilato.billieeilishsong;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.MediaStore.MediaColumns;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Ringtones: context groups 1 to 3 ask for the write-settings and storage permissions
 * as needed and have SetRingtoneService copy the track and make it the default sound.
 */
@RunWith( RobolectricTestRunner.class )
public class RingtoneTest {

	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

	private StreamServer server;

	private AppHost host;

	private ActivityController<Audio547317> screen;

	private Audio547317 activity;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState( Environment.MEDIA_MOUNTED );
		host = new AppHost();
		server = new StreamServer( Uri.parse( host.app.getString( R.string.live_stream_url ) ).getPort() );
		server.start();
		// Storage permission starts granted; a test that needs otherwise denies it.
		shadowOf( host.app ).grantPermissions( STORAGE );
		screen = Robolectric.buildActivity( Audio547317.class ).setup();
		activity = screen.get();
		// A GSM radio lets ringtones be set until a test removes it.
		phone( TelephonyManager.PHONE_TYPE_GSM );
		RecyclerView list = (RecyclerView) activity.findViewById( R.id.recycler );
		assertTrue( host.runUntil( () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3, 10000 ) );
	}

	@After
	public void tearDown() {
		screen.pause().stop().destroy();
		server.stop();
	}

	/**
	 * Each type gets a media store row in its own folder holding the asset's bytes, and the row
	 * becomes the default sound of that type.
	 */
	@Test
	public void assetBecomesAlarmNotificationAndRingtone() throws Exception {
		int[] types = { TYPE_ALARM, TYPE_NOTIFICATION, TYPE_RINGTONE };
		String[] folders = { Environment.DIRECTORY_ALARMS, Environment.DIRECTORY_NOTIFICATIONS,
				Environment.DIRECTORY_RINGTONES };
		String[] columns = { AudioColumns.IS_ALARM, AudioColumns.IS_NOTIFICATION, AudioColumns.IS_RINGTONE };
		// Group 3 maps to alarm, 2 to notification and 1 to ringtone. Row 0 is First Tone from
		// track1.wav. Each pass inserts the next row, numbered 1 to 3, so its stream is registered
		// before the menu call.
		for ( int i = 0; i < 3; i++ ) {
			ByteArrayOutputStream file = expectRow( i + 1 );
			menu( 3 - i, 0 );
			assertEquals( row( i + 1 ), awaitSound( types[ i ] ) );
			assertArrayEquals( asset( "track1.wav" ), file.toByteArray() );
			// The i-th recorded insert belongs to the i-th pass.
			ContentValues values = shadowOf( host.app.getContentResolver() ).getInsertStatements().get( i ).getContentValues();
			assertEquals( "First Tone.wav", values.getAsString( MediaColumns.DISPLAY_NAME ) );
			assertEquals( folders[ i ], values.getAsString( MediaColumns.RELATIVE_PATH ) );
			assertTrue( values.getAsBoolean( columns[ i ] ) );
		}
	}

	/**
	 * Without write-settings permission a confirmation leads to the system's settings screen; its
	 * return with the permission resumes the saved request.
	 */
	@Test
	public void writeSettingsScreenIsAskedForAndItsReturnResumes() throws Exception {
		// MODE_ERRORED refuses the write-settings op, so the screen asks for confirmation and then
		// opens the settings screen for this package with request code 50.
		writeSettings( AppOpsManager.MODE_ERRORED );
		menu( 3, 0 );
		confirm( "Setting the sound needs permission to modify system settings." );
		ShadowActivity.IntentForResult asked = shadowOf( activity ).getNextStartedActivityForResult();
		assertEquals( Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.intent.getAction() );
		assertEquals( Uri.parse( "package:com.prilato.billieeilishsong" ), asked.intent.getData() );
		assertEquals( 50, asked.requestCode );

		// Allowing the op before the result arrives makes the resume succeed even though the
		// result code is RESULT_CANCELED.
		expectRow( 1 );
		writeSettings( AppOpsManager.MODE_ALLOWED );
		shadowOf( activity ).receiveResult( asked.intent, Activity.RESULT_CANCELED, null );
		assertEquals( row( 1 ), awaitSound( TYPE_ALARM ) );
	}

	/**
	 * Without storage permission it is requested, straight away or after the rationale; a grant
	 * sets the requested row's sound, a refusal drops the request so a late return resumes nothing.
	 */
	@Test
	public void storagePermissionIsRequestedAndARefusalDropsTheRequest() throws Exception {
		shadowOf( host.app ).denyPermissions( STORAGE );
		// Group 2, row 1 asks for Second Tone as the notification sound; the request code equals
		// the group.
		menu( 2, 1 );
		ShadowActivity.PermissionsRequest request = shadowOf( activity ).getLastRequestedPermission();
		assertEquals( 2, request.requestCode );
		assertArrayEquals( new String[] { STORAGE }, request.requestedPermissions );
		ByteArrayOutputStream file = expectRow( 1 );
		activity.onRequestPermissionsResult( 2, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED } );
		assertEquals( row( 1 ), awaitSound( TYPE_NOTIFICATION ) );
		assertArrayEquals( asset( "track2.wav" ), file.toByteArray() );

		// With a rationale due, a dialog comes first, and confirming it sends the request with
		// code 3.
		shadowOf( host.app.getPackageManager() ).setShouldShowRequestPermissionRationale( STORAGE, true );
		menu( 3, 0 );
		AlertDialog rationale = confirm( "Saving the sound needs permission to write to storage." );
		request = shadowOf( activity ).getLastRequestedPermission();
		assertEquals( 3, request.requestCode );
		// The denial drops the request, so the later code-50 result opens no dialog, sends no
		// request and sets no alarm within 500 ms.
		activity.onRequestPermissionsResult( 3, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED } );
		activity.onActivityResult( 50, Activity.RESULT_OK, null );
		host.run( 500 );
		assertSame( rationale, ShadowDialog.getLatestDialog() );
		assertSame( request, shadowOf( activity ).getLastRequestedPermission() );
		assertNull( sound( TYPE_ALARM ) );
	}

	/**
	 * A live stream, unmounted storage and a ringtone without a phone radio each give their toast.
	 */
	@Test
	public void liveStreamNoStorageAndNoRadioSetNothing() throws Exception {
		// Group 3, row 2 is Live Radio. Each refusal is checked by its own toast, and afterwards
		// no insert and no default exist.
		menu( 3, 2 );
		assertEquals( "A live stream can't be set as alarm sound.", ShadowToast.getTextOfLatestToast() );
		phone( TelephonyManager.PHONE_TYPE_NONE );
		menu( 1, 0 );
		assertEquals( "This device has no phone radio: a ringtone can't be set.", ShadowToast.getTextOfLatestToast() );
		ShadowEnvironment.setExternalStorageState( Environment.MEDIA_UNMOUNTED );
		menu( 2, 0 );
		assertEquals( "No external storage: the notification sound can't be set.", ShadowToast.getTextOfLatestToast() );
		host.run( 500 );
		assertTrue( shadowOf( host.app.getContentResolver() ).getInsertStatements().isEmpty() );
		for ( int type : new int[] { TYPE_ALARM, TYPE_NOTIFICATION, TYPE_RINGTONE } )
			assertNull( sound( type ) );
	}

	/**
	 * The external audio content URI with the row number appended as its id.
	 */
	private static Uri row( int number ) {
		return ContentUris.withAppendedId( MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, number );
	}

	/**
	 * Robolectric's resolver numbers inserted rows from 1 and writes a row's file to the stream
	 * registered for it.
	 */
	private ByteArrayOutputStream expectRow( int number ) {
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		shadowOf( host.app.getContentResolver() ).registerOutputStream( row( number ), file );
		return file;
	}

	private Uri awaitSound( int type ) throws Exception {
		// runUntil's result is not checked here; the caller asserts on the value returned, which
		// stays null on a timeout.
		host.runUntil( () -> sound( type ) != null, 10000 );
		return sound( type );
	}

	private Uri sound( int type ) {
		return RingtoneManager.getActualDefaultRingtoneUri( activity, type );
	}

	private static byte[] asset( String name ) throws Exception {
		// The path is relative to the working directory, which is the project root under Maven.
		return Files.readAllBytes( Paths.get( "src/main/assets/Audio547317", name ) );
	}

	private AlertDialog confirm( String message ) throws Exception {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals( message, ( (TextView) dialog.findViewById( android.R.id.message ) ).getText().toString() );
		// The positive click is followed by run(0), so work the click posts runs before the test
		// goes on.
		dialog.getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
		host.run( 0 );
		return dialog;
	}

	private void writeSettings( int mode ) {
		shadowOf( (AppOpsManager) activity.getSystemService( Context.APP_OPS_SERVICE ) )
				.setMode( AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), mode );
	}

	private void phone( int type ) {
		shadowOf( (TelephonyManager) activity.getSystemService( Context.TELEPHONY_SERVICE ) ).setPhoneType( type );
	}

	/**
	 * The item's id is the row position and its group selects the sound type.
	 */
	private void menu( int group, int row ) {
		RoboMenuItem item = new RoboMenuItem( row );
		item.setGroupId( group );
		activity.onContextItemSelected( item );
	}
}
