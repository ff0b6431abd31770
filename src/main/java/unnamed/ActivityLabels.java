/*
 * Turns a position in R.array.parentClassNames into the label of the activity named there, whose
 * class name is the package name plus "." plus the array entry.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.obritra.mp3.R;

public final class ActivityLabels {

    private ActivityLabels() {
    }

    /** The label of the screen at that position of R.array.parentClassNames, or "". */
    public static String getLabel(Context context, int index) {
        String[] names = context.getResources().getStringArray(R.array.parentClassNames);
        // Out-of-range positions give an empty string instead of an exception.
        if (index < 0 || index >= names.length) {
            return "";
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            return packageManager.getActivityInfo(new ComponentName(context, context.getPackageName() + "." + names[index]), 0)
                    .loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // An entry with no matching declared activity also gives an empty string.
            return "";
        }
    }
}
