package com.pelnenix.bearing.client.eventguide.schedule.tabs;

import com.pelnenix.bearing.client.eventguide.schedule.InvitationsTab;
import com.pelnenix.bearing.client.eventguide.schedule.MyScheduleTab;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleListTab;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleTab;
import com.pelnenix.bearing.client.model.Event;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of tabs in the schedule
 */
public class ScheduleTabsViewModel {

    private List<ScheduleTab> tabs = new ArrayList<>();
    protected Event event;

    public ScheduleTabsViewModel(Event event) {
        this.event = event;
        refreshTabs();
    }

    public List<ScheduleTab> getTabs() {
        return tabs;
    }

    /**
     * Calculates which tabs are relevant for the user right now, based on the features enabled for the event.
     */
    public void refreshTabs() {
        // A new list is built and swapped in at the end, so getTabs never returns a partly built
        // list. A list that an earlier getTabs call returned is not updated.
        List<ScheduleTab> newTabs = new ArrayList<>();


        // We always show the main tab unless the feature is disabled
        if (!event.featureEnabled(Event.Feature.HIDE_EVENT_SCHEDULE)) {
            newTabs.add(new ScheduleListTab());
        }

        // The tab order is schedule list, My Schedule, then invitations. Indices from getTab and
        // getTabIndex depend on which features are on, so they can move after a refresh.
        if (event.isMyScheduleEnabled()) {
            newTabs.add(new MyScheduleTab(event));
        }

        // If My Schedule is enabled and the invites tab is supposed to exist, then create it
        if (event.isMyScheduleEnabled() && event.featureEnabled(Event.Feature.ATTENDEE_APPOINTMENTS)) {
            newTabs.add(new InvitationsTab());
        }

        tabs = newTabs;
    }

    /**
     * Returns tab for a given index
     *
     * @param index index for which we want to get tab
     * @return {@link ScheduleTab} for given index
     */
    public ScheduleTab getTab(int index) {
        // An index outside the list gives null instead of throwing.
        return (index < 0 || index >= tabs.size()) ? null : tabs.get(index);
    }

    /**
     * Returns tab for a given id
     *
     * @param tabId id of tab we want to pick
     * @return {@link ScheduleTab} for given id
     */
    public ScheduleTab getTabWithId(int tabId) {
        int index = getTabIndex(tabId);
        // -2 is the not-found value from getTabIndex. Changing it in one method without the other
        // would make tabs.get throw.
        return index == -2 ? null : tabs.get(index);
    }

    public int getTabIndex(int tabId) {
        for (int i = 0; i < tabs.size(); i++) {
            ScheduleTab tab = tabs.get(i);
            if (tab.getTabId() == tabId) {
                return i;
            }
        }

        // Not found is -2, not -1. Callers must compare against this exact value.
        return -2;
    }
}
