/*
 * Checks AspectRatioImageView's measuring and ColumnGridLayoutManager's choice of columns under
 * Robolectric. The image helper gives each view a 100 x 200 drawable, so every fitted size keeps a
 * 1:2 width to height ratio. columnsAt puts a RecyclerView of a given pixel width into an activity
 * and reads the span count once the main looper has run layout; the screen qualifiers on each test
 * decide between the tablet and phone cases.
 */
package com.prilato.billieeilishsong;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith( RobolectricTestRunner.class )
public class ComponentsTest {

	/**
	 * The parent id and the ratio go in together, and the same value is used for both the width
	 * and height ratio.
	 */
	private static AspectRatioImageView image( Activity activity, String fit, String parentId, String ratio ) {
		Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute( R.attr.aspectFit, fit );
		if ( parentId != null ) {
			attrs.addAttribute( R.attr.aspectParentId, parentId );
			attrs.addAttribute( R.attr.aspectWidthRatio, ratio );
			attrs.addAttribute( R.attr.aspectHeightRatio, ratio );
		}
		AttributeSet set = attrs.build();
		AspectRatioImageView view = new AspectRatioImageView( activity, set );
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth( 100 );
		drawable.setIntrinsicHeight( 200 );
		view.setImageDrawable( drawable );
		return view;
	}

	private static int exactly( int size ) {
		return View.MeasureSpec.makeMeasureSpec( size, View.MeasureSpec.EXACTLY );
	}

	@Test
	public void aspectRatioImageViewFitsItsDrawable() {
		Activity activity = Robolectric.setupActivity( Activity.class );
		AspectRatioImageView both = image( activity, "width|height", null, null );
		both.measure( exactly( 300 ), exactly( 400 ) );
		// Both bounds apply, so the tighter one wins: 400 of height at 1:2 needs only 200 of the
		// 300 width.
		assertEquals( 200, both.getMeasuredWidth() );
		assertEquals( 400, both.getMeasuredHeight() );

		AspectRatioImageView width = image( activity, "width", null, null );
		// With the height unspecified only the width binds: 300 wide gives 2 x 300 = 600 tall.
		width.measure( exactly( 300 ), View.MeasureSpec.makeMeasureSpec( 0, View.MeasureSpec.UNSPECIFIED ) );
		assertEquals( 300, width.getMeasuredWidth() );
		assertEquals( 600, width.getMeasuredHeight() );

		// The ancestor is 400 x 400 and the ratio 0.5: the image fits in 200 x 200.
		FrameLayout parent = new FrameLayout( activity );
		// The id the aspectParentId attribute names as "@id/recycler", so this frame is the
		// ancestor whose size caps the image.
		parent.setId( R.id.recycler );
		parent.setLayoutParams( new FrameLayout.LayoutParams( 400, 400 ) );
		AspectRatioImageView capped = image( activity, "width|height", "@id/recycler", "0.5" );
		parent.addView( capped );
		capped.measure( exactly( 300 ), exactly( 400 ) );
		assertEquals( 100, capped.getMeasuredWidth() );
		assertEquals( 200, capped.getMeasuredHeight() );

		// Fitting the width alone keeps to the ancestor's limit too.
		AspectRatioImageView cappedWidth = image( activity, "width", "@id/recycler", "0.5" );
		parent.addView( cappedWidth );
		cappedWidth.measure( exactly( 300 ), exactly( 400 ) );
		// The 300 width is cut to 200, and the height follows the drawable at twice that, 400.
		assertEquals( 200, cappedWidth.getMeasuredWidth() );
		assertEquals( 400, cappedWidth.getMeasuredHeight() );
	}

	private static int columnsAt( int recyclerWidth ) {
		Activity activity = Robolectric.setupActivity( Activity.class );
		RecyclerView recyclerView = new RecyclerView( activity );
		// Asks for 2 columns; the tablet test expects the manager to replace this count.
		GridLayoutManager manager = new ColumnGridLayoutManager( activity, 2 );
		recyclerView.setLayoutManager( manager );
		FrameLayout frame = new FrameLayout( activity );
		frame.addView( recyclerView, new FrameLayout.LayoutParams( recyclerWidth, 600 ) );
		activity.setContentView( frame );
		// Runs the pending layout so the span count reflects the measured list width.
		ShadowLooper.idleMainLooper();
		return manager.getSpanCount();
	}

	// An 800-pixel screen gives two cells of 400: a 1600-pixel list is nearest that with 4 columns.
	@Test
	@Config( qualifiers = "sw800dp-w800dp-h1280dp-mdpi" )
	public void columnGridPicksTheColumnsNearestTheCellWidthOnATablet() {
		assertEquals( 4, columnsAt( 1600 ) );
	}

	@Test
	@Config( qualifiers = "w400dp-h800dp-mdpi" )
	public void columnGridKeepsTheRequestedColumnsOnAPhone() {
		assertEquals( 2, columnsAt( 1600 ) );
	}
}
