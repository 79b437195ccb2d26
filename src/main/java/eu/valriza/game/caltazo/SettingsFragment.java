/*
 * Shows the preference screen from R.xml.preferences_top, keeps each preference's summary in step
 * with its stored value, and notifies the hosting activity through the Handler given to the
 * constructor. onActivityCreated looks up the list, checkbox and link preferences, attaches
 * intents built by AppUtils to the link entries, copies stored values into the list preferences
 * and then fills summaries by walking the screen. Between onResume and onPause the fragment
 * receives shared-preference changes. The first change of the primary key posts message 100
 * instead of updating a summary, and a click on the description entry posts message 101.
 */
package eu.valriza.game.caltazo;

import app.settings.Preferences;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;

import app.util.AppUtils;

public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    /** List preferences */
    private ListPreference primaryPref, secondaryPref, tertiaryPref, quaternaryPref, quinaryPref;
    /** Other preferences */
    private Preference descriptionPref, websitePref, privacyPref, morePref, emailPref, ratePref;
    private CheckBoxPreference checkPref;
    /** Handler to main activity */
    private Handler handler;
    /** Shared preferences */
    private SharedPreferences sharedPrefs;
    /** Startup */
    private boolean firstRun = true;
    /** Support for app restart */
    private boolean refreshScheduled = false;
    /** Raw preferences */
    private Preferences prefHelper = null;
    // ---------------------------------- methods ----------------------------------------
    /**
     * Sends message to main page
     * @param msg Msg
     */
    private void postMessage(int msg) {
        // Requires handler to have been set through the Handler constructor.
        Message message = handler.obtainMessage();
        message.what = msg;
        message.arg1 = 0;
        message.arg2 = 0;
        handler.sendMessage(message);
    }
    /**
     * Sets persisted ListPreference values to fields
     */
    private void updatePreferenceValues() {
        // Each list preference takes its stored value, or its first entry value when the key is
        // unset; the checkbox defaults to false.
        this.primaryPref.setValue(this.sharedPrefs.getString(
                Preferences.KEY_PRIMARY, this.primaryPref.getEntryValues()[0].toString()));
        this.secondaryPref.setValue(this.sharedPrefs.getString(
                Preferences.KEY_SECONDARY, this.secondaryPref.getEntryValues()[0].toString()));
        this.tertiaryPref.setValue(this.sharedPrefs.getString(
                Preferences.KEY_TERTIARY, this.tertiaryPref.getEntryValues()[0].toString()));
        this.quaternaryPref.setValue(this.sharedPrefs.getString(
                Preferences.KEY_QUATERNARY, this.quaternaryPref.getEntryValues()[0].toString()));
        this.checkPref.setChecked(this.sharedPrefs.getBoolean(Preferences.KEY_CHECK, false));
    }
    /**
     * Initializes a preference.
     */
    private void bindPreference(SharedPreferences sharedPrefs, Preference p) {
        // Categories are walked recursively, so nested categories are covered too; every other
        // preference gets its summary looked up by its key.
        if (p instanceof PreferenceCategory) {
            PreferenceGroup cat = (PreferenceCategory) p;
            for (int i = 0; i < cat.getPreferenceCount(); i++) {
                Preference cp = cat.getPreference(i);
                bindPreference(sharedPrefs, cp);
            }
        } else {
            updatePreferenceSummary(sharedPrefs, p.getKey());
        }
    }
    /** Sends the reload message */
    private void scheduleReload() {
        try {
            // Exceptions from posting, such as a null handler, are swallowed, so no reload message
            // is sent in that case.
            this.postMessage(100);
        } catch (Exception ign) {
            ;
        }
    }
    /**
     * Updates summary for given preference
     * @param sharedPrefs Shared preferences
     * @param key Value key
     */
    private void updatePreferenceSummary(SharedPreferences sharedPrefs, String key) {
        // findPreference gives null for a key not on this screen; null matches neither type below,
        // so nothing changes.
        Preference preference = findPreference(key);
        if (preference instanceof ListPreference) {
            ListPreference e = (ListPreference) preference;
            // List summaries show the readable entry label for the current value, not the stored
            // value string.
            preference.setSummary(e.getEntry());
        }
        if (preference instanceof EditTextPreference) {
            EditTextPreference e = (EditTextPreference) preference;
            // Edit-text summaries show the stored text itself; preferences of any other type keep
            // their existing summary.
            preference.setSummary(e.getText());
        }
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // All five list keys must resolve to ListPreference entries: a missing one throws, and the
        // catch then skips all remaining setup.
        try
        {
            // globals
            prefHelper = new Preferences(getActivity());
            sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            //-------------------------------- list options -------------------------------------------
            this.primaryPref = (ListPreference)findPreference(Preferences.KEY_PRIMARY);
            this.primaryPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                // Returning true lets every new list value be persisted; no value is rejected.
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    return true;
                }
            });
            this.secondaryPref = (ListPreference)findPreference(Preferences.KEY_SECONDARY);
            this.secondaryPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    return true;
                }
            });
            this.tertiaryPref = (ListPreference)findPreference(Preferences.KEY_TERTIARY);
            this.tertiaryPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    return true;
                }
            });
            this.quaternaryPref = (ListPreference)findPreference(Preferences.KEY_QUATERNARY);
            this.quaternaryPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    return true;
                }
            });
            this.quinaryPref = (ListPreference)findPreference(Preferences.KEY_QUINARY);
            this.quinaryPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    return true;
                }
            });
            //-------------------------------- checkbox options -----------------------------------------
            this.checkPref = (CheckBoxPreference)findPreference(Preferences.KEY_CHECK);
            //-------------------------------- other options -----------------------------------------
            this.descriptionPref = getPreferenceManager().findPreference("pref_o_ps_description");
            // The link and description entries are optional, and each one is wired only when
            // present on the screen.
            if (this.descriptionPref != null) {
                this.descriptionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        postMessage(101);
                        return true;
                    }
                });
            }
            this.websitePref = getPreferenceManager().findPreference("pref_o_ps_www");
            if (this.websitePref != null) {
                // An intent is attached only when AppUtils returns one; a preference with an
                // intent starts that intent when clicked.
                Intent webIntent = AppUtils.createWebIntent(getActivity(), getResources().getString(R.string.url_website));
                if (webIntent != null) {
                    this.websitePref.setIntent(webIntent);
                }
            }
            this.emailPref = getPreferenceManager().findPreference("pref_o_ps_email");
            if (this.emailPref != null) {
                Intent mailIntent = AppUtils.createEmailIntent(getActivity(), getResources().getString(R.string.email_address),
                        AppUtils.getAppId(getActivity(), false), "");
                if (mailIntent != null) {
                    this.emailPref.setIntent(mailIntent);
                }
            }
            this.ratePref = getPreferenceManager().findPreference("pref_o_ps_rate");
            if (this.ratePref != null) {
                Intent webIntent = AppUtils.createWebIntent(getActivity(), getResources().getString(R.string.url_play_market) + AppUtils.getAppId(getActivity(), false));
                // If the first store URL yields no intent, a second store URL is tried with the
                // same app id appended.
                if (webIntent == null) {
                    webIntent = AppUtils.createWebIntent(getActivity(), getResources().getString(R.string.url_free_market) + AppUtils.getAppId(getActivity(), false));
                }
                if (webIntent != null) {
                    this.ratePref.setIntent(webIntent);
                }
            }
            this.morePref = getPreferenceManager().findPreference("pref_o_ps_more");
            if (this.morePref != null) {
                Intent webIntent = AppUtils.createWebIntent(getActivity(), getResources().getString(R.string.more_apps_url));
                if (webIntent != null) {
                    this.morePref.setIntent(webIntent);
                }
            }
            this.privacyPref = getPreferenceManager().findPreference("pref_o_ps_privacy_policy");
            if (this.privacyPref != null) {
                Intent webIntent = AppUtils.createWebIntent(getActivity(), getResources().getString(R.string.url_privacy_policy));
                if (webIntent != null) {
                    this.privacyPref.setIntent(webIntent);
                }
            }
            //----------------------------------------------------------------------------
            // update preference values
            updatePreferenceValues();
            // update shared pref values
            for (int j = 0; j < getPreferenceScreen().getPreferenceCount(); j++) {
                // Values were copied into the list preferences just before, so the summaries built
                // here reflect what is stored.
                Preference preference = getPreferenceScreen().getPreference(j);
                bindPreference(sharedPrefs, preference);
            }
        } catch (Exception ign)
        {
            ;
        }
    }
    /** Unregisters the preference change listener */
    @Override
    public void onPause() {
        super.onPause();
        try
        {
            // Unregistering pairs with the registration in onResume, so change events reach this
            // fragment only between onResume and onPause.
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            AppUtils.log(1, "onPause");
        } catch (Exception ign)
        {
            ;
        }
    }
    /** Registers the preference change listener */
    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }
    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        // Inflates the screen whose preferences onActivityCreated later looks up by key.
        setPreferencesFromResource(R.xml.preferences_top, s);
    }
    //---------------------------------- ctor -------------------------------------------
    public SettingsFragment() {
    }
    public SettingsFragment(Handler handler) {
        // This handler receives messages 100 and 101; the no-argument constructor leaves it null.
        this.handler = handler;

    }
    // ------------------------------- events ---------------------------------------------
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference preference;
        try {
            preference = findPreference(key);
            // Keys with no matching preference on this screen are ignored.
            if (preference == null) {
                return;
            }
            // a change of the primary option reloads the UI once
            if (key.equals(Preferences.KEY_PRIMARY) && !refreshScheduled) {
                // refreshScheduled is never reset, so only the first primary change posts the
                // reload, and that change does not update its summary. Later primary changes fall
                // to the else branch and only refresh the summary.
                refreshScheduled = true;
                this.scheduleReload();
            } else {
                // update value in UI
                updatePreferenceSummary(sharedPreferences, key);
            }
        } catch (Exception ign)
        {
            ;
        }
    }
}
