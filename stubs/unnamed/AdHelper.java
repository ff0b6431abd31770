package unnamed;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: it shows no ad, and a launch that
 * would wait for an interstitial ad runs at once.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /** Shows no banner: the ad space stays empty. */
    public static void loadBanner(Context context, LinearLayout adSpace) {
    }

    public static void checkReset() {
    }

    public static void launchAfterAd(Activity activity, Runnable launcher) {
        launcher.run();
    }
}
