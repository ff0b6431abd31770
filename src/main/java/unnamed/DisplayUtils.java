/*
 * Reads display facts from resources, so the answers follow the current configuration.
 */
package unnamed;

import android.content.Context;

import com.obritra.mp3.R;

public final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * Whether grids may raise their column count to suit their width (R.bool.use_adaptive_columns).
     */
    public static boolean useAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.use_adaptive_columns);
    }

    public static int getScreenWidth(Context context) {
        // Width in physical pixels from the current display metrics, not in dp.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
