/*
 * Runs a breath-hold session as a countdown through a table's loops, each a breathe (recovery)
 * phase followed by a hold phase, with all times in milliseconds. A caller feeds elapsed time into
 * update, which advances the current phase, plays countdown voice clips near its end, and at zero
 * switches phase, loads the next duration from the table and asks the TimerView to switch color.
 * setTable prepares a session, start begins it, and pause, resume and stop control it, while the
 * getters format state for display. setPreferences and setTimerView must be called before start,
 * since start and the sound methods dereference both directly.
 */
package com.dralevex.helm.apneaapp;

import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;

import com.dralevex.helm.apneaapp.loop.LoopInfo;

/**
 * Timer class used to count down time.
 * All time data are stored in milliseconds with long type variables.
 *
 */
public class Timer {
    // Types of states of the timer
    public enum State {
        NOT_STARTED, BREATHE, HOLD, FINISHED
    }

    RunningActivity mainActivity;

    // Sound playing variables
    private SoundPool soundpool;
    /**
     * Read on every sound call for VOICE_KEY; it must be set with setPreferences before any sound
     * plays, and onDestroy clears it.
     */
    private SharedPreferences preferences;

    // Sound IDs
    private int tenSecondsSound;
    private int fiveSound;
    private int threeSound;
    private int twoSound;
    private int oneSound;

    private int holdSound;
    private int breatheSound;

    private int sessionStartedSound;
    private int sessionPausedSound;
    private int sessionResumedSound;
    private int sessionStopedSound;
    private int sessionFinishedSound;
    // Flags to play voice messages or not
    private boolean tenSecondsPlayed;
    private boolean fiveSecondsPlayed;
    private boolean threeSecondsPlayed;
    private boolean twoSecondsPlayed;
    private boolean oneSecondPlayed;
    // Display type
    private final int MINUTES_AND_SECONDS = 1;
    private final int HOURS_MINUTES_AND_SECONDS = 2;
    //Current state
    private State state = State.NOT_STARTED;
    // Times for the current loop
    private long startBreatheTime = 120000L;
    private long startHoldTime = 120000L;
    // Times to display on screen
    private long currentTime;
    private long remainingTime;
    private long passedTime;
    // The elapsed time for a period
    private long elapsedTime;
    // The current table
    private ApneaTableNew table;
    // Current loop
    private LoopInfo currentLoop;
    // The total loops number in the table
    private int loopsNum = 8;
    // The current loop counter
    private int loop = 0;
    // Pause state
    private boolean paused = false;
    // Timer view to update its progress
    TimerView timerView;

    public Timer(RunningActivity activity) {
        mainActivity = activity;

        currentTime = startBreatheTime;
        remainingTime = 0;
        passedTime = 0;
        tenSecondsPlayed = false;
        fiveSecondsPlayed = false;
        threeSecondsPlayed = false;
        twoSecondsPlayed = false;
        oneSecondPlayed = false;


        initSounds();
    }

    private void initSounds() {
        // Creating sound pool
        soundpool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);

        // The pool allows up to five clips at once on the music stream; load returns the sound ID
        // that play needs, and each clip is given priority 1.
        tenSecondsSound = soundpool.load(mainActivity, R.raw.ten_seconds, 1);
        fiveSound = soundpool.load(mainActivity, R.raw.five, 1);
        threeSound = soundpool.load(mainActivity, R.raw.three, 1);
        twoSound = soundpool.load(mainActivity, R.raw.two, 1);
        oneSound = soundpool.load(mainActivity, R.raw.one, 1);

        holdSound = soundpool.load(mainActivity, R.raw.hold, 1);
        breatheSound = soundpool.load(mainActivity, R.raw.breathe, 1);

        sessionStartedSound = soundpool.load(mainActivity, R.raw.session_started, 1);
        sessionPausedSound = soundpool.load(mainActivity, R.raw.session_paused, 1);
        sessionResumedSound = soundpool.load(mainActivity, R.raw.session_resumed, 1);
        sessionStopedSound = soundpool.load(mainActivity, R.raw.session_stopped, 1);
        sessionFinishedSound = soundpool.load(mainActivity, R.raw.session_finished, 1);
    }

    public void setPreferences(SharedPreferences pref) {
        preferences = pref;
    }

    /**
     * Unlike start, this leaves elapsedTime, loop and the sound flags untouched; stop calls it
     * when no table is set.
     */
    public void reset() {
        currentTime = 0;
        state = State.BREATHE;
        paused = false;
    }

    public void start() {
        paused = false;
        // Begins at the first loop's breathe phase; startBreatheTime, passedTime and remainingTime
        // are not reset here, so their values come from the last setTable, or from stop when a
        // table is set.
        elapsedTime = 0;
        state = State.BREATHE;
        loop = 0;
        resetSoundFlags();
        // timerView must already be set, as it is used here without a null check.
        timerView.resetColors();
        playStartSound();
    }

    public void onDestroy()
    {
        // Cleanup
        if(soundpool!= null)
        {
            // After release the pool and preferences are gone, so the timer must not start or
            // update again.
            soundpool.release();
            soundpool = null;
        }
        preferences = null;
    }

    public void setTimerView(TimerView timerView) {
        this.timerView = timerView;
    }

    /**
     * Update the timer with elapsed time
     * @param elapsed
     */
    public void update(long elapsed) {
        // If timer is not paused
        if (!paused) {
            // A paused update is ignored entirely, so paused time adds to no counter; otherwise at
            // most one phase change happens per call.
            switch (state) {
                // Breathing state
                case BREATHE:
                    elapsedTime += elapsed;
                    passedTime += elapsed;
                    remainingTime -= elapsed;
                    // Example: startBreatheTime 120000 and elapsedTime 30000 give currentTime
                    // 90000, which getTime shows as "01:30".
                    currentTime = startBreatheTime - elapsedTime;

                    playSound();

                    // Toggle to hold state
                    if (currentTime <= 0) {
                        // The hold phase uses the same loop index as the breathe phase that just
                        // ended, with the table's time multiplied by 1000 into milliseconds.
                        state = State.HOLD;
                        // Zeroing elapsedTime discards any overshoot below zero, so the next phase
                        // starts at its full length.
                        elapsedTime = 0;
                        // Set new hold time
                        startHoldTime =
                                table.getLoop(loop).getHoldTime()*1000;
                        resetSoundFlags();
                        playHoldSound();

                        // The view switches its palette on its own next update, not immediately.
                        if(timerView != null) timerView.setChangeColor();
                    }
                break;
                // Hold state
                case HOLD:
                    elapsedTime += elapsed;
                    passedTime += elapsed;
                    remainingTime -= elapsed;
                    currentTime = startHoldTime - elapsedTime;

                    playSound();

                    // Toggle to breathe state or
                    // finish if this is last loop
                    if (currentTime <= 0) {
                        // A loop ends with its hold phase, so the counter advances only here.
                        loop++;
                        resetSoundFlags();

                        if(loop < loopsNum) {
                            // The next breathe phase takes the recovery time of the new loop
                            // index.
                            state = State.BREATHE;
                            // Set new breathing time
                            startBreatheTime =
                                    table.getLoop(loop).getRecoveryTime()*1000;
                            playBreatheSound();
                            elapsedTime = 0;

                            if(timerView != null) timerView.setChangeColor();
                        }
                        else {
                            state = State.FINISHED;
                            playFinishedSound();
                            // Pulls loop back to the last valid index so getLoop shows the final
                            // loop rather than one past it; with 8 loops it shows "loop 8".
                            loop = loopsNum - 1;
                        }
                    }
                break;
                default:
                break;
            }
        }
    }

    public void pause() {
        paused = true;
        playPausedSound();
    }

    public void resume() {
        paused = false;
        playResumedSound();
    }

    public void stop() {
        if(table!=null) {
            // Reapplying the current table rewinds every counter and time to its first loop.
            setTable(table);
            state = State.NOT_STARTED;
        }
        else {
            reset();
            state = State.NOT_STARTED;
        }
        playStoppedSound();
    }

    private void playSound() {
        // The else-if chain plays at most one clip per call, and each threshold sits one second
        // above the spoken number. If one update jumps past several thresholds, say from 12000 to
        // 3500, only the ten-second clip plays now and the five-second clip plays on the next
        // update.
        if(preferences.getBoolean(SettingsActivity.VOICE_KEY, true)) {
            if (currentTime <= 11000 && tenSecondsPlayed == false) {

                // Arguments: left and right volume 1, priority 0, no repeat, normal playback rate.
                soundpool.play(tenSecondsSound, 1, 1, 0, 0, 1);
                tenSecondsPlayed = true;
            } else if (currentTime <= 6000 && fiveSecondsPlayed == false) {
                soundpool.play(fiveSound, 1, 1, 0, 0, 1);
                fiveSecondsPlayed = true;
            } else if (currentTime <= 4000 && threeSecondsPlayed == false) {
                soundpool.play(threeSound, 1, 1, 0, 0, 1);
                threeSecondsPlayed = true;
            } else if (currentTime <= 3000 && twoSecondsPlayed == false) {
                soundpool.play(twoSound, 1, 1, 0, 0, 1);
                twoSecondsPlayed = true;
            } else if (currentTime <= 2000 && oneSecondPlayed == false) {
                soundpool.play(oneSound, 1, 1, 0, 0, 1);
                oneSecondPlayed = true;
            }
        }
    }

    private void playStartSound() {
        if (preferences.getBoolean(SettingsActivity.VOICE_KEY, true)) {
            soundpool.play(sessionStartedSound, 1, 1, 0, 0, 1);
        }
    }

    private void playFinishedSound() {
        if(preferences.getBoolean(SettingsActivity.VOICE_KEY, true))
        {
            soundpool.play(sessionFinishedSound, 1, 1, 0, 0, 1);
        }
    }

    private void playBreatheSound() {
        if(preferences.getBoolean(SettingsActivity.VOICE_KEY, true))
        {
            soundpool.play(breatheSound, 1, 1, 0, 0, 1);
        }
    }

    private void playHoldSound() {
        if(preferences.getBoolean(SettingsActivity.VOICE_KEY, true))
        {
            soundpool.play(holdSound, 1, 1, 0, 0, 1);
        }
    }

    private void playPausedSound() {
        if(preferences.getBoolean(SettingsActivity.VOICE_KEY, true))
        {
            soundpool.play(sessionPausedSound, 1, 1, 0, 0, 1);
        }
    }

    private void playResumedSound() {
        if(preferences.getBoolean(SettingsActivity.VOICE_KEY, true))
        {
            soundpool.play(sessionResumedSound, 1, 1, 0, 0, 1);
        }
    }

    private void playStoppedSound() {
        if(preferences.getBoolean(SettingsActivity.VOICE_KEY, true))
        {
            soundpool.play(sessionStopedSound, 1, 1, 0, 0, 1);
        }
    }

    /**
     * These flags let each countdown clip play at most once per phase; they are cleared at start
     * and at every phase change.
     */
    private void resetSoundFlags() {
        tenSecondsPlayed = false;
        fiveSecondsPlayed = false;
        threeSecondsPlayed = false;
        twoSecondsPlayed = false;
        oneSecondPlayed = false;
    }

    public float getPercentage() {
        // Returns the percentage filled value
        // for timer view
        float f = 0;

        // Not-started and finished states show an empty dial.
        if (state == State.NOT_STARTED || state == State.FINISHED) {
            return 0;
        } else if (state == State.BREATHE) {
            // Fraction of the phase already spent, e.g. (120000 - 90000) / 120000 = 0.25; the cast
            // makes it float division, where long division would give 0.
            f = (float) (startBreatheTime - currentTime) / startBreatheTime;
        } else if (state == State.HOLD) {
            f = (float) (startHoldTime - currentTime) / startHoldTime;
        }
        return f;
    }

    /**
     * Sets new table for the timer and resets timer
     * @param table
     */
    public void setTable(ApneaTableNew table) {
        this.table = table;
        // Loop 0 supplies the first phase times, so the table needs at least one loop.
        currentLoop = table.getLoop(0);
        // Reset all the values
        loop = 0;
        state = State.NOT_STARTED;
        startBreatheTime = currentLoop.getRecoveryTime()*1000;
        startHoldTime = currentLoop.getHoldTime()*1000;
        loopsNum = table.getLoopsNumber();
        currentTime = startBreatheTime;
        paused = false;
        passedTime = 0;
        remainingTime = 0;

        // Calc remaining time
        for(int i = 0; i<loopsNum;i++) {
            // The session total is the sum of every loop's total duration in milliseconds, which
            // update then counts down.
            remainingTime += table.getLoop(i).getTotalDuration()*1000;
        }
    }
    // Getters for display outputs

    public String getTime() {
        // Dashed placeholders are shown before a session starts.
        return state==State.NOT_STARTED? "--:--" :
                getTimeString(currentTime, MINUTES_AND_SECONDS);
    }

    public String getPassedTimeString() {
        return state==State.NOT_STARTED? "--:--:--" :
                getTimeString(passedTime, HOURS_MINUTES_AND_SECONDS);
    }

    public String getRemainingTimeString() {
        return state==State.NOT_STARTED? "--:--:--" :
                getTimeString(remainingTime, HOURS_MINUTES_AND_SECONDS);
    }

    public String getLoop() {
        // Displayed loop numbers are one-based.
        return state==State.NOT_STARTED? "loop -" : "loop " + (loop + 1);
    }

    public String getStateString() {
        String s;

        switch(state) {
            case NOT_STARTED:
                s = "not started";
                break;
            case BREATHE:
                s = "breathe";
                break;
            case HOLD:
                s = "hold";
                break;
            case FINISHED:
                s = "finished";
                break;
            default:
                s = "null";
        }
        return s;
    }

    private String getTimeString(long time, int displayType) {
        // Example for 3725000 ms: sec 3725 % 60 = 5, mins 62 % 60 = 2, hours 1, giving "01:02:05";
        // with MINUTES_AND_SECONDS, 125000 ms gives "02:05".
        long sec = time/1000;
        long mins = time/1000/60;
        long hours = time/1000/60/60;

        mins %= 60;
        hours %= 60;
        sec %= 60;

        String secString = String.valueOf(sec);
        String minsString = String.valueOf(mins);
        String hoursString = String.valueOf(hours);

        // Pads each field to two digits; values of 10 or more are left as they are.
        if(sec == 0) secString = "00";
        if(sec < 10 && sec > 0) secString = "0" + secString;

        if(mins  == 0) minsString = "00";
        if(mins < 10 && mins > 0) minsString = "0" + minsString;

        if(hours  == 0) hoursString = "00";
        if(hours < 10 && hours > 0) hoursString = "0" + hoursString;

        if(displayType == MINUTES_AND_SECONDS) return minsString + ":" + secString;
        else if (displayType == HOURS_MINUTES_AND_SECONDS) {
            return hoursString + ":" + minsString + ":" + secString;
        }

        return "nothing";
    }

    public State getState() {
        return state;
    }

    public boolean isRunning() {
        // A paused session still counts as running, since pause does not change state.
        return (state==State.NOT_STARTED || state==State.FINISHED) ?
                false : true;
    }
}
