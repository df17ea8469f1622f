/*
 * A GridLayoutManager that, when ThemeUtils.isTablet holds, raises the column count so each column
 * is about as wide as the screen width divided by the current span count. computeSpanCount needs
 * the attached RecyclerView's measured width. Before the first layout it returns the count
 * unchanged and registers a one-shot global layout listener that recomputes once the width is
 * known. The setSpanCount override keeps the spanCount field in step with the applied count, and
 * the view is held only weakly between attach and detach.
 */
package com.prilato.billieeilishsong;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
  protected int spanCount;
  protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

  protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private RecyclerView recyclerView;

    public GlobalLayoutListener(RecyclerView recyclerView) {
      this.recyclerView = recyclerView;
    }

    @Override
    public final void onGlobalLayout() {
      // The listener removes itself first so it runs only once; releases before Jelly Bean only
      // have the older method name.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      } else {
        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }

      ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
    }
  }

  public ColumnGridLayoutManager(Context context, int spanCount) {
    super(context, spanCount);
  }

  protected final int computeSpanCount(int spanCount) {
    RecyclerView recyclerView = recyclerViewRef.get();
    if (recyclerView == null) {
      return spanCount;
    }

    if (recyclerView.getWidth() == 0) {
      recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(recyclerView));
      return spanCount;
    }

    Context context = recyclerView.getContext();

    if (ThemeUtils.isTablet(context)) {
      int recyclerViewWidth = recyclerView.getWidth();
      // Example: a 1280 screen with spanCount 4 gives cellWidth 320. In a 2000-wide view, 4, 5, 6
      // and 7 columns give diffs of 180, 80, 13 and 35, so the loop stops at 7 and returns 6.
      int cellWidth = ThemeUtils.getScreenWidth(context) / spanCount;
      int diff = Integer.MAX_VALUE;
      int bestSpanCount = spanCount;
      int prevDiff = Integer.MAX_VALUE;
      // Try up to 9 larger column counts and keep the one whose column width is closest to cellWidth
      for (int i = 0; i < 9; i++) {
        int columnWidth = recyclerViewWidth / (spanCount + i);
        int newDiff = Math.abs(columnWidth - cellWidth);
        if (newDiff < diff) {
          diff = newDiff;
          bestSpanCount = spanCount + i;
        }
        else if (newDiff > prevDiff) {
          return bestSpanCount;
        }
        prevDiff = newDiff;
      }
      return bestSpanCount;
    }

    return spanCount;
  }

  @Override
  public void onAttachedToWindow(RecyclerView recyclerView) {
    super.onAttachedToWindow(recyclerView);
    recyclerViewRef = new WeakReference<>(recyclerView);
    setSpanCount(computeSpanCount(spanCount));
  }

  @Override
  public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(recyclerView, recycler);
    // Clearing the reference lets the view be collected, and computeSpanCount then returns its
    // input unchanged.
    recyclerViewRef = new WeakReference<>(null);
  }

  @Override
  public void setSpanCount(int spanCount) {
    super.setSpanCount(spanCount);
    this.spanCount = spanCount;
  }

}
