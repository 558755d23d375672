/*
 * Hosts the loop list fragment plus an add button that opens LoopDetailsActivity for a new loop.
 */
package com.dralevex.helm.apneaapp.loop;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;

import com.dralevex.helm.apneaapp.R;

public class LoopListActivity extends FragmentActivity {
    private static final String LOOP_INDEX = "loop_index";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loop_list);
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.fragmentContainer);
        // After a rotation the fragment manager restores the fragment itself, so a new one is
        // added only when the container is empty. Otherwise two lists would be stacked.
        if (fragment == null) {
            fragment = createFragment();
            fm.beginTransaction().add(R.id.fragmentContainer, fragment).commit();
        }

        Button button = (Button)findViewById(R.id.addLoop);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplication(), LoopDetailsActivity.class);
                // -1 makes LoopDetailsActivity create a loop with default times instead of loading
                // a stored one.
                intent.putExtra(LOOP_INDEX, -1);
                startActivity(intent);
            }
        });
    }

    private Fragment createFragment() {
        return new LoopListFragment();
    }
}
