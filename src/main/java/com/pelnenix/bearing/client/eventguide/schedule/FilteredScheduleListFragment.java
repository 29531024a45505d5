package com.pelnenix.bearing.client.eventguide.schedule;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appSr1E4rJug1.R;

/**
 * Schedule list shown for a pre-filtered set of items, so the date spinner, filter banner and
 * options menu are all suppressed.
 */
public class FilteredScheduleListFragment extends ScheduleListFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // We don't want the date spinner displayed for a filtered list
        view.findViewById(R.id.schedule_date_spinner_section).setVisibility(View.GONE);

        // We don't want the filter banner displayed for a filtered list
        view.findViewById(R.id.filter_banner_container).setVisibility(View.GONE);
        
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Set the title of this page to the display name passed in the launching intent
        getActivity().setTitle(getActivity().getIntent().getStringExtra(
            "launch_item_display_name"));

        // Loads after the title is set, since the list depends only on the launching intent and
        // not on user filters.
        loadList();
    }

    @Override
    public void onResume() {
        super.onResume();
        sendAnalytics();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Don't display a menu for a filtered schedule list.
    }

    @Override
    protected void updateFilterBanner() {
        // NOP
    }
}
