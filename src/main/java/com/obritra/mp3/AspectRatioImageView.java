/*
 * Sizes an ImageView so that it follows its drawable's aspect ratio. The constructor reads the
 * attributes once. They set which dimensions come from the drawable, and they can name an ancestor
 * whose size, scaled per axis, caps the available space. onMeasure takes the spec sizes, removes
 * the padding, then applies the ancestor cap. It then builds new specs from the drawable's
 * intrinsic size and passes them to ImageView's own measurement.
 */
package com.obritra.mp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;


public class AspectRatioImageView extends ImageView {

  /**
   * Both flags come from one integer attribute: bit value 1 turns on width adjustment and bit
   * value 2 turns on height adjustment, so 3 turns on both.
   */
  private final boolean adjustWidth;
  private final boolean adjustHeight;
  /**
   * The value is -1 when the attribute is absent, and -1 turns the ancestor search off.
   */
  private final int targetViewId;
  /**
   * Both ratios default to 1.0, and the ancestor search runs only when at least one of them
   * differs from 1.
   */
  private final double widthRatio;
  private final double heightRatio;

  public AspectRatioImageView(final Context context) {
    this(context, null);
  }

  public AspectRatioImageView(final Context context, final AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(
    final Context context, final AttributeSet attrs, final int defStyle) {

    super(context, attrs, defStyle);
    final TypedArray typedArray = context.obtainStyledAttributes(attrs,
                     R.styleable.AspectRatioImageView, defStyle, 0);
    adjustWidth = (typedArray.getInt(0, 0) & 1) == 1;
    adjustHeight = (typedArray.getInt(0, 0) & 2) == 2;
    targetViewId = typedArray.getResourceId(2, -1);
    widthRatio = typedArray.getFloat(3, 1.0f);
    heightRatio = typedArray.getFloat(1, 1.0f);
    typedArray.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec,
                           int heightMeasureSpec) {
    final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    final int horizontalPaddingSum = getPaddingLeft() + getPaddingRight();
    final int verticalPaddingSum = getPaddingTop() + getPaddingBottom();
    // These are content sizes: padding is removed here and added back when the final specs are
    // built, so a spec smaller than the padding gives a negative value.
    double targetViewWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPaddingSum;
    double targetViewHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPaddingSum;

    // Limit the available size by a fraction of the given ancestor view's size
    if (targetViewId != -1) {
      if (widthRatio != 1 || heightRatio != 1) {
        // The search starts at the direct parent and climbs until the first ancestor with the
        // matching id; if none matches, the sizes stay unchanged.
        View targetView = getParent() instanceof View ? (View) getParent() : null;
        while (targetView != null) {
          if (targetView.getId() == targetViewId) {
            final ViewGroup.LayoutParams targetLayoutParams = targetView.getLayoutParams();
            if (targetLayoutParams != null) {
              double nextWidth;
              // A positive layout width is a fixed size; MATCH_PARENT and WRAP_CONTENT are
              // negative, so the ancestor's last measured width is used instead.
              if (targetLayoutParams.width > 0) {
                nextWidth = targetLayoutParams.width;
              }
              else {
                nextWidth = targetView.getMeasuredWidth();
              }

              // For example, an ancestor width of 1000 with ratio 0.5 and padding 20 gives 480.
              nextWidth *= widthRatio;
              nextWidth -= horizontalPaddingSum;

              double nextHeight;
              if (targetLayoutParams.height > 0) {
                nextHeight = targetLayoutParams.height;
                nextHeight *= heightRatio;
                nextHeight -= verticalPaddingSum;
              }
              else {
                nextHeight = targetView.getMeasuredHeight();
                nextHeight *= heightRatio;
                nextHeight -= verticalPaddingSum;
              }

              // The cap can only shrink the size: with 680 available and a cap of 480 the width
              // becomes 480, while a cap of 0 or less is ignored.
              if (nextWidth > 0) {
                if (targetViewWidth > nextWidth) {
                  targetViewWidth = nextWidth;
                }
              }

              if (nextHeight > 0) {
                if (targetViewHeight > nextHeight) {
                  targetViewHeight = nextHeight;
                }
              }
            }
            // Only the first matching ancestor is used, even when it has no layout params.
            break;
          }

          targetView = targetView.getParent() instanceof View ? (View) targetView.getParent() : null;
        }
      }
    }

    final Drawable drawable = getDrawable();

    if (drawable != null) {
      if (adjustWidth && adjustHeight) {
        final double intrinsicWidth = drawable.getIntrinsicWidth();
        final double intrinsicHeight = drawable.getIntrinsicHeight();

        // Drawables without an intrinsic size report -1, which falls through to ordinary
        // measurement.
        if (intrinsicWidth > 0 && intrinsicHeight > 0) {
            // Math.abs keeps the factor non-negative when the padding exceeds the spec size; a
            // spec size of 0 gives a factor of 0, so the view shrinks to its padding.
            final double scaleWidth = Math.abs(targetViewWidth / intrinsicWidth);
            final double scaleHeight = Math.abs(targetViewHeight / intrinsicHeight);
            // For example, 300×300 available with a 400×200 drawable gives scales of 0.75 and 1.5;
            // the smaller one yields 300×150, so the drawable fits the box, and adding 0.5 before
            // the cast rounds to the nearest pixel.
            final double scaleFactor = Math.min(scaleWidth, scaleHeight);
            final int finalWidth = (int) (intrinsicWidth * scaleFactor + 0.5);
            final int finalHeight = (int) (intrinsicHeight * scaleFactor + 0.5);
            super.onMeasure(
              MeasureSpec.makeMeasureSpec(finalWidth + horizontalPaddingSum, MeasureSpec.EXACTLY),
              MeasureSpec.makeMeasureSpec(finalHeight + verticalPaddingSum, MeasureSpec.EXACTLY)
            );
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      }
      else if (adjustWidth) {
        final double intrinsicWidth = drawable.getIntrinsicWidth();

        if (intrinsicWidth > 0) {
            // The width spec takes the capped width and the height follows the aspect ratio.
            // Example: width 300 with a 400×200 drawable gives height 150.
            final int finalHeight = (int) (0.5 + targetViewWidth * drawable.getIntrinsicHeight() / intrinsicWidth);

            // The width keeps its incoming mode, so under AT_MOST the superclass may still shrink
            // it, while the derived height is forced with EXACTLY.
            super.onMeasure(
              MeasureSpec.makeMeasureSpec((int) targetViewWidth + horizontalPaddingSum, MeasureSpec.getMode(widthMeasureSpec)),
              MeasureSpec.makeMeasureSpec(finalHeight + verticalPaddingSum, MeasureSpec.EXACTLY)
            );
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      }
      else if (adjustHeight) {
        final double intrinsicHeight = drawable.getIntrinsicHeight();

        if (intrinsicHeight > 0) {
            // The height spec takes the capped height and the width follows the aspect ratio.
            // Example: height 150 with a 400×200 drawable gives width 300.
            final int finalWidth = (int) (0.5 + targetViewHeight * drawable.getIntrinsicWidth() / intrinsicHeight);

            // This mirrors the width case: the height keeps its incoming mode and the derived
            // width is forced with EXACTLY.
            super.onMeasure(
              MeasureSpec.makeMeasureSpec(finalWidth + horizontalPaddingSum, MeasureSpec.EXACTLY),
              MeasureSpec.makeMeasureSpec((int) targetViewHeight + verticalPaddingSum, MeasureSpec.getMode(heightMeasureSpec))
            );
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      }
      else {
        // With no adjustment flag set, the ancestor cap is computed but has no effect on the
        // result.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    }
    else {
      // Without a drawable there is no ratio to follow, so the incoming specs are used unchanged.
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
