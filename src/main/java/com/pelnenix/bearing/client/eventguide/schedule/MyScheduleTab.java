/*
 * Configures the my-schedule tab. Its boolean flag is true unless the event's appointment mode is
 * "external".
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import com.pelnenix.appSr1E4rJug1.R;
import com.pelnenix.bearing.client.model.Event;

public class MyScheduleTab extends ScheduleTab {
    public MyScheduleTab(final Event event) {
        super(R.id.my_schedule_tab,
                com.pelnenix.bearing.R.string.schedule_my_schedule_tab_title,
                !"external".equals(event.getAppointmentMode()),
                "nx://mySchedule");
    }
}
