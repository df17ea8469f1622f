package com.prilato.billieeilishsong;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Reads colors and resources from the current theme, and screen facts.
 */
public final class ThemeUtils {

	/**
	 * Used by getActiveColor when the toolbar style has no primary text color: white at 0xDF alpha.
	 */
	private static final int DEFAULT_ACTIVE_COLOR = 0xDFFFFFFF;

	private ThemeUtils() {
	}

	/**
	 * The color the theme attribute gives (a color or a color resource), 0 if it gives none.
	 */
	public static int getColorAttribute( Context context, int attrResId ) {
		TypedArray a = context.obtainStyledAttributes( new int[]{ attrResId } );
		try {
			return a.getColor( 0, 0 );
		} finally {
			a.recycle();
		}
	}

	/**
	 * The resource id the theme attribute points to, 0 if none.
	 */
	public static int getResourceAttribute( Context context, int attrResId ) {
		TypedArray a = context.obtainStyledAttributes( new int[]{ attrResId } );
		try {
			return a.getResourceId( 0, 0 );
		} finally {
			a.recycle();
		}
	}

	/**
	 * { textColorPrimary, textColorSecondary } as set by the theme overlay themeResId (or its
	 * parents); 0 for each one it does not set.
	 */
	public static int[] getToolbarStyle( Context context, int themeResId ) {
		// obtainStyledAttributes needs the attributes in ascending id order.
		TypedArray a = context.obtainStyledAttributes( themeResId,
				new int[]{ android.R.attr.textColorPrimary, android.R.attr.textColorSecondary } );
		try {
			return new int[]{ a.getColor( 0, 0 ), a.getColor( 1, 0 ) };
		} finally {
			a.recycle();
		}
	}

	public static int getActiveColor( int[] style ) {
		return style[ 0 ] != 0 ? style[ 0 ] : DEFAULT_ACTIVE_COLOR;
	}

	/**
	 * The style's secondary text color, or activeColor at half its alpha.
	 */
	public static int getInactiveColor( int[] style, int activeColor ) {
		if ( style[ 1 ] != 0 )
			return style[ 1 ];
		int alpha = ( activeColor >>> 24 ) / 2;
		return ( alpha << 24 ) | ( activeColor & 0x00FFFFFF );
	}

	public static boolean isTablet( Context context ) {
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	/**
	 * Screen width in pixels.
	 */
	public static int getScreenWidth( Context context ) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
