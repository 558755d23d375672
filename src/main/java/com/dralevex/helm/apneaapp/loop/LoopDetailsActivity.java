/*
 * Shows one loop's hold and recovery times for editing, either a loop already stored in LoopLab or
 * a new one, and closes when any of its three buttons is pressed. The loop is chosen by the
 * "loop_index" extra, and a negative value builds a new LoopInfo numbered after the last stored
 * loop. OK writes the field values into that LoopInfo and passes it to LoopLab.addLoop. Delete
 * asks LoopLab to remove its index, and Cancel just finishes, so the list screen shows again.
 */
package com.dralevex.helm.apneaapp.loop;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dralevex.helm.apneaapp.R;

public class LoopDetailsActivity extends Activity {
    /**
     * Key must match the one LoopListActivity and LoopListFragment use when they put the index
     * extra.
     */
    private static final String LOOP_INDEX = "loop_index";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loop_details);
        setTitle("Loop details");

        TextView loopNum = (TextView)findViewById(R.id.loopNumber);
        EditText holdText = (EditText)findViewById(R.id.holdText);
        EditText recoveryText = (EditText)findViewById(R.id.recoveryText);
        LoopInfo loop = null;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            int index = extras.getInt(LOOP_INDEX);
            // With 3 stored loops the new loop gets loopNum 3 and is shown as "Loop 4". The
            // constructor takes recovery before hold, so it starts with 30 recovery and 25 hold.
            if (index < 0) {
                // we want to make a new loop with default values
                loop = new LoopInfo(LoopLab.get(getApplication()).getLoops().size(), 30, 25);
            } else {
                // getLoopInfo returns the stored object itself, so setter calls on loop later
                // change LoopLab's list directly.
                loop = LoopLab.get(getApplication()).getLoopInfo(index);
            }
        }

        // Loop numbers are zero-based, so one is added for display.
        loopNum.setText("Loop " + (loop.getLoopNum()+1));
        holdText.setText(loop.getHoldTime()+"");
        recoveryText.setText(loop.getRecoveryTime()+"");

        Button okButton = (Button)findViewById(R.id.okButton);
        okButton.setOnClickListener(new OkButtonListener(this, loop));

        Button deleteButton = (Button)findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(new DeleteButtonListener(this, loop));

        Button cancelButton = (Button)findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // return back to the main activity without sending any new information
                finish();
            }
        });
    }

    /**
     * For a new loop the index equals the list size, so removeLoop removes nothing but still
     * renumbers and saves the list.
     */
    private class DeleteButtonListener implements View.OnClickListener{
        private Activity myActivity;
        private LoopInfo loop;

        public DeleteButtonListener(Activity activity, LoopInfo loop) {
            myActivity = activity;
            this.loop = loop;
        }

        @Override
        public void onClick(View v) {
            // remove the loop
            LoopLab.get(getApplication()).removeLoop(loop.getLoopNum());
            myActivity.finish();
        }
    }

    private class OkButtonListener implements View.OnClickListener{
        private Activity myActivity;
        private LoopInfo loop;

        public OkButtonListener(Activity activity, LoopInfo loop) {
            myActivity = activity;
            this.loop = loop;
        }

        @Override
        public void onClick(View v) {
            // copy the entered times into the loop and save it to the LoopLab
            EditText holdText = (EditText)findViewById(R.id.holdText);
            EditText recoveryText = (EditText)findViewById(R.id.recoveryText);

            // An empty field stores 0 instead of being parsed, since Integer.parseInt rejects an
            // empty string.
            if (holdText.getText().toString().isEmpty()) {
                loop.setHoldTime(0);
            } else {
                loop.setHoldTime(Integer.parseInt(holdText.getText().toString()));
            }

            if (recoveryText.getText().toString().isEmpty()) {
                loop.setRecoveryTime(0);
            } else{
                loop.setRecoveryTime(Integer.parseInt(recoveryText.getText().toString()));
            }

            // A new loop's loopNum equals the list size, so addLoop appends it. For an existing
            // loop, addLoop copies the times onto the stored loop, and in both cases it saves the
            // list.
            LoopLab.get(getApplication()).addLoop(loop); // handles case if loop exists in loop lab
            myActivity.finish();
        }
    }
}
