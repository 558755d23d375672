/*
 * Builds SettingsActivity fresh for each test and works its preferences through findPreference and
 * performClick. It checks the summaries, the two reset buttons and the screens the items open. It
 * also checks that a RunningActivity built afterwards uses a value changed here, since both go
 * through the default SharedPreferences.
 */
package com.dralevex.helm.apneaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.widget.TextView;

import com.dralevex.helm.apneaapp.loop.LoopListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The settings screen used as a user would, with the voice and screen switches. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private SettingsActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @SuppressWarnings("deprecation")
    private Preference preference(String key) {
        return activity.findPreference(key);
    }

    @SuppressWarnings("deprecation")
    private void click(String key) {
        // Goes through the screen as a tap would, so the preference's click listener or attached
        // intent runs.
        preference(key).performClick(activity.getPreferenceScreen());
    }

    @Test
    public void summariesShowEachValueAndFollowChangesAndDefaults() {
        // With nothing saved, each summary shows its default followed by seconds or loops.
        assertEquals("120 seconds", preference("co2_breath_time").getSummary());
        assertEquals("15 seconds", preference("o2_increment").getSummary());
        assertEquals("8 loops", preference("co2_loops").getSummary());
        assertEquals("CO2 table", preference("co2_table").getTitle().toString());
        assertTrue(((CheckBoxPreference) preference("voice_key")).isChecked());
        assertFalse(((CheckBoxPreference) preference("screen_active_key")).isChecked());

        ((EditTextPreference) preference("co2_hold_time")).setText("90");
        ((EditTextPreference) preference("o2_loops")).setText("5");
        assertEquals("90 seconds", preference("co2_hold_time").getSummary());
        assertEquals("5 loops", preference("o2_loops").getSummary());

        // The CO2 reset restores only the CO2 values, so o2_loops keeps the 5 set above until the
        // O2 reset.
        click("co2_default_button");
        assertEquals("120 seconds", preference("co2_hold_time").getSummary());
        assertEquals("5 loops", preference("o2_loops").getSummary());
        click("o2_default_button");
        assertEquals("8 loops", preference("o2_loops").getSummary());
    }

    @Test
    public void theNextSessionUsesAChangedValue() {
        ((EditTextPreference) preference("co2_breath_time")).setText("30");
        // Built after the change, the session's first breathe is 30 s, so 0.5 s in shows 00:29.
        RunningActivity running = Robolectric.buildActivity(RunningActivity.class).setup().get();
        running.findViewById(R.id.startButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("00:29", ((TextView) running.findViewById(R.id.timeDisplay)).getText().toString());
    }

    @Test
    public void rateTheAppOpensTheMarketOrToasts() {
        click("rate_app");
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.dralevex.helm.apneaapp", market.getDataString());

        // With activity checks on, starting an intent no installed activity handles throws, and
        // the screen falls back to a toast whose text begins with a space.
        shadowOf(activity.getApplication()).checkActivities(true);
        click("rate_app");
        assertEquals(" unable to find market app", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theCustomTableItemOpensTheLoopList() {
        click("custom_table");
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoopListActivity.class.getName(), list.getComponent().getClassName());
    }
}
