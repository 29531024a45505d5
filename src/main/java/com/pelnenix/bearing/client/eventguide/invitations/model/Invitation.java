/*
 * Reads invitations from the local database and turns them into appointments. INVITATIONS_TABLE
 * and invitationsProjectionMap form a query source together: the join provides the aliases
 * invitee, requester and requester_info, and the map turns short column names into qualified,
 * aliased expressions over those aliases. bindInvitation reads one row of such a query by the
 * short names and builds an Appointment with a single requester. getBadgeCount runs its own raw
 * query to count the current user's pending invitations.
 */
package com.pelnenix.bearing.client.eventguide.invitations.model;

import android.database.Cursor;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.detail.model.Appointment;
import com.pelnenix.bearing.client.eventguide.detail.model.AppointmentAttendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.SyncDateHelper;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.FullName;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * This class provides constants for invitations and allows you to map a cursor
 * to an Appointment.
 * You can get an invitation using the INVITATIONS_TABLE table, and the
 * COL_APPOINTMENT_OID projection.
 * There is a handful of other fields in the table that can be fetched in this manner.
 */
public class Invitation {
    // Joins each schedule item with its invitee row, its requester (organizer) row and the requester's attendee info.
    public static final String INVITATIONS_TABLE = String.format(
            "%2$s" +  // schedule_items
                    " LEFT OUTER JOIN %1$s as %10$s on %10$s.%4$s = %2$s.%5$s AND %10$s.%11$s" + // schedule_item_invitees as invitee
                    " LEFT OUTER JOIN %1$s as %8$s on %8$s.%4$s = %2$s.%5$s AND %8$s.%9$s" + // schedule_item_invitees as requester
                    " LEFT OUTER JOIN %3$s as %12$s on %12$s.%7$s = %8$s.%6$s", // attendees as requester_info
            "schedule_item_invitees",
            "schedule_items",
            "attendees",
            "schedule_item_oid",
            "oid",
            "ident",
            "ident",
            "requester",
            "is_organizer = 1",
            "invitee",
            "is_organizer = 0",
            "requester_info");
    /**
     * Keys are the column names callers ask for, and values are the SQL expressions that produce
     * them; each alias matches its key, so bindInvitation can look columns up by key.
     */
    public static final HashMap<String, String> invitationsProjectionMap = new HashMap<String, String>();

    /**
     * Declared before the static block, so it is already set when the block runs, because static
     * initializers run in textual order.
     */
    public static String COL_APPOINTMENT_OID = "oid";

    static {
        // The column is qualified because the invitee and requester rows also have an oid column.
        invitationsProjectionMap.put(COL_APPOINTMENT_OID, "schedule_items.oid as " + COL_APPOINTMENT_OID);
        invitationsProjectionMap.put("start_datetime", "schedule_items.start_datetime as start_datetime");
        invitationsProjectionMap.put("end_datetime", "schedule_items.end_datetime as end_datetime");
        invitationsProjectionMap.put("entity_record_oid", "schedule_items.entity_record_oid as entity_record_oid");
        invitationsProjectionMap.put("name", "schedule_items.name as name");
        invitationsProjectionMap.put("location", "schedule_items.location as location");
        // These requester_info columns come through two left outer joins, so they are null when
        // the item has no organizer row or the organizer has no matching attendee.
        invitationsProjectionMap.put("requester_first_name", "requester_info.first_name as requester_first_name");
        invitationsProjectionMap.put("requester_last_name", "requester_info.last_name as requester_last_name");
        invitationsProjectionMap.put("requester_suffix", "requester_info.suffix as requester_suffix");
        invitationsProjectionMap.put("requester_visible_on_attendee_list", "requester_info.visible_on_attendee_list as requester_visible_on_attendee_list");
        invitationsProjectionMap.put("requester_ident", "requester.ident as requester_ident");
        invitationsProjectionMap.put("invitee_ident", "invitee.ident as invitee_ident");
        invitationsProjectionMap.put("invitee_state", "invitee.state as invitee_state");
        // The invitee's own oid is renamed so that it does not clash with the appointment oid.
        invitationsProjectionMap.put("schedule_item_invitees_oid", "invitee.oid as schedule_item_invitees_oid");
        invitationsProjectionMap.put("invitation_created_at", "invitee.created_at as invitation_created_at");
        invitationsProjectionMap.put("available_actions", "schedule_items.available_actions as available_actions");
    }

    /**
     * Reads the row the cursor is on now and does not move it, so the caller must position it
     * first. The query must project name, start_datetime, end_datetime, location, the three
     * requester name columns and invitee_state.
     */
    public static Appointment bindInvitation(Cursor cursor) {
        String name = cursor.getString(cursor.getColumnIndex("name"));
        String startDate = cursor.getString(cursor.getColumnIndex("start_datetime"));
        String endDate = cursor.getString(cursor.getColumnIndex("end_datetime"));
        String location =  cursor.getString(cursor.getColumnIndex("location"));
        String requesterFirstName = cursor.getString(cursor.getColumnIndex("requester_first_name"));
        String requesterLastName = cursor.getString(cursor.getColumnIndex("requester_last_name"));
        String requesterSuffix = cursor.getString(cursor.getColumnIndex("requester_suffix"));
        // No middle name is stored for requesters, so null is passed in that slot.
        String requesterFullName = new FullName(requesterFirstName, requesterLastName, null, requesterSuffix).toString();
        AppointmentAttendee requester = new AppointmentAttendee.Builder().name(requesterFullName).build();
        List<AppointmentAttendee> requesters = new ArrayList<>();
        requesters.add(requester);

        ScheduleItemInvitee.State inviteeState = ScheduleItemInvitee.State.from(cursor.getString(cursor.getColumnIndex("invitee_state")));

        // Stored date strings are parsed in the selected event's time zone, not the device's.
        TimeZone timezone = Event.getSelectedEventTimeZone();

        return new Appointment.Builder()
                .name(name)
                .location(location)
                .appointmentStartDateTime(getDate(startDate, timezone))
                .appointmentEndDateTime(getDate(endDate, timezone))
                .appointmentRequesters(requesters)
                .appointmentState(inviteeState)
                .build();
    }

    private static Date getDate(String dateString, TimeZone timeZone) {
        return SyncDateHelper.getDate(dateString, timeZone);
    }

    /**
     * The two placeholders are the current user's ident and an invitee state, in that order. Only
     * rows where the user is an invitee and not the organizer match.
     */
    private static String getQuery() {
        String query = "select sched.oid as oid,inv.created_at as sort_date" +
                " from schedule_item_invitees as inv" +
                " join schedule_items as sched" +
                " on inv.schedule_item_oid = sched.oid" +
                " where inv.ident = ?" +
                " and inv.state = ?" +
                " and inv.is_organizer = 0";
        // With the feature off, external appointments are left out; NULL != 'external' is not true
        // in SQL, so rows with a NULL appointment_type are left out as well.
        if(!ApplicationSettings.isFeatureEnabled("appt_integ_accept_decline")) {
            query += " and sched.appointment_type != 'external'";
        }
        query += " order by sort_date desc";
        return query;
    }

    /**
     * Counts the rows of getQuery for the PENDING state; for example, three pending invitations
     * give 3, or 2 if one of them is external and the feature is off.
     */
    public static int getBadgeCount() {
        int badgeCount = 0;

        DatabaseQueryHelper queryHelper = StorageManager.getInstance().getDatabaseQueryHelper();
        // The argument order must match the placeholder order in getQuery: ident first, then
        // state.
        Cursor cursor = queryHelper.cursorForRawQuery(getQuery(), new String[]{User.getInstance().getIdent(), ScheduleItemInvitee.State.PENDING.value()});

        // A null cursor leaves the count at 0.
        if(cursor != null) {
            try {
                badgeCount = cursor.getCount();
            } finally {
                // Closing in finally releases the cursor even if getCount throws.
                cursor.close();
            }
        }
        return badgeCount;
    }
}
