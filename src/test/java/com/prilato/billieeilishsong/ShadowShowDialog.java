package com.prilato.billieeilishsong;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ActivityReflector;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's part: Android prepares a dialog at every show, Robolectric only when it makes one. A
 * dialog already made is prepared here as Activity.showDialog does (the bundle form, which calls
 * the plain one), then Robolectric shows it.
 */
@Implements( Activity.class )
public class ShadowShowDialog extends ShadowActivity {

	@Implementation
	@Override
	protected boolean showDialog( int id, Bundle bundle ) {
		Dialog dialog = getDialogById( id );
		if ( dialog != null )
			reflector( ActivityReflector.class, realActivity ).onPrepareDialog( id, dialog, bundle );
		return super.showDialog( id, bundle );
	}
}
