/*
 * Gives the fallback share text, which is always the app's name string whatever index is passed.
 */
package unnamed;

import android.content.Context;

import com.obritra.mp3.R;

public final class ShareTextHelper {

    private ShareTextHelper() {
    }

    /** What is shared when no track gives a text: the app's name. */
    public static String getDefaultText(Context context, int index) {
        return context.getString(R.string.app_name);
    }
}
