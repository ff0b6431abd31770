/*
 * Formats and parses with one fixed pattern in the US locale, so day and month names stay English
 * whatever the device language.
 */
package unnamed;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as feeds write them (RFC 822), the one format the app reads and stores.
 */
public final class DateHelper {
    private static final String FORMAT = "EEE, dd MMM yyyy HH:mm:ss Z";

    private DateHelper() {
    }

    public static String currentDate() {
        // A new formatter on every call, because SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat(FORMAT, Locale.US).format(new Date());
    }

    /** The date, or null when the text is not one. */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        try {
            // Surrounding whitespace is trimmed before parsing.
            return new SimpleDateFormat(FORMAT, Locale.US).parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }
}
