/*
 * Lists every loop held by LoopLab and opens LoopDetailsActivity for the one tapped. The adapter
 * wraps LoopLab's own ArrayList rather than a copy of it. Edits made on the details screen
 * therefore change this same list, and onResume only has to tell the adapter to redraw.
 */
package com.dralevex.helm.apneaapp.loop;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dralevex.helm.apneaapp.R;

import java.util.ArrayList;

public class LoopListFragment extends ListFragment{
    private static final String TAG = "LoopListFragment";
    private static final String LOOP_INDEX = "loop_index";

    private ArrayList<LoopInfo> loops;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().setTitle(R.string.loop_list_title);

        loops = LoopLab.get(getActivity()).getLoops();
        LoopAdapter adapter = new LoopAdapter(loops);
        setListAdapter(adapter);
    }

    @Override
    public void onResume() {
        // Runs on return from LoopDetailsActivity. Without this refresh, added, changed or deleted
        // loops would not appear until the list was rebuilt.
        super.onResume();
        ((LoopAdapter)getListAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        LoopInfo loop = ((LoopAdapter)getListAdapter()).getItem(position);
        Log.d(TAG, loop.getLoopNum() + " was clicked");

        Intent intent = new Intent(getActivity(), LoopDetailsActivity.class);
        // loopNum serves as the list index. This holds because LoopLab.removeLoop renumbers every
        // loop to match its position.
        intent.putExtra(LOOP_INDEX, loop.getLoopNum());
        startActivity(intent);
    }

    private class LoopAdapter extends ArrayAdapter<LoopInfo> {
        public LoopAdapter(ArrayList<LoopInfo> loops) {
            // The resource id 0 is passed because getView inflates its own row layout.
            super(getActivity(), 0, loops);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LoopInfo li = getItem(position);

            // Rows scrolled off screen come back as convertView and are reused, so a new row is
            // inflated only when none is offered.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.loop_item_plain,null);
            }

            Log.d(TAG," " + ((li.getLoopNum()+1)/2));

            TextView holdTime = (TextView)convertView.findViewById(R.id.info_hold_time);
            TextView recoveryTime = (TextView)convertView.findViewById(R.id.info_recovery_time);
            TextView loopNum = (TextView)convertView.findViewById(R.id.info_loop_num);

            holdTime.setText(li.getHoldTime() + " seconds");
            recoveryTime.setText(li.getRecoveryTime() + " seconds");
            // One is added to the zero-based number, so the first loop reads "Loop 1".
            loopNum.setText("Loop " + (li.getLoopNum()+1));

            return convertView;
        }
    }
}
