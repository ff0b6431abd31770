/*
 * Grid layout manager that, when adaptive columns are enabled, raises the configured column count
 * so each column's width lands near the width the base count would give across the full screen.
 * The span is recalculated when the RecyclerView attaches; if it has no width yet, a one-shot
 * global layout listener recalculates after layout. columnCount keeps the configured base, while
 * computed spans go straight to the superclass so the base is never overwritten.
 */
package com.obritra.mp3;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

import unnamed.DisplayUtils;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak, so the manager does not keep a detached view alive; with no view, calculateColumnCount
     * returns the base count.
     */
    protected WeakReference<RecyclerView> viewRef = new WeakReference<>(null);
    protected int columnCount;

    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
    }

    /**
     * Returns the span to apply for a base count, falling back to the base while there is no view
     * or no measured width.
     */
    protected final int calculateColumnCount(int columnCount) {
        RecyclerView recyclerView = viewRef.get();
        if (recyclerView == null) {
            return columnCount;
        }

        // A zero width means the view is not measured yet, so the base is used for now and
        // replaced once layout finishes.
        if (recyclerView.getWidth() == 0) {
            // Not laid out yet; recalculate once layout is done
            ColumnLayoutListener listener = new ColumnLayoutListener(recyclerView);
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(listener);
            return columnCount;
        }

        Context context = recyclerView.getContext();
        if (DisplayUtils.useAdaptiveColumns(context)) {

            // Example: screen 1080, base 3 gives a target of 360; in a 1600-wide view, 3 columns
            // are 533 wide (off 173), 4 are 400 (off 40), 5 are 320 (off 40, a tie keeps 4), 6 are
            // 266 (off 94, rising), so the loop stops and returns 4.
            int maxAttempts = 9;
            int viewWidth = recyclerView.getWidth();
            int gap = DisplayUtils.getScreenWidth(context) / columnCount;   // target column width

            // Try larger column counts and keep the one whose column width is closest to the target
            int minGap = Integer.MAX_VALUE;
            int optimalColumn = columnCount;

            int previousGap = Integer.MAX_VALUE;
            // Column width shrinks as the count grows, so the distance to the target falls and
            // then rises; the loop tries at most nine counts and stops at the first rise that is
            // not a new minimum.
            for (int i = 0; i < maxAttempts; i++) {
                int curColCount = columnCount + i;
                int curGap = Math.abs(viewWidth / curColCount - gap);

                if (curGap < minGap) {
                    minGap = curGap;
                    optimalColumn = curColCount;    // save the min gap and optimal column count
                } else if (curGap > previousGap) {
                    break;
                }
                previousGap = curGap;
            }
            return optimalColumn;

        } else {
            recyclerView.getWidth();
            return columnCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        viewRef = new WeakReference<>(recyclerView);
        // Calls the superclass directly, so the calculated span does not replace the base count
        // stored in columnCount.
        super.setSpanCount(calculateColumnCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Cleared so calculations made while detached fall back to the base count.
        viewRef = new WeakReference<>(null);
    }

    /**
     * GridLayoutManager's constructor calls setSpanCount, so columnCount is set from construction
     * on. It keeps the configured base count; the calculated span is set past this method.
     */
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        columnCount = spanCount;
    }

    /**
     * Removes itself on its first callback, so the span is recalculated only once per unmeasured
     * attach.
     */
    public final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            View view = recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Before API 16 only this older method name is available.
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // The width is known by now, so the calculation runs from the base count and is
            // applied through the superclass to leave columnCount unchanged.
            ColumnGridLayoutManager.super.setSpanCount(calculateColumnCount(columnCount));
        }
    }
}
