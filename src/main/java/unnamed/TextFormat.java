/*
 * Formats playback times and transfer sizes as text, and scales byte counts down to progress-bar
 * units.
 */
package unnamed;

import android.content.Context;
import android.text.format.Formatter;

public final class TextFormat {

    private TextFormat() {
    }

    /** "m:ss", or "h:mm:ss" from an hour on. */
    public static String formatMillis(int millis) {
        // Negative input shows as 0:00 and partial seconds are dropped, e.g. 3,725,000 ms gives
        // 3725 s and "1:02:05", and 59,999 ms gives "0:59".
        int seconds = Math.max(millis, 0) / 1000;
        if (seconds >= 3600) {
            return String.format(java.util.Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(java.util.Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    public static String formatSeconds(int seconds) {
        return formatMillis(seconds * 1000);
    }

    /** The format with the bytes done and the total, as sizes ("1.2 MB"). */
    public static String formatProgress(Context context, long done, long total, String format) {
        // The format needs two string slots, filled with the done and total sizes in that order.
        return String.format(format, Formatter.formatFileSize(context, done), Formatter.formatFileSize(context, total));
    }

    public static String formatBytes(Context context, long done, String format) {
        return String.format(format, Formatter.formatFileSize(context, done));
    }

    /** Bytes as kilobytes, which fit a progress bar's int. */
    public static int toProgressUnits(long bytes) {
        // Truncates, so 3,000,000 bytes give 2929.
        return (int) (bytes / 1024);
    }
}
