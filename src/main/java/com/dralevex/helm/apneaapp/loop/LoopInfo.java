/*
 * Holds one loop's number and its hold and recovery times, and converts itself to and from a
 * JSONObject keyed loopNum, holdTime and recoveryTime.
 */
package com.dralevex.helm.apneaapp.loop;

import org.json.JSONException;
import org.json.JSONObject;

public class LoopInfo {
    private static final String JSON_LOOP_NUM = "loopNum";
    private static final String JSON_HOLD_TIME = "holdTime";
    private static final String JSON_RECOVERY_TIME = "recoveryTime";

    private int loopNum;
    private int holdTime;
    private int recoveryTime;

    /**
     * The argument order puts recovery time before hold time, unlike the field order and the other
     * constructors.
     */
    public LoopInfo(int loopNum, int recoveryTime, int holdTime) {
        this.loopNum = loopNum;
        this.recoveryTime = recoveryTime;
        this.holdTime = holdTime;
    }

    public LoopInfo(LoopInfo loop) {
        this.loopNum = loop.getLoopNum();
        this.holdTime = loop.getHoldTime();
        this.recoveryTime = loop.getRecoveryTime();
    }

    /**
     * getInt throws JSONException if a key is missing or not a number. In
     * LoopsJSONSerializer.loadLoops that one bad entry stops the whole load.
     */
    public LoopInfo(JSONObject json) throws JSONException {
        loopNum = json.getInt(JSON_LOOP_NUM);
        holdTime = json.getInt(JSON_HOLD_TIME);
        recoveryTime = json.getInt(JSON_RECOVERY_TIME);
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(JSON_LOOP_NUM, loopNum);
        json.put(JSON_HOLD_TIME, holdTime);
        json.put(JSON_RECOVERY_TIME, recoveryTime);
        return json;
    }

    public int getLoopNum() {
        return loopNum;
    }

    public void setLoopNum(int loopNum) {
        this.loopNum = loopNum;
    }

    public int getHoldTime() {
        return holdTime;
    }

    public void setHoldTime(int holdTime) {
        this.holdTime = holdTime;
    }

    public int getRecoveryTime() {
        return recoveryTime;
    }

    public void setRecoveryTime(int recoveryTime) {
        this.recoveryTime = recoveryTime;
    }

    /**
     * Sum of both phases, e.g. hold 25 and recovery 30 give 55.
     */
    public int getTotalDuration() {
        return recoveryTime + holdTime;
    }
}
