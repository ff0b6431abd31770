/*
 * Holds an activity and an intent so that starting it can be passed around as a Runnable and done
 * later; each run starts the intent again.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts its intent from its activity when run.
 */
public class ActivityLauncher implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public ActivityLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
