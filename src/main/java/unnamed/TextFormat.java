package unnamed;

public final class TextFormat {

    private TextFormat() {
    }

    /** "m:ss", or "h:mm:ss" from an hour on. */
    public static String formatMillis(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        if (seconds >= 3600) {
            return String.format(java.util.Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(java.util.Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
