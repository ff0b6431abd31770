/*
 * Reads colours and resources from the current theme, and picks or mixes colours for text that
 * sits on them.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/**
 * Colours from the theme, and the text colours that read on them.
 */
public final class ThemeColors {

    private ThemeColors() {
    }

    /** The resource a theme attribute names, or 0 when the theme has none. */
    public static int getAttrResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With reference resolution on, a colour given inline has no resource id, so this also
        // returns 0 for it.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The colour a theme attribute holds, or 0 when the theme has none. */
    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // A result of 0 cannot be told apart from a theme colour that is fully transparent black.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    public static int getColor(Context context, int colorResId) {
        return ContextCompat.getColor(context, colorResId);
    }

    /** White or black at 87% opacity, whichever reads better on the colour. */
    public static int getContrastColor(int color) {
        // Weighted brightness from 0 to 1; pure red (255, 0, 0) gives 0.299, which is not above
        // 0.5, so it gets the white text.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? 0xDF000000 : 0xDFFFFFFF;
    }

    /** Half of each colour: the foreground dimmed toward the background. */
    public static int blend(int background, int foreground) {
        // Alpha is averaged too, and halves round down: opaque black and opaque white give
        // 0xFF7F7F7F.
        return Color.argb((Color.alpha(background) + Color.alpha(foreground)) / 2,
                (Color.red(background) + Color.red(foreground)) / 2,
                (Color.green(background) + Color.green(foreground)) / 2,
                (Color.blue(background) + Color.blue(foreground)) / 2);
    }
}
