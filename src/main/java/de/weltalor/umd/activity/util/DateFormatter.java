package de.weltalor.umd.activity.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats dates for the screens (German style); a null date gives an empty text.
 */
public final class DateFormatter {

    private DateFormatter() {
    }

    public static String format(Date date) {
        return format("dd.MM.yyyy HH:mm:ss", date);
    }

    public static String formatDate(Date date) {
        return format("dd.MM.yyyy", date);
    }

    public static String formatTime(Date date) {
        return format("HH:mm", date);
    }

    private static String format(String pattern, Date date) {
        return date == null ? "" : new SimpleDateFormat(pattern, Locale.GERMAN).format(date);
    }
}
