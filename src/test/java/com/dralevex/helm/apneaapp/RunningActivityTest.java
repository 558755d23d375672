/*
 * Drives RunningActivity under Robolectric by clicking its views and moving the main looper's
 * clock forward so the session ticks. Each test writes any table values into the default
 * SharedPreferences before open() builds the activity. It then checks the texts, views, toasts,
 * dialogs, sounds and wake locks that result. With the short CO2 table a session lasts 5 + 3 + 4 +
 * 3 = 15 s, and every display in the assertions shows whole seconds rounded down. The timer's
 * sound pool and the two wake locks are reached by reflection on private fields.
 */
package com.dralevex.helm.apneaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

/** The timer screen driven as a user would. */
@RunWith(RobolectricTestRunner.class)
public class RunningActivityTest {
    private SharedPreferences prefs;
    private ActivityController<RunningActivity> controller;
    private RunningActivity activity;

    @Before
    public void setUp() {
        // This is the store the activity reads, so values written here before open() shape the
        // session it starts.
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private void open() {
        // setup() takes the activity from create through to visible before any test touches it.
        controller = Robolectric.buildActivity(RunningActivity.class).setup();
        activity = controller.get();
    }

    /** CO2 table of two loops: breathe 5 s, hold 3 s, then breathe 4 s, hold 3 s. */
    private void openWithShortCo2Table() {
        prefs.edit().putString("co2_breath_time", "5").putString("co2_hold_time", "3")
                .putString("co2_increment", "1").putString("co2_loops", "2").commit();
        open();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).isShown();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling for zero time runs what the click posted to the main looper, such as a dialog
        // fragment's transaction, without moving the clock.
        idle(0);
    }

    private static void idle(long millis) {
        // Moves the main looper's clock forward by millis and runs each task that falls due, which
        // is how session time passes in these tests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not its superclasses, so the
        // field must be declared there.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private ShadowSoundPool sounds() throws Exception {
        return shadowOf((SoundPool) field(field(activity, "timer"), "soundpool"));
    }

    private void assertDisplays(String time, String loop, String state, String passed, String remaining) {
        assertEquals(time, text(R.id.timeDisplay));
        assertEquals(loop, text(R.id.loopDisplay));
        assertEquals(state, text(R.id.stateDisplay));
        assertEquals(passed, text(R.id.passedTimeDisplay));
        assertEquals(remaining, text(R.id.remainingTimeDisplay));
    }

    @Test
    public void opensWithPlaceholdersAndTheOngoingNotification() {
        open();
        assertDisplays("--:--", "loop -", "not started", "--:--:--", "--:--:--");
        assertEquals("CO2 Table", text(R.id.tablesSelect));
        assertTrue(shown(R.id.startButton));
        assertFalse(shown(R.id.pauseButton));
        assertTrue(shown(R.id.adView));
        assertTrue(shown(R.id.timerView));

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The activity posts its notification with id 42, and the ongoing flag keeps it from being
        // swiped away.
        Notification notification = shadowOf(manager).getNotification(42);
        assertEquals("Appnea tables", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }

    @Test
    public void theTablesDialogChoosesTheTableThatTheNextStartRuns() {
        prefs.edit().putString("o2_breath_time", "7").putString("o2_hold_time", "2")
                .putString("o2_increment", "1").putString("o2_loops", "3").commit();
        open();
        click(R.id.tablesSelect);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // The dialog has three rows in this order, and row 0 is checked because the activity opens
        // on the CO2 table.
        assertEquals(3, list.getCount());
        assertEquals("CO2 Table", list.getItemAtPosition(0));
        assertEquals("O2 Table", list.getItemAtPosition(1));
        assertEquals("Custom Table", list.getItemAtPosition(2));
        assertEquals(0, list.getCheckedItemPosition());

        // Tapping Custom and then Cancel must leave the label and the chosen table as they were.
        shadowOf(list).performItemClick(2);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertEquals("CO2 Table", text(R.id.tablesSelect));

        click(R.id.tablesSelect);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog.getListView()).performItemClick(1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("O2 Table", text(R.id.tablesSelect));

        // O2: breathe 7 s each loop, holds of 2, 3 and 4 s, 30 s in all
        click(R.id.startButton);
        // 8.5 s in is 1.5 s into loop 1's 2 s hold. That leaves 0.5 s, shown as 00:00, with 8 s
        // passed and 21.5 s left, shown as 00:00:21.
        idle(8500);
        assertDisplays("00:00", "loop 1", "hold", "00:00:08", "00:00:21");
    }

    @Test
    public void aSessionBreathesAndHoldsEachLoopUntilFinished() {
        openWithShortCo2Table();
        TimerView timerView = activity.findViewById(R.id.timerView);
        int yellow = activity.getResources().getColor(R.color.mainYellow);
        click(R.id.startButton);
        assertFalse(shown(R.id.startButton));
        assertTrue(shown(R.id.pauseButton));

        // 2.5 s into loop 1's 5 s breathe, 2.5 s are left and 12.5 of the 15 s remain. Half the
        // phase puts the dial at about 180 degrees.
        idle(2500);
        assertDisplays("00:02", "loop 1", "breathe", "00:00:02", "00:00:12");
        assertEquals(180f, timerView.angle, 10f);
        assertEquals(yellow, timerView.mainColor);
        // At 6.5 s the 3 s hold that began at 5 s has 1.5 s left, and the color turns blue.
        idle(4000);
        assertDisplays("00:01", "loop 1", "hold", "00:00:06", "00:00:08");
        assertEquals(activity.getResources().getColor(R.color.mainBlue), timerView.mainColor);
        // At 9.5 s, loop 2 has been running since 8 s. Its breathe is cut by the 1 s increment to
        // 4 s, so 2.5 s are left.
        idle(3000);
        assertDisplays("00:02", "loop 2", "breathe", "00:00:09", "00:00:05");
        assertEquals(yellow, timerView.mainColor);
        // At 15.5 s the last hold has ended at 15 s, the loop label stays on loop 2 and the start
        // button comes back.
        idle(6000);
        assertDisplays("00:00", "loop 2", "finished", "00:00:15", "00:00:00");
        assertTrue(shown(R.id.startButton));
        assertFalse(shown(R.id.pauseButton));
        // started locked and never unlocked: the table label opens its dialog again
        click(R.id.tablesSelect);
        assertNotNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void pauseHoldsTheTimeAndResumeGoesOn() {
        openWithShortCo2Table();
        click(R.id.startButton);
        // The screen is unlocked first, because while locked the pause button only toasts.
        click(R.id.unlockButton);
        idle(1500);
        click(R.id.pauseButton);
        assertEquals("Session paused", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(R.id.resumeButton));
        // Two seconds spent paused must not move the breathe countdown from its 3.5 s.
        idle(2000);
        assertEquals("00:03", text(R.id.timeDisplay));
        click(R.id.resumeButton);
        assertEquals("Session resumed", ShadowToast.getTextOfLatestToast());
        // One more second of running leaves 2.5 s, so time went on from where it stopped.
        idle(1000);
        assertEquals("00:02", text(R.id.timeDisplay));
    }

    @Test
    public void whileLockedTheControlsOnlyToast() {
        openWithShortCo2Table();
        click(R.id.startButton);
        // A session starts locked: the unlock button shows and the lock button is hidden.
        assertTrue(shown(R.id.unlockButton));
        assertFalse(shown(R.id.lockButton));
        for (int id : new int[] {R.id.pauseButton, R.id.stopButton}) {
            ShadowToast.reset();
            click(id);
            assertEquals("Screen locked", ShadowToast.getTextOfLatestToast());
        }
        assertTrue(shown(R.id.pauseButton));
        assertNull(ShadowDialog.getLatestDialog());

        click(R.id.unlockButton);
        assertEquals("Screen unlocked", ShadowToast.getTextOfLatestToast());
        click(R.id.pauseButton);
        click(R.id.lockButton);
        // Locking toasts with a capital L, unlike the toast for a blocked control, and both
        // strings are pinned here.
        assertEquals("Screen Locked", ShadowToast.getTextOfLatestToast());
        click(R.id.resumeButton);
        assertEquals("Screen locked", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(R.id.resumeButton));
    }

    @Test
    public void stopAsksAndYesReturnsToNotStarted() {
        openWithShortCo2Table();
        click(R.id.startButton);
        click(R.id.unlockButton);
        // At 6.5 s the session is in loop 1's hold, so the later checks can tell whether it kept
        // running.
        idle(6500);
        click(R.id.stopButton);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(500);
        assertEquals("hold", text(R.id.stateDisplay));

        click(R.id.stopButton);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(500);
        assertDisplays("--:--", "loop -", "not started", "--:--:--", "--:--:--");
        assertTrue(shown(R.id.startButton));

        click(R.id.startButton);
        // A new start runs the table from its beginning: 0.5 s into the 5 s breathe, with 14.5 of
        // 15 s left.
        idle(500);
        assertDisplays("00:04", "loop 1", "breathe", "00:00:00", "00:00:14");
    }

    @Test
    public void backClosesTheIdleScreenAndGoesHomeWhileRunning() {
        openWithShortCo2Table();
        click(R.id.startButton);
        // While a session runs, back starts the home screen instead of finishing, and the session
        // goes on.
        activity.onBackPressed();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(activity.isFinishing());
        idle(1500);
        assertEquals("00:03", text(R.id.timeDisplay));
        // destroyed mid-session, as on rotation: the refresh stops with it
        controller.pause().stop().destroy();
        // Nothing is asserted after destroy, so this only requires that moving the clock on throws
        // nothing.
        idle(1000);

        open();
        // Back on a fresh activity with no session running finishes it.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void voiceCuesPlayOnlyWhileTheSettingIsOn() throws Exception {
        prefs.edit().putBoolean(SettingsActivity.VOICE_KEY, false).commit();
        openWithShortCo2Table();
        click(R.id.startButton);
        // Voice stays off for the first 6 s, which cover the session start and the hold at 5 s, so
        // neither cue may play.
        idle(6000);
        assertFalse(sounds().wasResourcePlayed(R.raw.session_started));
        assertFalse(sounds().wasResourcePlayed(R.raw.hold));

        // The setting is read while the session runs, with no reopening. The next 3 s, through
        // loop 2's breathe at 8 s, must play the breathe cue and each countdown cue.
        prefs.edit().putBoolean(SettingsActivity.VOICE_KEY, true).commit();
        idle(3000);
        assertTrue(sounds().wasResourcePlayed(R.raw.breathe));
        for (int cue : new int[] {R.raw.ten_seconds, R.raw.five, R.raw.three, R.raw.two, R.raw.one}) {
            assertTrue(sounds().wasResourcePlayed(cue));
        }
    }

    @Test
    public void keepTheScreenOnHoldsTheScreenLockAndSwitchesAtOnce() throws Exception {
        prefs.edit().putBoolean(SettingsActivity.WAKE_LOCK_KEY, true).commit();
        open();
        PowerManager.WakeLock screen = (PowerManager.WakeLock) field(activity, "wakeLock");
        PowerManager.WakeLock cpu = (PowerManager.WakeLock) field(activity, "cpuLock");
        assertTrue(screen.isHeld());
        assertFalse(cpu.isHeld());

        // Each change of the setting moves the hold between the two locks at once, with no
        // restart, and one lock is held in each checked state.
        prefs.edit().putBoolean(SettingsActivity.WAKE_LOCK_KEY, false).commit();
        assertFalse(screen.isHeld());
        assertTrue(cpu.isHeld());
        prefs.edit().putBoolean(SettingsActivity.WAKE_LOCK_KEY, true).commit();
        assertTrue(screen.isHeld());
        assertFalse(cpu.isHeld());
    }

    @Test
    public void theSettingsItemOpensSettingsWithoutClosingTheTimer() {
        open();
        shadowOf(activity).clickMenuItem(R.id.running_settings);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // Opening settings leaves the timer behind it, and pause and stop must not finish the
        // activity.
        controller.pause().stop();
        assertFalse(activity.isFinishing());
    }
}
