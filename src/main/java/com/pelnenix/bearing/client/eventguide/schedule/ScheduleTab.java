/*
 * Holds the fixed description of one schedule tab: its view id, title string resource, whether an
 * add button is supported, and an nx url. Subclasses pass all four through the constructor, and as
 * final fields they never change afterwards.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

public abstract class ScheduleTab {
    protected final int titleId;
    protected final boolean addButtonSupported;
    protected final String nxUrl;
    protected final int tabId;

    protected ScheduleTab(int tabId, int titleId, boolean addButtonSupported, String nxUrl) {
        this.titleId = titleId;
        this.addButtonSupported = addButtonSupported;
        this.nxUrl = nxUrl;
        this.tabId = tabId;
    }

    public boolean isAddButtonSupported() {
        return addButtonSupported;
    }

    public int getTitleId() {
        return titleId;
    }

    public int getTabId() {
        return tabId;
    }

    public String getNxUrl() {
        return nxUrl;
    }

}
