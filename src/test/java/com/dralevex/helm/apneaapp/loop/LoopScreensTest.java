/*
 * Drives LoopListActivity and LoopDetailsActivity against a LoopLab seeded with three loops, with
 * each test starting from a cleared singleton. Details open with a loop_index extra, -1 for a new
 * loop. Each edit types hold and recovery, then clicks a button that must finish the screen. The
 * list numbers loops from 1 and reflects edits once paused and resumed. The last test also checks
 * that the loops survive a cleared singleton and that the timer screen runs them as its custom
 * table.
 */
package com.dralevex.helm.apneaapp.loop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dralevex.helm.apneaapp.R;
import com.dralevex.helm.apneaapp.RunningActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

/** The custom table's loop list and loop details screens. */
@RunWith(RobolectricTestRunner.class)
public class LoopScreensTest {
    private Application app;

    /** Drops LoopLab's one instance, as a new process would. */
    static void restart() throws Exception {
        // sLoopLab is static, so set takes null as the owner, and clearing it makes the next
        // LoopLab.get build a new instance.
        Field field = LoopLab.class.getDeclaredField("sLoopLab");
        field.setAccessible(true);
        field.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        restart();
        // LoopInfo takes number, recovery, then hold: loops 0 to 2 recover 30, 40 and 50 s and
        // hold 20, 25 and 30 s.
        LoopLab.get(app).addLoop(new LoopInfo(0, 30, 20));
        LoopLab.get(app).addLoop(new LoopInfo(1, 40, 25));
        LoopLab.get(app).addLoop(new LoopInfo(2, 50, 30));
    }

    private static String row(ListView list, int position, int id) {
        // Passing no view to recycle makes the adapter build a fresh row for that position.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private LoopDetailsActivity details(int index) {
        Intent intent = new Intent(app, LoopDetailsActivity.class).putExtra("loop_index", index);
        return Robolectric.buildActivity(LoopDetailsActivity.class, intent).setup().get();
    }

    private static void edit(LoopDetailsActivity details, String hold, String recovery, int button) {
        ((TextView) details.findViewById(R.id.holdText)).setText(hold);
        ((TextView) details.findViewById(R.id.recoveryText)).setText(recovery);
        details.findViewById(button).performClick();
        // OK and Cancel alike must close the details screen.
        assertTrue(details.isFinishing());
    }

    @Test
    public void theListShowsEachLoopAndOpensItsDetails() {
        LoopListActivity activity = Robolectric.buildActivity(LoopListActivity.class).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals("Custom table", activity.getTitle().toString());
        assertEquals(3, list.getCount());
        // Loop number 1 is shown as Loop 2.
        assertEquals("Loop 2", row(list, 1, R.id.info_loop_num));
        assertEquals("25 seconds", row(list, 1, R.id.info_hold_time));
        assertEquals("40 seconds", row(list, 1, R.id.info_recovery_time));

        shadowOf(list).performItemClick(1);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoopDetailsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, opened.getIntExtra("loop_index", 0));

        activity.findViewById(R.id.addLoop).performClick();
        // The fallback is 0, so this fails if the add button sends no index.
        assertEquals(-1, shadowOf(activity).getNextStartedActivity().getIntExtra("loop_index", 0));
    }

    @Test
    public void detailsEditAddDeleteOrCancelAndTheListFollows() {
        ActivityController<LoopListActivity> list = Robolectric.buildActivity(LoopListActivity.class).setup();
        LoopDetailsActivity second = details(1);
        assertEquals("Loop 2", ((TextView) second.findViewById(R.id.loopNumber)).getText().toString());
        assertEquals("25", ((TextView) second.findViewById(R.id.holdText)).getText().toString());
        assertEquals("40", ((TextView) second.findViewById(R.id.recoveryText)).getText().toString());
        // An empty hold is stored as 0 s, which the list shows later.
        edit(second, "", "45", R.id.okButton);

        LoopDetailsActivity added = details(-1);
        // A new loop is shown after the three as Loop 4, prefilled with 25 and 30.
        assertEquals("Loop 4", ((TextView) added.findViewById(R.id.loopNumber)).getText().toString());
        assertEquals("25", ((TextView) added.findViewById(R.id.holdText)).getText().toString());
        assertEquals("30", ((TextView) added.findViewById(R.id.recoveryText)).getText().toString());
        edit(added, "35", "60", R.id.okButton);

        // Cancel discards the 99 s typed into the third loop.
        edit(details(2), "99", "99", R.id.cancelButton);
        // Deleting the first loop shifts the others up, so the edited loop becomes Loop 1 and the
        // added one Loop 3.
        details(0).findViewById(R.id.deleteButton).performClick();

        // Pause and resume make the list read LoopLab again before its rows are checked.
        list.pause().resume();
        ListView rows = list.get().findViewById(android.R.id.list);
        assertEquals(3, rows.getCount());
        assertEquals("Loop 1", row(rows, 0, R.id.info_loop_num));
        assertEquals("0 seconds", row(rows, 0, R.id.info_hold_time));
        assertEquals("45 seconds", row(rows, 0, R.id.info_recovery_time));
        assertEquals("30 seconds", row(rows, 1, R.id.info_hold_time));
        assertEquals("Loop 3", row(rows, 2, R.id.info_loop_num));
        assertEquals("35 seconds", row(rows, 2, R.id.info_hold_time));
    }

    @Test
    public void theLoopsComeBackAfterARestartAndTheCustomSessionRunsThem() throws Exception {
        LoopLab.get(app).removeLoop(0);
        // A new LoopLab still has two loops, the first with 40 s recovery, so the removal was
        // saved to the file.
        restart();
        assertEquals(2, LoopLab.get(app).getLoops().size());
        assertEquals(40, LoopLab.get(app).getLoopInfo(0).getRecoveryTime());

        RunningActivity running = Robolectric.buildActivity(RunningActivity.class).setup().get();
        running.findViewById(R.id.tablesSelect).performClick();
        // Runs the posted dialog fragment transaction so the dialog exists.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog.getListView()).performItemClick(2);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        running.findViewById(R.id.startButton).performClick();
        // The custom table is 40 + 25 + 50 + 30 = 145 s. 40.5 s in is 0.5 s into loop 1's 25 s
        // hold, leaving 24.5 s, and 104.5 s remain, shown as 00:01:44.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40500));
        assertEquals("hold", ((TextView) running.findViewById(R.id.stateDisplay)).getText().toString());
        assertEquals("00:24", ((TextView) running.findViewById(R.id.timeDisplay)).getText().toString());
        assertEquals("00:01:44", ((TextView) running.findViewById(R.id.remainingTimeDisplay)).getText().toString());
    }
}
