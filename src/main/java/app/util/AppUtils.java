package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import app.gallery.image.MapIcon;

import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import eu.valriza.game.caltazo.R;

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
        // %,d inserts the locale's grouping separator, as in 1,234,567 in English.
        return String.format(Locale.getDefault(), "%,d", value);
    }

    /** A percent as its number alone; the screen adds the sign. */
    public static String formatPercent(int value) {
        return String.valueOf(value);
    }

    /** A name as a title: its first letter in upper case. */
    public static String formatTitle(String text) {
        // Null and empty text come back as they are; the rest of the text keeps its case.
        if (text == null || text.isEmpty()) {
            return text;
        }
        return text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1);
    }

    /** A stored number; text that is no number reads as 0. */
    public static long toLong(String text) {
        try {
            // Surrounding spaces are trimmed. Null text, "", "abc" and numbers out of range all
            // land in the catch and read 0, so a stored 0 cannot be told from bad text.
            return Long.parseLong(text.trim());
        } catch (Exception ex) {
            return 0;
        }
    }

    /** A stored whole number; text that is no number reads as 0. */
    public static int parseInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception ex) {
            return 0;
        }
    }

    /** The power of two by which a bitmap of the measured size can be shrunk and still cover width x height. */
    public static int sampleSize(BitmapFactory.Options options, int width, int height) {
        int sampleSize = 1;
        if (options.outHeight > height || options.outWidth > width) {
            int halfHeight = options.outHeight / 2;
            int halfWidth = options.outWidth / 2;
            // Doubles while both halved sides still exceed the target, so both decoded sides stay
            // at or above it. A 4000 x 3000 bitmap for 1000 x 750 gives 2, decoding at 2000 x
            // 1500.
            while ((halfHeight / sampleSize) > height && (halfWidth / sampleSize) > width) {
                sampleSize *= 2;
            }
        }
        return sampleSize;
    }

    /** True while less than a quarter of the largest heap is free; cached images are then let go. */
    public static boolean isMemoryLow() {
        Runtime runtime = Runtime.getRuntime();
        // Heap in use is total minus free; what can still be had is the rest of the largest heap.
        // With max 256 MB, total 200 and free 20, that leaves 76 MB, which is not under 64, so the
        // result is false.
        long free = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
        return free < runtime.maxMemory() / 4;
    }

    /** The pool's threads end after a second idle, so an adapter no longer used keeps none alive. */
    public static void endThreadsWhenIdle(ThreadPoolExecutor executor) {
        // The keep-alive time is set first because allowCoreThreadTimeOut(true) throws
        // IllegalArgumentException while that time is 0.
        executor.setKeepAliveTime(1, TimeUnit.SECONDS);
        executor.allowCoreThreadTimeOut(true);
    }

    /** The drawable resource of that name, or 0 when there is none. */
    public static int getDrawableId(Context context, String name) {
        // getIdentifier returns 0 for an unknown name.
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /** The string resource of that name, or "" when there is none. */
    public static String getResourceString(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        // Checking for 0 first avoids Resources.NotFoundException.
        return id == 0 ? "" : context.getResources().getString(id);
    }

    /** A dialog with a title, a message and an OK button. */
    public static void showAlert(Activity activity, String title, String message) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** A short notice that the work just asked for is under way; it goes by itself. */
    public static void showProgress(Activity activity) {
        Toast.makeText(activity, R.string.progress_working, Toast.LENGTH_SHORT).show();
    }

    /** The icon of the app's message dialogs. */
    public static int getDialogIcon() {
        return android.R.drawable.ic_dialog_alert;
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // With no focused view there is no window token to pass, and nothing is done.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** Writes a line, marked with its level, to the system log. */
    public static void log(int level, String message) {
        // Always logs at debug level under one tag; the level is only written into the text.
        Log.d("caltazo", level + ": " + message);
    }

    public static String floatToString(float value) {
        return String.valueOf(value);
    }

    /** A decimal number in the given format, e.g. "%.1f". */
    public static String formatFloat(float value, String format) {
        return String.format(Locale.getDefault(), format, value);
    }

    public static int getColor(Context context, int colorId) {
        // This getColor overload needs API level 23.
        return context.getResources().getColor(colorId, context.getTheme());
    }

    /** The colour with each of red, green and blue reduced by the given part (0.1 = 10 %). */
    public static int darkenColor(int color, double part) {
        double keep = 1.0 - part;
        // Alpha is kept, and each channel is cut down and truncated: 0xFF806040 with part 0.25
        // gives red 96, green 72 and blue 48. Part 0 leaves the colour as it is.
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * keep),
                (int) (Color.green(color) * keep), (int) (Color.blue(color) * keep));
    }

    /** The drawable resource of that name, or null when there is none. */
    public static Drawable loadDrawable(Context context, String name) {
        int id = getDrawableId(context, name);
        // Returns null when the name is unknown; that is checked before getDrawable, so it does
        // not throw.
        return id == 0 ? null : context.getResources().getDrawable(id, context.getTheme());
    }

    /**
     * A drawable resource decoded at 1/sampleSize of its size and, with scaled set, stretched to
     * width x height; the icon is null when it cannot be decoded.
     */
    public static MapIcon loadScaledBitmap(Resources res, int resourceId, int sampleSize, int width, int height,
                                           String tag, boolean scaled) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            bitmap = BitmapFactory.decodeResource(res, resourceId, options);
            if ((bitmap != null) && scaled) {
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
            }
        } catch (Exception ex) {
            log(tag, "loadScaledBitmap " + ex.getMessage(), false);
            bitmap = null;
        }
        // Always returns an icon, with a null bitmap when decoding failed, so callers must test
        // the bitmap.
        return new MapIcon(sampleSize, bitmap);
    }

    public static void showToast(Context context, int duration, String text) {
        Toast.makeText(context, text, duration).show();
    }

    /** Writes a line to the system log; marked ones as warnings. */
    public static void log(String tag, String message, boolean marked) {
        if (marked) {
            Log.w(tag, message);
        } else {
            Log.d(tag, message);
        }
    }

    public static void trace(String tag, String message) {
        Log.v(tag, message);
    }

    public static void logError(Context context, String tag, String message) {
        Log.e(tag, tag + ": " + message);
    }

    /** The app's id in the stores, its package name. No caller sets the flag. */
    public static String getAppId(Context context, boolean flag) {
        return context.getPackageName();
    }

    /** The app's page in the store. */
    public static String getAppLink(Activity activity, boolean flag) {
        // The store prefix string followed by the package name.
        return activity.getString(R.string.url_play_market) + getAppId(activity, flag);
    }

    /** 1: the package name, 2: the version code, 3: the installed version name. */
    public static String getAppInfo(Activity activity, int which) {
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // Any which other than 1 or 2 gives the version name; an unknown package gives "".
            if (which == 1) return info.packageName;
            if (which == 2) return String.valueOf(info.versionCode);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            return "";
        }
    }

    /** The app's icon. */
    public static int getIconResource() {
        return R.drawable.app_icon;
    }

    /** An intent that shows the address; null when there is no address. */
    public static Intent createWebIntent(Context context, String url) {
        // A null or empty url gives a null intent.
        if (url == null || url.isEmpty()) return null;
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /** An intent that writes an e-mail. */
    public static Intent createEmailIntent(Context context, String to, String subject, String body) {
        // ACTION_SENDTO with a mailto: Uri offers only e-mail apps; the address is put in as
        // given.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        return intent;
    }

    public static void openUrl(Activity activity, String url) {
        activity.startActivity(createWebIntent(activity, url));
    }

    /** Opens the address, or the second one when no app takes the first; a title asks which app. */
    public static void openLink(Activity activity, String url, String fallbackUrl, String title) {
        try {
            Intent intent = createWebIntent(activity, url);
            // An empty title starts the intent directly; a non-empty one wraps it in a chooser
            // with that title. title must not be null.
            activity.startActivity(title.isEmpty() ? intent : Intent.createChooser(intent, title));
        } catch (ActivityNotFoundException ex) {
            openUrl(activity, fallbackUrl);
        }
    }

    public static void openHelp(Activity activity) {
        openUrl(activity, activity.getString(R.string.url_help));
    }

    /** Offers the text to the apps that share. */
    public static void shareText(Activity activity, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // A null title lets the system use its own chooser title.
        activity.startActivity(Intent.createChooser(intent, null));
    }
}
