/*
 * Tests the app's custom views using native graphics, so drawn pixels can be read back. It covers
 * aspect-ratio sizing under a capped ancestor, the scrim layouts' inset bands, ScrollingTextView
 * keeping focus, and ColumnGridLayoutManager's choice of column count.
 */
package com.obritra.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {

    /**
     * JUnit makes a new instance for each test, so every test gets a fresh activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void aspectRatioImageViewScalesDrawableWithinCappedAncestor() {
        FrameLayout ancestor = new FrameLayout(activity);
        // This id matches the targetView attribute below, so this layout is the ancestor the view
        // finds.
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(600, 1000));
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.targetView, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ColorDrawable drawable = new ColorDrawable(Color.RED) {
            // A plain ColorDrawable has no intrinsic size, so these overrides make it a 400 x 200
            // drawable with a 2:1 ratio.
            @Override public int getIntrinsicWidth() { return 400; }
            @Override public int getIntrinsicHeight() { return 200; }
        };
        view.setImageDrawable(drawable);
        ancestor.addView(view);

        // At most 1000 pixels leaves more room than the cap, so the cap decides the size.
        int spec = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);
        view.measure(spec, spec);
        // capped at 600 * 0.5 = 300 wide, the 2:1 drawable gives 300 x 150
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());

        // a target that no ancestor carries: the search ends at the window's root
        activity.setContentView(ancestor);
        AspectRatioImageView unmatched = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.targetView, "@android:id/list")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build());
        ancestor.addView(unmatched);
        // Nothing is asserted here: the test only needs this measure to return without throwing.
        unmatched.measure(spec, spec);
    }

    @Test
    public void scrimLayoutsPaintTheInsetBands() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ff00ff00").build();
        for (View view : new View[] {new ScrimInsetsFrameLayout(activity, attrs),
                new ScrimInsetsLinearLayout(activity, attrs), new ScrimInsetsRelativeLayout(activity, attrs)}) {
            view.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
            view.layout(0, 0, 100, 100);
            // The insets are left 10, top 20, right 10 and bottom 20. That gives bands at y 0 to
            // 20 and 80 to 100, and x 0 to 10 and 90 to 100, which the sampled pixels fall inside.
            Rect insets = new Rect(10, 20, 10, 20);
            // Each call goes through the concrete type because View's fitSystemWindows is
            // protected.
            if (view instanceof ScrimInsetsFrameLayout) {
                ((ScrimInsetsFrameLayout) view).fitSystemWindows(insets);
            } else if (view instanceof ScrimInsetsLinearLayout) {
                ((ScrimInsetsLinearLayout) view).fitSystemWindows(insets);
            } else {
                ((ScrimInsetsRelativeLayout) view).fitSystemWindows(insets);
            }
            Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            assertEquals(Color.GREEN, bitmap.getPixel(50, 5));   // top band
            assertEquals(Color.GREEN, bitmap.getPixel(50, 95));  // bottom band
            assertEquals(Color.GREEN, bitmap.getPixel(5, 50));   // left band
            assertEquals(Color.GREEN, bitmap.getPixel(95, 50));  // right band
            // The centre lies outside every band, which shows that only the insets are painted.
            assertNotEquals(Color.GREEN, bitmap.getPixel(50, 50));
        }
    }

    @Test
    public void scrollingTextViewStaysFocused() {
        ScrollingTextView view = new ScrollingTextView(activity);
        // Neither losing window focus nor clearFocus takes focus from this view.
        view.onWindowFocusChanged(false);
        view.clearFocus();
        assertTrue(view.isFocused());
    }

    @Test
    public void columnGridPicksTheCountClosestToTheScreenColumnWidth() {
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.layout(0, 0, 1000, 100);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(manager);
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        // Each column count from 2 to 10 gives a width of 1000 / count, using integer division,
        // and the count whose width is closest to half the screen wins. Ties keep the smaller
        // count because the comparison is strict. For example, with a 320-pixel screen the target
        // is 160: count 6 gives 166, off by 6, and count 7 gives 142, off by 18, so 6 is chosen.
        int target = screenWidth / 2;
        int best = 2;
        for (int count = 2; count < 11; count++) {
            if (Math.abs(1000 / count - target) < Math.abs(1000 / best - target)) {
                best = count;
            }
        }
        // On attach, the manager works out its count from the RecyclerView's width of 1000.
        manager.onAttachedToWindow(recyclerView);
        assertEquals(best, manager.getSpanCount());
        // Confirms that the test screen is narrow enough for more than the configured 2 columns.
        assertTrue(best > 2);
        // attached again, the count is worked out from the configured 2 once more
        manager.onAttachedToWindow(recyclerView);
        assertEquals(best, manager.getSpanCount());
    }
}
