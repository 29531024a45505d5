/*
 * Defines the schedule tab with its view id, its title resource, no add button, and its nx url.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import com.pelnenix.appSr1E4rJug1.R;

public class ScheduleListTab extends ScheduleTab {
    public ScheduleListTab() {
        super(R.id.schedule_tab, com.pelnenix.bearing.R.string.schedule_schedule_tab_title, false, "nx://activities");
    }
}
