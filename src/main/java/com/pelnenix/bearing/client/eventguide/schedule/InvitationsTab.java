package com.pelnenix.bearing.client.eventguide.schedule;

import com.pelnenix.appSr1E4rJug1.R;

public class InvitationsTab extends ScheduleTab {
    public InvitationsTab() {
        super(R.id.invitations_tab,
                com.pelnenix.bearing.R.string.schedule_invitations_tab_title,
                false,
                "nx://invitations");
    }
}
