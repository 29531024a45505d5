/*
 * Adds an Invitations tab after the My Schedule tab from the parent's getTabs. Choosing the shown
 * tab by title is inherited unchanged.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.fragment;

import com.pelnenix.bearing.client.eventguide.schedule.InvitationsTab;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleTab;
import com.pelnenix.bearing.client.model.Event;

import java.util.List;

/**
 * My Schedule with the user's invitations beside it, in two tabs.
 */
public class NestedMyScheduleTabsController extends MyScheduleTabsController {

    @Override
    protected List<ScheduleTab> getTabs(Event event) {
        List<ScheduleTab> tabs = super.getTabs(event);
        tabs.add(new InvitationsTab());
        return tabs;
    }
}
