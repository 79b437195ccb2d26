/*
 * Reads and writes two integer preferences through a fresh Preferences object on each call. Any
 * exception is absorbed, and the method then falls back to false.
 */
package app.util;

import android.content.Context;

import app.settings.Preferences;

public abstract class PreferenceUtils {

    // Stores the flag when it differs; always reports false.
    public static boolean saveFlag(Context context, int flag_value) {
        try {
            Preferences preferences = new Preferences(context);
            long current_value = preferences.getValue(Preferences.KEY_FLAG);
            // The stored long is compared with the int argument, and the value is written only
            // when they differ.
            if (current_value != flag_value) {
                // update selected
                preferences.setValue(Preferences.KEY_FLAG, flag_value);
            }
        } catch (Exception ex) {
            // nothing to do
        }
        return false;
    }

    public static boolean isFlagSet(Context context) {
        boolean test = false;
        try {
            Preferences preferences = new Preferences(context);
            // Any non-zero stored value counts as set.
            test = preferences.getValue(Preferences.KEY_FLAG) != 0;
        } catch (Exception ex) {
            // nothing to do
        }
        return test;
    }

    public static boolean isModeActive(Context context) {
        boolean test = false;
        try {
            Preferences preferences = new Preferences(context);
            // The mode counts as active only when it equals exactly 2.
            test =(preferences.getValue(Preferences.KEY_MODE) == 2);
        } catch (Exception ex) {
            // nothing to do
        }
        return test;
    }

}
