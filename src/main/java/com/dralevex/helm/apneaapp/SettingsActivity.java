/*
 * Builds the settings screen from the preferences XML resource and keeps its entries in step with
 * the stored CO2 and O2 table values. onCreate wires click handlers for the restore-default,
 * custom-table and rate-app entries, then fills each timing entry's summary from
 * SharedPreferences. While the activity is resumed it listens for preference changes and rewrites
 * the matching summary. The public key and default constants are shared with other classes that
 * read these settings, as Timer does with VOICE_KEY.
 */
package com.dralevex.helm.apneaapp;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import com.dralevex.helm.apneaapp.loop.LoopListActivity;

public class SettingsActivity extends PreferenceActivity
                              implements SharedPreferences.OnSharedPreferenceChangeListener {

    // Preference keys and default values
    public static final String CO2_BREATH_TIME = "co2_breath_time";
    /**
     * Defaults are strings because every timing value is written with putString and read with
     * getString, so the restore methods can store them directly.
     */
    public static final String CO2_BREATH_TIME_DEF = "120";
    public static final String CO2_HOLD_TIME = "co2_hold_time";
    public static final String CO2_HOLD_TIME_DEF = "120";
    public static final String CO2_INCREMENT = "co2_increment";
    public static final String CO2_INCREMENT_DEF = "15";
    public static final String CO2_LOOPS = "co2_loops";
    public static final String CO2_LOOPS_DEF = "8";

    public static final String O2_BREATH_TIME = "o2_breath_time";
    public static final String O2_BREATH_TIME_DEF = "120";
    public static final String O2_HOLD_TIME = "o2_hold_time";
    public static final String O2_HOLD_TIME_DEF = "120";
    public static final String O2_INCREMENT = "o2_increment";
    public static final String O2_INCREMENT_DEF = "15";
    public static final String O2_LOOPS = "o2_loops";
    public static final String O2_LOOPS_DEF = "8";

    /**
     * Neither key has a summary handled here, so onSharedPreferenceChanged ignores changes to
     * them; Timer reads VOICE_KEY with a default of true when unset.
     */
    public static final String WAKE_LOCK_KEY = "screen_active_key";
    public static final String VOICE_KEY = "voice_key";

    /**
     * Nested screens for the two tables; onCreate replaces their titles and summaries at its end.
     */
    PreferenceScreen co2_screen;
    PreferenceScreen o2_screen;
    // Preferences
	private Preference co2RestoreDefault;
    private Preference o2RestoreDefault;
    private Preference customTableEdit;
    private Preference rateApp;
    private Preference co2Breath;
    private Preference co2Hold;
    private Preference co2Increment;
    private Preference co2Loops;
    private Preference o2Breath;
    private Preference o2Hold;
    private Preference o2Increment;
    private Preference o2Loops;

	/**
	 * addPreferencesFromResource and findPreference on PreferenceActivity are deprecated APIs,
	 * hence the suppression.
	 */
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before any findPreference call, because the lookups below return entries
        // inflated from this resource and each result is used without a null check.
        addPreferencesFromResource(R.xml.preferences);

        co2RestoreDefault = findPreference("co2_default_button");
        o2RestoreDefault = findPreference("o2_default_button");
        customTableEdit = findPreference("custom_table");
        rateApp = findPreference("rate_app");

        co2RestoreDefault.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
                restoreCO2Defaults();
				// Returning false leaves the click unconsumed, so the entry's default click
				// handling still runs after the defaults are written.
				return false;
			}
  	    });
        o2RestoreDefault.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                restoreO2Defaults();
                return false;
            }
        });
        customTableEdit.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				onCustomTableClicked();
				return true;
			}
		});
        rateApp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The market: URI asks an installed store app to open this package's page; if no
                // activity can handle the intent, the catch shows a toast instead of letting the
                // exception end the activity.
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(myAppLinkToMarket);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getApplicationContext(), " unable to find market app", Toast.LENGTH_LONG).show();
                }
                return true;
            }
        });


        // Summaries are set once here from the stored values, and later changes are picked up by
        // onSharedPreferenceChanged. Because the fallback is an empty string, a key never stored
        // shows only its unit, e.g. " seconds".
        SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();

        co2Breath = findPreference(CO2_BREATH_TIME);
        co2Breath.setSummary(sharedPreferences.getString(CO2_BREATH_TIME, "") + " seconds");
        co2Hold = findPreference(CO2_HOLD_TIME);
        co2Hold.setSummary(sharedPreferences.getString(CO2_HOLD_TIME, "") + " seconds");
        co2Increment = findPreference(CO2_INCREMENT);
        co2Increment.setSummary(sharedPreferences.getString(CO2_INCREMENT, "") + " seconds");
        co2Loops = findPreference(CO2_LOOPS);
        co2Loops.setSummary(sharedPreferences.getString(CO2_LOOPS, "") + " loops");
        o2Breath = findPreference(O2_BREATH_TIME);
        o2Breath.setSummary(sharedPreferences.getString(O2_BREATH_TIME, "") + " seconds");
        o2Hold = findPreference(O2_HOLD_TIME);
        o2Hold.setSummary(sharedPreferences.getString(O2_HOLD_TIME, "") + " seconds");
        o2Increment = findPreference(O2_INCREMENT);
        o2Increment.setSummary(sharedPreferences.getString(O2_INCREMENT, "") + " seconds");
        o2Loops = findPreference(O2_LOOPS);
        o2Loops.setSummary(sharedPreferences.getString(O2_LOOPS, "") + " loops");

            // change tables name and summary
        co2_screen = (PreferenceScreen) findPreference("co2_table");
        // Html.fromHtml renders any markup in these string resources as styled text in the title
        // and summary.
        co2_screen.setTitle(Html.fromHtml(this.getResources().getString(R.string.co2_title)));
        co2_screen.setSummary(Html.fromHtml(this.getResources().getString(R.string.co2_summary)));

        o2_screen = (PreferenceScreen) findPreference("o2_table");
        o2_screen.setTitle(Html.fromHtml(this.getResources().getString(R.string.o2_title)));
        o2_screen.setSummary(Html.fromHtml(this.getResources().getString(R.string.o2_summary)));

    }
	
    @Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so summaries are only rewritten while the
		// activity is in the foreground.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
        // Registering on every resume matches the unregister in onPause; without it, edits made on
        // this screen would leave stale summaries.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // Each branch rebuilds the summary of the entry whose key changed, using " seconds" for
        // times and " loops" for loop counts. For example, storing "90" under CO2_HOLD_TIME makes
        // its summary read "90 seconds".
        if (key.equals(CO2_BREATH_TIME)) {
            Preference pref = findPreference(key);
            pref.setSummary(sharedPreferences.getString(key, "") + " seconds");
        } else if (key.equals(CO2_HOLD_TIME)) {
            Preference pref = findPreference(key);
            pref.setSummary(sharedPreferences.getString(key, "") + " seconds");
        } else if (key.equals(CO2_INCREMENT)) {
            Preference pref = findPreference(key);
            pref.setSummary(sharedPreferences.getString(key, "") + " seconds");
        } else if (key.equals(CO2_LOOPS)){
            Preference pref = findPreference(key);
            pref.setSummary(sharedPreferences.getString(key, "") + " loops");
        } else if (key.equals(O2_BREATH_TIME)) {
            Preference pref = findPreference(key);
            pref.setSummary(sharedPreferences.getString(key, "") + " seconds");
        } else if (key.equals(O2_HOLD_TIME)) {
            Preference pref = findPreference(key);
            pref.setSummary(sharedPreferences.getString(key, "") + " seconds");
        } else if (key.equals(O2_INCREMENT)) {
            Preference pref = findPreference(key);
            pref.setSummary(sharedPreferences.getString(key, "") + " seconds");
        } else if (key.equals(O2_LOOPS)){
            Preference pref = findPreference(key);
            pref.setSummary(sharedPreferences.getString(key, "") + " loops");
        }

    }
	
	/**
	 * Writes the four CO2 defaults in one edit; apply notifies registered listeners, so while the
	 * screen is resumed onSharedPreferenceChanged refreshes each summary.
	 */
	private void restoreCO2Defaults() {
        SharedPreferences prefs = getPreferenceScreen().getSharedPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(CO2_BREATH_TIME, CO2_BREATH_TIME_DEF);
        editor.putString(CO2_HOLD_TIME, CO2_HOLD_TIME_DEF);
        editor.putString(CO2_INCREMENT, CO2_INCREMENT_DEF);
        editor.putString(CO2_LOOPS, CO2_LOOPS_DEF);
        editor.apply();
	}

    /**
     * Same as restoreCO2Defaults, for the four O2 keys.
     */
    private void restoreO2Defaults() {
        SharedPreferences prefs = getPreferenceScreen().getSharedPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(O2_BREATH_TIME, O2_BREATH_TIME_DEF);
        editor.putString(O2_HOLD_TIME, O2_HOLD_TIME_DEF);
        editor.putString(O2_INCREMENT, O2_INCREMENT_DEF);
        editor.putString(O2_LOOPS, O2_LOOPS_DEF);
        editor.apply();
    }
	
	/**
	 * Shows LoopListActivity
	 */
	private void onCustomTableClicked() {
        Log.d("SettingsActivity", "clicked");
		Intent intent = new Intent(this, LoopListActivity.class);
		startActivity(intent);
	}
}
