/*
 * Sizes and places every visible child from the four percentages that setPosition stores.
 * onMeasure gives each child an exact size as a share of the space this layout was offered, and
 * onLayout puts the child's top-left corner at a share of this layout's bounds. setPosition only
 * stores the numbers, so a new rectangle shows on the next measure and layout pass.
 */
package com.sysatix.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out in the rectangle given to setPosition, in percent of its own size. Values
 * below 0 or above 100 are kept, so a child may reach past the edges (a zoomed view).
 */
public class PercentFrameLayout extends ViewGroup {
  /**
   * The defaults fill the whole layout: origin 0,0 at 100 percent width and height.
   */
  private int xPercent = 0;
  private int yPercent = 0;
  private int widthPercent = 100;
  private int heightPercent = 100;

  public PercentFrameLayout(Context context) {
    super(context);
  }

  public PercentFrameLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setPosition(int xPercent, int yPercent, int widthPercent, int heightPercent) {
    this.xPercent = xPercent;
    this.yPercent = yPercent;
    this.widthPercent = widthPercent;
    this.heightPercent = heightPercent;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // The offered size is taken whatever the spec's mode, so an AT_MOST spec still yields its full
    // size value.
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int height = MeasureSpec.getSize(heightMeasureSpec);
    setMeasuredDimension(width, height);
    // Integer math truncates: a 1080-pixel width at 33 percent gives 356 (35640 / 100), and at 200
    // percent gives 2160, twice this layout.
    int childWidthSpec =
        MeasureSpec.makeMeasureSpec(width * widthPercent / 100, MeasureSpec.EXACTLY);
    int childHeightSpec =
        MeasureSpec.makeMeasureSpec(height * heightPercent / 100, MeasureSpec.EXACTLY);
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      if (child.getVisibility() != GONE) {
        child.measure(childWidthSpec, childHeightSpec);
      }
    }
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    // Offsets are relative to this layout's own bounds; on a 1000-wide layout, xPercent -50 gives
    // childLeft -500, so the child starts off the left edge.
    int childLeft = (right - left) * xPercent / 100;
    int childTop = (bottom - top) * yPercent / 100;
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      if (child.getVisibility() != GONE) {
        // Every child gets the same rectangle, so children stack over one another.
        child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(),
            childTop + child.getMeasuredHeight());
      }
    }
  }
}
