package com.pelnenix.bearing.client.eventguide.myschedule;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.util.analytics.TrackedParameterContext;

import java.util.Date;

/**
 * Builds an Intent that starts an {@link EditCustomScheduleItemActivity} which displays an
 * {@link com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemFragment}
 * that enables users to edit custom schedule items.
 */

public class EditScheduleItemIntentBuilder {

    /**
     * Starts empty; extras(Bundle) replaces it, and build then writes oid, startDateTime and
     * prepopulate_invitee into the supplied bundle.
     */
    protected Bundle extras;
    protected String scheduleItemOid;
    protected Date startDate;

    private Class activityClass;
    private Event event;
    private Attendee attendee;
    private TrackedParameterContext editContext;

    private EditScheduleItemIntentBuilder(Class activityClass) {
        this.activityClass = activityClass;
        this.extras = new Bundle();
    }


    /**
     * Creates a new instance of the EditScheduleItemIntentBuilder
     *
     * @return a new instance of the EditScheduleItemIntentBuilder.
     */
    public static EditScheduleItemIntentBuilder newInstance() {
        return new EditScheduleItemIntentBuilder(EditCustomScheduleItemActivity.class);
    }


    /**
     * Sets the extras bundle associated with intent that is created by the Builder.
     *
     * @param extras the extras bundle that will be used with the intent.
     * @return the updated EditScheduleItemIntentBuilder.
     */
    public EditScheduleItemIntentBuilder extras(Bundle extras) {
        // The given bundle is used as is and changed by build, so it must not be null.
        this.extras = extras;
        return this;
    }


    /**
     * Sets the ID of the schedule item that will be edited.
     *
     * @param scheduleItemOid the unique ID of the schedule item being edited.
     * @return the updated EditScheduleItemIntentBuilder.
     */
    public EditScheduleItemIntentBuilder scheduleItem(String scheduleItemOid) {
        this.scheduleItemOid = scheduleItemOid;
        return this;
    }


    /**
     * Sets the start date for the schedule item that will be edited.
     *
     * @param startDate the start date of the schedule item being edited.
     * @return the updated EditScheduleItemIntentBuilder.
     */
    public EditScheduleItemIntentBuilder startDate(Date startDate) {
        this.startDate = startDate;
        return this;
    }


    /**
     * Sets the event associated with the schedule items.
     *
     * @param event the event associated with the schedule item.
     * @return the updated EditScheduleItemIntentBuilder.
     */
    public EditScheduleItemIntentBuilder event(Event event) {
        this.event = event;
        return this;
    }


    /**
     * Builds an Intent to start an {@link EditCustomScheduleItemActivity}.
     * Adds the edit context, the event and the prepopulated attendee when they are set.
     *
     * @param context an instance of the context
     * @return a new intent that starts the {@link EditCustomScheduleItemActivity} with appropriate data set.
     */
    protected Intent createIntent(Context context) {
        Intent scheduleItemIntent = new Intent(context, activityClass);

        if (editContext != null) {
            // These two go straight onto the intent, not into extras, but putExtras below merges
            // extras over them, so a key of the same name in extras wins.
            scheduleItemIntent.putExtra("editContextKey", editContext);
        }

        if (event != null) {
            scheduleItemIntent.putExtra("com.pelnenix.activeEvent", event);
        }

        if (attendee != null) {
            // Goes into extras, not the intent, so it reaches the fragment through the extras
            // copied in EditCustomScheduleItemActivity.
            extras.putParcelable("prepopulate_invitee", attendee);
        }

        scheduleItemIntent.putExtras(extras);
        return scheduleItemIntent;
    }

    /**
     * Builds an Intent to start an {@link EditCustomScheduleItemActivity} which displays an
     * {@link com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemFragment}
     * to edit an existing schedule item or add a new one.
     *
     * @param context an instance of the context
     * @return a new intent that starts the {@link EditCustomScheduleItemActivity} with appropriate data set.
     */
    public Intent build(Context context) {
        // An empty or null oid is left out, so the fragment gets no oid and adds a new item rather
        // than editing one.
        if (!TextUtils.isEmpty(scheduleItemOid)) {
            extras.putString("oid", scheduleItemOid);
        }

        if (startDate != null) {
            // Stored as epoch milliseconds; for example a date at 1970-01-01T00:00:01Z is stored
            // as 1000.
            extras.putLong("startDateTime", startDate.getTime());
        }

        // Because build writes into the same bundle, calling it twice with the same builder keeps
        // earlier values.
        return createIntent(context);
    }


    // Sets an Attendee to prepopulate as invitee in the EditCustomScheduleItem flow
    public EditScheduleItemIntentBuilder prepopulateAttendee(Attendee attendee) {
        this.attendee = attendee;

        return this;
    }

    public EditScheduleItemIntentBuilder editContext(TrackedParameterContext context) {
        this.editContext = context;
        return this;
    }

}
