package com.pelnenix.bearing.client.eventguide.schedule;

import android.os.Bundle;

import com.pelnenix.appSr1E4rJug1.R;
import com.pelnenix.bearing.widget.GuideActivity;

/**
 * A schedule list filtered by its link (nx://filteredActivities?track=...; see
 * {@link ScheduleFilter}), titled by the launch item that opened it.
 */
public class FilteredScheduleActivity extends GuideActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The superclass restores the fragments before the check below runs.
        super.onCreate(savedInstanceState);
        // A recreated screen gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            // replace leaves exactly one list in the container.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new FilteredScheduleListFragment())
                    .commit();
        }
    }
}
