package com.pelnenix.bearing.client.eventguide.invitations.viewmodel;

import android.content.Intent;
import android.view.View;

import com.pelnenix.bearing.client.eventguide.detail.model.Appointment;
import com.pelnenix.bearing.client.eventguide.detail.model.AppointmentAttendee;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.date.DateUtility;

import java.util.List;

/**
 * One row of the invitations list: an appointment the user is invited to, which the user accepts
 * or declines, or opens in its detail.
 */
public class InvitationsListItemViewModel {

    private static final String TAG = InvitationsListItemViewModel.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SCHEDULE;

    /**
     * The appointment shown; its appointmentState changes when the user accepts or declines.
     */
    public final Appointment appointment;

    private final String scheduleItemOid;

    /**
     * @param appointment     the invitation's appointment, e.g. from Invitation.bindInvitation
     * @param scheduleItemOid the oid of the appointment's schedule item (the invitation row's oid)
     */
    public InvitationsListItemViewModel(Appointment appointment, String scheduleItemOid) {
        this.appointment = appointment;
        this.scheduleItemOid = scheduleItemOid;
    }

    /**
     * @return the appointment's start and end in the event's time zone, e.g. "Wed, Jun 20, 8:00 AM - 10:00 AM"
     */
    public String getReadableAppointmentDateTime() {
        // The event's time zone is used, not the device's, so times read the same wherever the
        // user is.
        return DateUtility.formatDisplayableStartAndEndDate(appointment.getAppointmentStartDateTime(),
                appointment.getAppointmentEndDateTime(), Event.getSelectedEventTimeZone());
    }

    /**
     * @return the name of the person who sent the invitation, "" when it is not known
     */
    public String getAppointmentRequestersName() {
        List<AppointmentAttendee> requesters = appointment.getRequesters();
        // Only the first requester is named; an empty requester list or a null name both give "".
        String name = requesters.isEmpty() ? null : requesters.get(0).getName();
        return name == null ? "" : name;
    }

    /**
     * Opens the detail of the appointment.
     */
    public void navigateToDetailPage(View view) {
        // Only the oid is set on this schedule item; it is all the handler is given to build the
        // detail url from.
        ScheduleItem scheduleItem = new ScheduleItem();
        scheduleItem.setOid(scheduleItemOid);
        String nxUrl = new MyScheduleHandler().getNxUrlForScheduleItem(scheduleItem);
        // With no url there is nothing to open, so the tap only logs a warning.
        if (nxUrl == null) {
            CCLogger.warn(TAG, "navigateToDetailPage", "no schedule item oid");
            return;
        }
        Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(view.getContext(), nxUrl);
        view.getContext().startActivity(intent);
    }

    /**
     * Accepts the invitation: the row shows it at once, and the user's invitee row is saved and
     * sent to the Hub in the background.
     */
    public void acceptAppointment(View view) {
        answer(ScheduleItemInvitee.State.ACCEPTED);
    }

    /**
     * Declines the invitation: the row shows it at once, and the user's invitee row is saved and
     * sent to the Hub in the background.
     */
    public void declineAppointment(View view) {
        answer(ScheduleItemInvitee.State.DECLINED);
    }

    /**
     * Accept and decline both end here; the View they get is not used.
     */
    private void answer(ScheduleItemInvitee.State state) {
        if (DEBUG) {
            CCLogger.log(TAG, "answer", scheduleItemOid + " -> " + state.value());
        }
        // Set before the background save so the row shows the answer at once; nothing here sets it
        // back if the save fails.
        appointment.appointmentState.set(state);
        // The invitee row changed is that of the signed-in user, by User.getInstance()'s ident.
        new MyScheduleHandler().updateInviteeAsync(scheduleItemOid, User.getInstance().getIdent(), state,
                TrackedParameterContext.ACTION_CONTEXT_SCHEDULE_VIEW);
    }
}
