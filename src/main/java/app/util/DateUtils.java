/*
 * Formats the current time or a given millisecond value with SimpleDateFormat in the default
 * locale, and reads the current time from Calendar. Each method builds its own formatter, so no
 * formatter is shared between calls.
 */
package app.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public abstract class DateUtils {
    public static String formatNow(String format) {
        SimpleDateFormat dateTimeFormat =
                new SimpleDateFormat(format, Locale.getDefault());
        return dateTimeFormat.format(new Date());
    }
    public static long currentTimeMillis() {
        // Milliseconds since the epoch; DatabaseQueries stores this value when creating page
        // records.
        return Calendar.getInstance().getTimeInMillis();
    }
    public static String formatDate(long mSeconds, String outFormat) {
       SimpleDateFormat sdf = new SimpleDateFormat(outFormat, Locale.getDefault());
       return sdf.format(new Date(mSeconds));
    }
    public static String formatTime(long mSeconds) {
        // "hh" is the 12-hour clock with no AM/PM marker, so 01:00 and 13:00 format alike.
        SimpleDateFormat sdf = new SimpleDateFormat(
                "hh:mm:ss.SSS", Locale.getDefault());
        return sdf.format(new Date(mSeconds));
    }
    public static String nowTimestamp() {
        // "HH" is the 24-hour clock, and "zzz" appends the time zone name.
        SimpleDateFormat sdf = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss.zzz", Locale.getDefault());
        return sdf.format(new Date());
    }
}
