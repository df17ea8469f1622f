package com.prilato.billieeilishsong;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the content through the setContentView() hook, then
 * sets up the toolbar (R.id.toolbar in the screen's layout) as the action bar, with up navigation
 * when a parent screen is reachable. The screen view is logged once, and onDelayedAdLoad runs
 * once, a short delay after the first resume.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Delay in ms between the first onResume and onDelayedAdLoad.
	 */
	private static final long DELAYED_AD_LOAD_MS = 500L;

	private final Handler handler = new Handler( Looper.getMainLooper() );

	private boolean toolbarReady;

	private boolean swatchDelivered;

	private boolean delayedAdLoadPosted;

	private final Runnable delayedAdLoad = new Runnable() {

		@Override
		public final void run() {
			onDelayedAdLoad();
		}
	};

	/**
	 * Sets the layout; called from onCreate before the toolbar is looked up.
	 */
	protected abstract void setContentView();

	protected String getActivityTitleForAnalytics() {
		CharSequence title = getTitle();
		return title != null ? title.toString() : getClass().getSimpleName();
	}

	protected String getActivityTypeForAnalytics() {
		return getClass().getSimpleName();
	}

	/**
	 * True when the screen sets its window colors itself.
	 */
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Class names of the screens that up navigation may return to, first match wins.
	 */
	public String[] getParentClassNamesArray() {
		return new String[ 0 ];
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Called once per activity, a short delay after the first onResume.
	 */
	public void onDelayedAdLoad() {
	}

	/**
	 * Receives the toolbar's background (colorPrimary) and accent (colorAccent) colors from the
	 * theme, -1 for each one the theme does not set. Called once, after the subclass's onCreate
	 * has finished, so the views it inflated there can be found.
	 */
	protected void onToolbarSwatchReady( int swatchColor, int accentColor ) {
	}

	protected void setToolbarTitle( int resId ) {
		setTitle( resId );
	}

	/**
	 * For subclasses that have filled the menu themselves: result is their own answer, and the
	 * menu is shown only when both agree.
	 */
	protected boolean onCreateOptionsMenu( MenuInflater inflater, Menu menu, boolean result ) {
		return super.onCreateOptionsMenu( menu ) && result;
	}

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView();

		if ( isToolbarEnabled() ) {
			Toolbar toolbar = (Toolbar) findViewById( R.id.toolbar );
			if ( toolbar != null ) {
				setSupportActionBar( toolbar );
				ActionBar actionBar = getSupportActionBar();
				if ( actionBar != null ) {
					boolean up = isParentReachable();
					actionBar.setDisplayHomeAsUpEnabled( up );
					actionBar.setHomeButtonEnabled( up );
				}
				toolbarReady = true;
			}
		}

		// A recreated activity (rotation) is the same screen view.
		if ( savedInstanceState == null )
			Analytics.logScreen( getActivityTitleForAnalytics(), getActivityTypeForAnalytics() );
	}    // onCreate

	@Override
	protected void onPostCreate( Bundle savedInstanceState ) {
		super.onPostCreate( savedInstanceState );
		if ( toolbarReady && !swatchDelivered ) {
			swatchDelivered = true;
			onToolbarSwatchReady( resolveThemeColor( R.attr.colorPrimary ),
					resolveThemeColor( R.attr.colorAccent ) );
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if ( !delayedAdLoadPosted ) {
			delayedAdLoadPosted = true;
			handler.postDelayed( delayedAdLoad, DELAYED_AD_LOAD_MS );
		}
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks( delayedAdLoad );
		super.onDestroy();
	}

	/**
	 * Up goes to the first reachable parent screen, brought to the front; without one the screen
	 * finishes.
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		if ( item.getItemId() == android.R.id.home ) {
			Class<?> parent = ParentChecker.findParent( this );
			if ( parent != null ) {
				Intent intent = new Intent( this, parent );
				intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
				startActivity( intent );
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected( item );
	}

	private int resolveThemeColor( int attrResId ) {
		int color = ThemeUtils.getColorAttribute( this, attrResId );
		return color != 0 ? color : -1;
	}

	/**
	 * Tells whether an activity has a parent screen it can go up to.
	 */
	public static class ParentChecker {

		/**
		 * themeName names the theme family the caller runs in; the answer does not depend on it.
		 */
		public boolean isReachable( AndromoActivity activity, String themeName ) {
			return findParent( activity ) != null;
		}

		/**
		 * The first class in getParentClassNamesArray that loads and is not the activity's own
		 * class, or null.
		 */
		static Class<?> findParent( AndromoActivity activity ) {
			String[] names = activity.getParentClassNamesArray();
			if ( names == null )
				return null;
			for ( String name : names ) {
				if ( name == null || name.equals( activity.getClass().getName() ) )
					continue;
				try {
					return Class.forName( name );
				} catch ( ClassNotFoundException e ) {
					// Not in this build; try the next one.
				}
			}
			return null;
		}
	}    // public static class ParentChecker
}
