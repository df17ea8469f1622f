/*
 * Opens whatever activity the manifest marks as the launcher, under Robolectric with a
 * StreamServer on port 8765, and runs the host for 3000 ms so startup work can finish. It then
 * lays the window out at 480 x 800, prints the action bar title and every visible non-empty text,
 * and renders the same view tree into a PNG bitmap. The server is stopped in the finally block, so
 * it stops even when a step throws.
 */
package com.prilato.billieeilishsong;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as its launcher icon would, with the stream server stand-in up: prints the texts
 * on the screen and writes the screen to target/screen.png. Run: mvn test -Dtest=Launch
 */
@RunWith( RobolectricTestRunner.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
public class Launch {

	@Test
	public void launch() throws Exception {
		StreamServer server = new StreamServer( 8765 );
		server.start();
		try {
			AppHost host = new AppHost();
			// The class comes from the package manager's launch intent rather than being fixed,
			// and is loaded by name; asSubclass throws ClassCastException if it is not an
			// Activity.
			Intent intent = host.app.getPackageManager().getLaunchIntentForPackage( host.app.getPackageName() );
			Activity activity = Robolectric.buildActivity(
					Class.forName( intent.getComponent().getClassName() ).asSubclass( Activity.class ), intent )
					.setup().get();
			host.run( 3000 );
			// This cast assumes the launcher activity is an AppCompatActivity with a support
			// action bar; otherwise the line throws.
			System.out.println( "== " + ( (AppCompatActivity) activity ).getSupportActionBar().getTitle() );
			View root = activity.getWindow().getDecorView();
			// The explicit measure and layout give every view a size matching the bitmap below;
			// drawing a view that was never laid out would paint nothing.
			root.measure( View.MeasureSpec.makeMeasureSpec( 480, View.MeasureSpec.EXACTLY ),
					View.MeasureSpec.makeMeasureSpec( 800, View.MeasureSpec.EXACTLY ) );
			root.layout( 0, 0, 480, 800 );
			printTexts( root );
			Bitmap bitmap = Bitmap.createBitmap( 480, 800, Bitmap.Config.ARGB_8888 );
			root.draw( new Canvas( bitmap ) );
			// The path is relative to the working directory, which under Maven is the project
			// root.
			FileOutputStream out = new FileOutputStream( "target/screen.png" );
			bitmap.compress( Bitmap.CompressFormat.PNG, 100, out );
			out.close();
			System.out.println( "== screen written to target/screen.png" );
		} finally {
			server.stop();
		}
	}

	/**
	 * Walks the tree depth first; a view that is not VISIBLE is skipped along with its whole
	 * subtree, because its children are never visited. Buttons are TextViews, so their labels
	 * print too.
	 */
	private static void printTexts( View view ) {
		if ( view.getVisibility() != View.VISIBLE )
			return;
		if ( view instanceof TextView && ( (TextView) view ).getText().length() > 0 )
			System.out.println( ( (TextView) view ).getText() );
		if ( view instanceof ViewGroup ) {
			for ( int i = 0; i < ( (ViewGroup) view ).getChildCount(); i++ )
				printTexts( ( (ViewGroup) view ).getChildAt( i ) );
		}
	}
}
