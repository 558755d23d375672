/*
 * Checks LoopLab's list rules and LoopsJSONSerializer's save and load. setUp clears LoopLab's
 * single instance, so each test's LoopLab.get loads afresh from the app's files. write() puts raw
 * text into custom_table.json, the file name these tests give the serializer, which lets a test
 * plant a malformed file.
 */
package com.dralevex.helm.apneaapp.loop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.ArrayList;

/** The rules that the custom table rests on: LoopLab's list and the JSON file behind it. */
@RunWith(RobolectricTestRunner.class)
public class LoopLabTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        LoopScreensTest.restart();
    }

    private void write(String text) throws Exception {
        try (OutputStream out = app.openFileOutput("custom_table.json", Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    @Test
    public void addAppendsOrUpdatesAndRemoveRenumbers() {
        LoopLab lab = LoopLab.get(app);
        lab.addLoop(new LoopInfo(0, 30, 20));
        lab.addLoop(new LoopInfo(5, 40, 25));
        lab.addLoop(new LoopInfo(2, 50, 30));
        assertEquals(3, lab.getLoops().size());

        // Adding a number that is already present replaces that entry's times in place. Add never
        // renumbers, so the second entry keeps number 5.
        lab.addLoop(new LoopInfo(0, 35, 22));
        assertEquals(3, lab.getLoops().size());
        assertEquals(35, lab.getLoopInfo(0).getRecoveryTime());
        assertEquals(22, lab.getLoopInfo(0).getHoldTime());
        assertEquals(5, lab.getLoopInfo(1).getLoopNum());

        // Removing renumbers the rest from 0 in list order, and removing 7, past the end, changes
        // nothing.
        lab.removeLoop(0);
        lab.removeLoop(7);
        assertEquals(2, lab.getLoops().size());
        assertEquals(0, lab.getLoopInfo(0).getLoopNum());
        assertEquals(40, lab.getLoopInfo(0).getRecoveryTime());
        assertEquals(1, lab.getLoopInfo(1).getLoopNum());
        assertNull(lab.getLoopInfo(2));
    }

    @Test
    public void theSerializerSavesAndLoadsTheLoops() throws Exception {
        LoopsJSONSerializer serializer = new LoopsJSONSerializer(app, "custom_table.json");
        // With no file yet, loading gives an empty list rather than failing.
        assertTrue(serializer.loadLoops().isEmpty());

        ArrayList<LoopInfo> loops = new ArrayList<>();
        loops.add(new LoopInfo(0, 30, 20));
        loops.add(new LoopInfo(1, 40, 25));
        serializer.saveLoops(loops);
        ArrayList<LoopInfo> loaded = serializer.loadLoops();
        assertEquals(2, loaded.size());
        assertEquals(1, loaded.get(1).getLoopNum());
        assertEquals(40, loaded.get(1).getRecoveryTime());
        assertEquals(25, loaded.get(1).getHoldTime());
    }

    @Test
    public void aBadFileFailsTheLoadAndLoopLabStartsEmpty() throws Exception {
        // This loop object lacks its recovery time.
        write("[{\"loopNum\":0,\"holdTime\":20}]");
        try {
            new LoopsJSONSerializer(app, "custom_table.json").loadLoops();
            fail("a loop without its recovery time loaded");
        } catch (JSONException expected) {
        }
        // LoopLab.get absorbs the failed load and starts with no loops.
        assertTrue(LoopLab.get(app).getLoops().isEmpty());
    }
}
