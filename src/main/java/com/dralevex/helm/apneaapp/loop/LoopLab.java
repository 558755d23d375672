package com.dralevex.helm.apneaapp.loop;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

/**
 * This class functions as a wrapper for the ArrayList that stores a list of LoopInfo objects
 * for the application, using JSON to load and save loop files so they persist throughout use.
 */
public class LoopLab {
    private ArrayList<LoopInfo> loops;
    /**
     * One shared instance for the process, created lazily by get().
     */
    private static LoopLab sLoopLab;
    private Context appContext;
    private LoopsJSONSerializer serializer;

    private static final String TAG = "Loops Lab";
    private static final String FILENAME = "custom_table.json";

    /**
     * Any load failure, including unparseable JSON, starts with an empty list instead of failing.
     */
    private LoopLab(Context context) {
        appContext = context;
        serializer = new LoopsJSONSerializer(appContext, FILENAME);
        try {
            loops = serializer.loadLoops();
            Log.d(TAG, "loaded loops");
        } catch (Exception e) {
            loops = new ArrayList<>();
            Log.e(TAG, "Error loading files ", e);
        }
    }

    public static LoopLab get(Context c) {
        if (sLoopLab == null) {
            // The application context is kept, so the singleton does not hold on to the calling
            // activity.
            sLoopLab = new LoopLab(c.getApplicationContext());
        }
        return sLoopLab;
    }

    /**
     * This saves the loops to this LoopLab's JSON file
     * @return true if saving was successful, false otherwise
     */
    public boolean saveLoops() {
        // Callers in this class ignore the result, so a failed save only shows up in the log.
        boolean saved = true;
        try {
            serializer.saveLoops(loops);
            Log.d(TAG, "saved loops");
        } catch (Exception e) {
            saved = false;
            Log.e(TAG, "Error saving file");
        }

        return saved;
    }

    /**
     * Currently does nothing.
     * @param tableText Text of a custom table
     */
    public void makeCustomLoops(String tableText) {
    }

    /**
     * Currently does nothing.
     * @param loopLine Text of a single loop
     */
    public void makeLoops(String loopLine) {
    }

    /** This adds a new LoopInfo object to the ArrayList, or updates a loop if it is already present
     * @param li The loop to add or update
     */
    public void addLoop(LoopInfo li) {
        // Relies on every loop's number equaling its list index. Any number at or past the end is
        // appended, so with 3 loops, number 3 goes to index 3.
        if (li.getLoopNum() >= this.loops.size()) {
            this.loops.add(li);
        } else {
            // Only the times are copied, and the stored loop keeps its own number.
            LoopInfo old = getLoopInfo(li.getLoopNum());
            old.setHoldTime(li.getHoldTime());
            old.setRecoveryTime(li.getRecoveryTime());
        }
        saveLoops();
    }

    /**
     * Removes the LoopInfo object at the index
     * @param index Index of LoopInfo object to remove
     */
    public void removeLoop(int index) {
        if (index >= 0 && index < loops.size()) {
            loops.remove(index);
        }
        // reset all the indexes in the loops
        for (int i = 0; i < loops.size(); i++) {
            loops.get(i).setLoopNum(i);
        }
        saveLoops();
    }

    /**
     * This will return the ArrayList containing all the loops
     * @return ArrayList of loops
     */
    public ArrayList<LoopInfo> getLoops() {
        // Returns the live list, which the list fragment's adapter wraps directly.
        return loops;
    }

    /**
     * This will return a LoopInfo at a specific index
     * @param index Index of the loop
     * @return The LoopInfo at index, if the index exists. Null otherwise
     */
    public LoopInfo getLoopInfo(int index) {
        if (index >= 0 && index < this.loops.size()) {
            return loops.get(index);
        }

        return null;
    }
}
