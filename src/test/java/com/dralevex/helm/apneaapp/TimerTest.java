/*
 * Exercises Timer directly, with no looper. Each update(ms) call advances the session by that many
 * milliseconds, and the getters report phase, loop, countdown and totals. A RunningActivity is
 * built only to supply a context, and Timer is given the default preferences and a fresh
 * TimerView. Tables come from their constructor or text form, and the assertions pin down which
 * field means what.
 */
package com.dralevex.helm.apneaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules that a session rests on: Timer's phases, loops and times, and the tables. */
@RunWith(RobolectricTestRunner.class)
public class TimerTest {
    private Timer timer;

    @Before
    public void setUp() {
        RunningActivity activity = Robolectric.buildActivity(RunningActivity.class).setup().get();
        timer = new Timer(activity);
        timer.setPreferences(PreferenceManager.getDefaultSharedPreferences(activity));
        timer.setTimerView(new TimerView(activity));
    }

    @Test
    public void eachLoopBreathesThenHoldsUntilTheLastHoldFinishes() {
        // loops: recovery 2 s then hold 1 s, recovery 2 s then hold 2 s
        timer.setTable(new ApneaTableNew("t", 2, 2, 1, 0, 1));
        // The total shows placeholders until start and then 2 + 1 + 2 + 2 = 7 s.
        assertEquals("--:--:--", timer.getRemainingTimeString());
        timer.start();
        assertEquals("00:00:07", timer.getRemainingTimeString());

        timer.update(1500);
        assertEquals(Timer.State.BREATHE, timer.getState());
        assertEquals("loop 1", timer.getLoop());
        // Percentage is the share of the phase already passed: 1.5 of 2 s is 0.75.
        assertEquals(0.75f, timer.getPercentage(), 0.001f);
        timer.update(500);
        assertEquals(Timer.State.HOLD, timer.getState());
        timer.update(1000);
        assertEquals(Timer.State.BREATHE, timer.getState());
        assertEquals("loop 2", timer.getLoop());
        timer.update(500);
        // At 3.5 s, loop 2's breathe started at 3 s and has 1.5 s left, shown rounded down.
        assertEquals("00:01", timer.getTime());
        timer.update(1500);
        timer.update(1500);
        assertEquals(Timer.State.HOLD, timer.getState());
        // At 6.5 s the session is 1.5 s into loop 2's 2 s hold and still running.
        assertEquals("00:00", timer.getTime());
        assertEquals("00:00:06", timer.getPassedTimeString());
        assertTrue(timer.isRunning());

        timer.update(500);
        // At 7 s the last hold ends, the loop label stays on loop 2 and percentage drops to 0.
        assertEquals(Timer.State.FINISHED, timer.getState());
        assertEquals("loop 2", timer.getLoop());
        assertEquals("00:00:00", timer.getRemainingTimeString());
        assertEquals(0f, timer.getPercentage(), 0f);
        assertFalse(timer.isRunning());
    }

    @Test
    public void pauseHoldsTheTimeAndStopRewindsTheTable() {
        timer.setTable(new ApneaTableNew("t", 2, 10, 5, 0, 0));
        timer.start();
        timer.update(3000);
        timer.pause();
        // Updates while paused are ignored, so 3 s in leaves 7 s of the 10 s breathe, yet
        // isRunning stays true.
        timer.update(4000);
        assertEquals("00:07", timer.getTime());
        assertTrue(timer.isRunning());
        timer.resume();
        // Once resumed, 3 + 8 = 11 s puts the session in loop 1's 5 s hold, which began at 10 s.
        timer.update(8000);
        assertEquals(Timer.State.HOLD, timer.getState());

        timer.stop();
        assertEquals(Timer.State.NOT_STARTED, timer.getState());
        assertEquals("--:--", timer.getTime());
        assertEquals("loop -", timer.getLoop());
        // Restarting after stop begins again at loop 1 with the whole 10 + 5 + 10 + 5 = 30 s.
        timer.start();
        assertEquals("loop 1", timer.getLoop());
        assertEquals("00:10", timer.getTime());
        assertEquals("00:00:30", timer.getRemainingTimeString());
    }

    @Test
    public void timesShowHoursMinutesAndSeconds() {
        timer.setTable(new ApneaTableNew("long", 1, 4000, 10, 0, 0));
        timer.start();
        // 3,725 s passed is 1 h 2 min 5 s. The 4,000 - 3,725 = 275 s left shows as 04:35, minutes
        // and seconds only.
        timer.update(3725000);
        assertEquals("01:02:05", timer.getPassedTimeString());
        assertEquals("04:35", timer.getTime());
    }

    @Test
    public void tablesComeFromTheirTextFormAndIncrements() {
        ApneaTableNew co2 = new ApneaTableNew("[CO2][120][100][-15][0][8]");
        assertEquals("CO2", co2.getName());
        assertEquals(8, co2.getLoopsNumber());
        assertEquals(120, co2.getLoop(0).getRecoveryTime());
        // The text form's fields give recovery 120, hold 100, a recovery step of -15, hold step 0
        // and 8 loops, so loop 7 recovers 120 - 7 × 15 = 15 s.
        assertEquals(15, co2.getLoop(7).getRecoveryTime());
        assertEquals(100, co2.getLoop(7).getHoldTime());

        ApneaTableNew o2 = new ApneaTableNew("O2", 3, 120, 60, 0, 15);
        assertEquals(120, o2.getLoop(2).getRecoveryTime());
        // Hold grows by 15 per loop, so loop 2 holds 60 + 2 × 15 = 90 s, and loop numbers start at
        // 0.
        assertEquals(90, o2.getLoop(2).getHoldTime());
        assertEquals(2, o2.getLoop(2).getLoopNum());

        ApneaTable table = new ApneaTable("[O2][90][60][0][15][6]");
        assertEquals("O2", table.getName());
        assertEquals(90, table.getStartBreathDuration());
        assertEquals(60, table.getStartHoldDuration());
        assertEquals(15, table.getHoldIncrement());
        assertEquals(6, table.getLoopsNum());
    }
}
