/*
 * Sizes an image view so its drawable keeps its proportions, optionally capped at a fraction of a
 * chosen ancestor's size. The constructor reads fit flags, an ancestor id and two ratios from XML
 * attributes. onMeasure first narrows the content space by that ancestor, then derives width and
 * height from the drawable's intrinsic proportions and passes them on to ImageView as specs.
 * Without a fit flag, a drawable, or a known intrinsic size, the plain ImageView measure is used.
 */
package com.prilato.billieeilishsong;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView
  extends ImageView
{
  private final double heightRatio;
  private final boolean fitHeight;
  private final boolean fitWidth;
  private final int parentViewId;
  private final double widthRatio;
  
  public AspectRatioImageView(Context context, AttributeSet attrs) {this(context, attrs, 0);}
  
  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
    // aspectFit is read as bit flags: bit 1 fits the width, bit 2 the height, so 3 sets both and 0
    // neither.
    fitWidth = ((attributes.getInt(R.styleable.AspectRatioImageView_aspectFit, 0) & 0x1) == 1);
    fitHeight = ((attributes.getInt(R.styleable.AspectRatioImageView_aspectFit, 0) & 0x2) == 2);
    // -1 stands for no ancestor and turns the ancestor limit off.
    parentViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_aspectParentId, -1);
    // Both ratios default to 1.0; if both stay 1.0 the ancestor limit is skipped even when an id
    // is given.
    widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1.0F);
    heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1.0F);
    attributes.recycle();
  }
  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    int horizontalPadding = getPaddingLeft() + getPaddingRight();
    int verticalPadding = getPaddingTop() + getPaddingBottom();
    // Spec size minus padding; this goes negative when the padding exceeds the spec size.
    double maxWidth = View.MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
    double maxHeight = View.MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
    // limit the size to a fraction of the size of the ancestor with the given id
    if ((parentViewId != -1) && ((widthRatio != 1.0D) || (heightRatio != 1.0D)))
    {
      ViewParent parent = getParent();
      // Walks up from the direct parent to the first ancestor with the id; a parent that is not a
      // View ends the search with no limit.
      for (;;)
      {
        View view = (parent instanceof View) ? (View)parent : null;
        if (view == null) {
          break;
        }
        if (view.getId() == parentViewId)
        {
          ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
          if (layoutParams != null)
          {
            // A positive layout size is fixed pixels; MATCH_PARENT and WRAP_CONTENT are negative
            // constants, so the ancestor's last measured size is used instead, for the height as
            // well.
            double parentWidth = layoutParams.width > 0 ? layoutParams.width : view.getMeasuredWidth();
            // For example, an ancestor 1000 wide, widthRatio 0.5 and 20 padding give a limit of
            // 480.
            double limitWidth = parentWidth * widthRatio - horizontalPadding;
            double limitHeight;
            if (layoutParams.height > 0)
            {
              double parentHeight = layoutParams.height;
              limitHeight = parentHeight * heightRatio - verticalPadding;
            }
            else
            {
              double parentHeight = view.getMeasuredHeight();
              limitHeight = parentHeight * heightRatio - verticalPadding;
            }
            // A limit only shrinks the space; one that is zero, negative or looser than the spec
            // is ignored.
            if ((limitWidth > 0.0D) && (maxWidth > limitWidth)) {
              maxWidth = limitWidth;
            }
            if ((limitHeight > 0.0D) && (maxHeight > limitHeight)) {
              maxHeight = limitHeight;
            }
          }
          break;
        }
        parent = view.getParent();
      }
    }
    Drawable drawable = getDrawable();
    if (drawable != null)
    {
      if ((fitWidth) && (fitHeight))
      {
        double intrinsicWidth = drawable.getIntrinsicWidth();
        double intrinsicHeight = drawable.getIntrinsicHeight();
        // Drawables without an intrinsic size report -1, which falls back to the unchanged specs.
        if ((intrinsicWidth > 0.0D) && (intrinsicHeight > 0.0D))
        {
          // Math.abs keeps the scale non-negative when padding made the space negative. For
          // example, 600x400 space and a 300x100 drawable give scales 2 and 4; the smaller, 2,
          // yields 600x200 plus padding, both EXACTLY.
          double widthScale = Math.abs(maxWidth / intrinsicWidth);
          double scale = Math.min(widthScale, Math.abs(maxHeight / intrinsicHeight));
          // Adding 0.5 before the int cast rounds to the nearest pixel.
          super.onMeasure(View.MeasureSpec.makeMeasureSpec((int)(intrinsicWidth * scale + 0.5D) + horizontalPadding, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec((int)(intrinsicHeight * scale + 0.5D) + verticalPadding, View.MeasureSpec.EXACTLY));
          return;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        return;
      }
      if (fitWidth)
      {
        double intrinsicWidth = drawable.getIntrinsicWidth();
        if (intrinsicWidth > 0.0D)
        {
          double intrinsicHeight = drawable.getIntrinsicHeight();
          // Width keeps the spec's mode within the available width and height follows it. For
          // example, 300 wide with a 100x50 drawable gives 150 plus vertical padding.
          super.onMeasure(View.MeasureSpec.makeMeasureSpec((int)(maxWidth + 0.5D) + horizontalPadding, View.MeasureSpec.getMode(widthMeasureSpec)), View.MeasureSpec.makeMeasureSpec((int)(maxWidth * intrinsicHeight / intrinsicWidth + 0.5D) + verticalPadding, View.MeasureSpec.EXACTLY));
          return;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        return;
      }
      if (fitHeight)
      {
        double intrinsicHeight = drawable.getIntrinsicHeight();
        if (intrinsicHeight > 0.0D)
        {
          double intrinsicWidth = drawable.getIntrinsicWidth();
          // Height drives width here, within the available height. For example, 400 high with a
          // 100x200 drawable gives 200 plus horizontal padding.
          super.onMeasure(View.MeasureSpec.makeMeasureSpec((int)(maxHeight * intrinsicWidth / intrinsicHeight + 0.5D) + horizontalPadding, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec((int)(maxHeight + 0.5D) + verticalPadding, View.MeasureSpec.getMode(heightMeasureSpec)));
          return;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        return;
      }
      // No fit flag set, so the incoming specs are used as they are.
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      return;
    }
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
