package app.util;

import android.content.Context;

import java.util.Locale;

/**
 * Small shared helpers: number and text formats, resources, bitmaps, dialogs, links and logging.
 */
public abstract class AppUtils {

    public static String intToString(int value) {
        return String.valueOf(value);
    }

    public static String longToString(long value) {
        return String.valueOf(value);
    }

    /** A whole number with the locale's grouping, as shown to the user. */
    public static String formatNumber(long value) {
        return String.format(Locale.getDefault(), "%,d", value);
    }

    /** A percent as its number alone; the screen adds the sign. */
    public static String formatPercent(int value) {
        return String.valueOf(value);
    }

    /** A stored number; text that is no number reads as 0. */
    public static long toLong(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (Exception ex) {
            return 0;
        }
    }

    /** The drawable resource of that name, or 0 when there is none. */
    public static int getDrawableId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /** The string resource of that name, or "" when there is none. */
    public static String getResourceString(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? "" : context.getResources().getString(id);
    }
}
