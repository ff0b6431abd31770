/*
 * Relative layout that overlays a scrim drawable on the system-window insets, drawn after its
 * children. The overlay is a band along each edge: the top and bottom bands span the full width,
 * and the left and right bands fill the height between them. fitSystemWindows supplies the insets
 * and schedules the redraw. The drawable comes from a layout attribute and serves this view as its
 * callback only while attached.
 */
package com.obritra.mp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import android.support.v4.view.ViewCompat;

public class ScrimInsetsRelativeLayout extends RelativeLayout {

  private Drawable scrim;
  private Rect scrimBounds = new Rect();
  private Rect insets;
  private InsetsCallback insetsCallback;

  public interface InsetsCallback {

  }

  public ScrimInsetsRelativeLayout(Context context) {
    super(context);

    readAttributes(context, null, 0);
  }

  public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
    super(context, attrs);

    readAttributes(context, attrs, 0);
  }

  public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    readAttributes(context, attrs, defStyle);
  }

  /**
   * The scrim is read from index 0 of the ScrimInsetsFrameLayout styleable; drawing remains
   * disabled until insets are received.
   */
  private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
    TypedArray a = context
        .obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
    if (a == null) {
      return;
    }

    scrim = a.getDrawable(0);

    a.recycle();

    setWillNotDraw(true);
  }

  @Override
  public void draw(Canvas canvas) {
    super.draw(canvas);

    int width = getWidth();
    int height = getHeight();

    if (insets != null && scrim != null) {
      int sc = canvas.save();
      // The scroll offset is added so the bands stay at the visible edges while the content
      // scrolls.
      canvas.translate(getScrollX(), getScrollY());

      scrimBounds.set(0, 0, width, insets.top);
      scrim.setBounds(scrimBounds);
      scrim.draw(canvas);

      scrimBounds.set(0, height - insets.bottom, width, height);
      scrim.setBounds(scrimBounds);
      scrim.draw(canvas);

      // Side bands run between insets.top and height minus insets.bottom, so no corner is painted
      // twice. Example: a height of 1920 with a top inset of 63 and a bottom inset of 126 gives
      // side bands from y 63 to 1794.
      scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
      scrim.setBounds(scrimBounds);
      scrim.draw(canvas);

      scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
      scrim.setBounds(scrimBounds);
      scrim.draw(canvas);

      canvas.restoreToCount(sc);
    }
  }

  @Override
  protected boolean fitSystemWindows(Rect insets) {
    this.insets = new Rect(insets);

    setWillNotDraw((scrim == null));

    ViewCompat.postInvalidateOnAnimation(this);

    return true;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();

    if (scrim != null) {
      // While attached, drawable changes invalidate this view through the callback; detaching
      // clears the link.
      scrim.setCallback(this);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    if (scrim != null) {
      scrim.setCallback(null);
    }
  }

  public void setOnInsetsCallback(InsetsCallback insetsCallback) {
    this.insetsCallback = insetsCallback;
  }
}
