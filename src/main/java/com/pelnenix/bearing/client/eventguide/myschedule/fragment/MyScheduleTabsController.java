package com.pelnenix.bearing.client.eventguide.myschedule.fragment;

import android.os.Bundle;

import com.pelnenix.bearing.client.eventguide.schedule.MyScheduleTab;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleTab;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleTabsFragment;
import com.pelnenix.bearing.client.model.Event;

import java.util.ArrayList;
import java.util.List;

/**
 * My Schedule on its own: the My Schedule list as the one page, with its add button. Results of
 * the screens the list starts reach it through this fragment.
 */
public class MyScheduleTabsController extends ScheduleTabsFragment {

    @Override
    protected List<ScheduleTab> getTabs(Event event) {
        // A new mutable list is returned each time so that subclasses can add their own tabs.
        List<ScheduleTab> tabs = new ArrayList<ScheduleTab>();
        tabs.add(new MyScheduleTab(event));
        return tabs;
    }

    /**
     * The argument tab is the title of the page to show; the first page when no tab has it.
     */
    @Override
    protected int getSelectedTabIndex(Bundle args, List<ScheduleTab> tabs) {
        String title = args == null ? null : args.getString(TAB);
        // With no title the loop never runs and the answer is 0. The match ignores case but
        // compares with the title string as shown in the current locale.
        for (int i = 0; title != null && i < tabs.size(); i++) {
            if (title.equalsIgnoreCase(getString(tabs.get(i).getTitleId()))) {
                return i;
            }
        }
        return 0;
    }
}
