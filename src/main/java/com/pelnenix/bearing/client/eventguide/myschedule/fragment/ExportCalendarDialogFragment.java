/*
 * Offers a dialog whose positive button exports My Schedule. export reads the schedule on a
 * background thread and drops the appointments the current user declined. Back on the main thread
 * it sends the iCalendar built by toICalendar, with the event's name as subject, through a
 * chooser, then logs how many items went out. toICalendar writes one VEVENT per remaining item,
 * and escape prepares each text value it contains.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * Asks whether to export My Schedule and, if so, hands the schedule as an iCalendar
 * (text/calendar) to the app the user picks, such as a calendar or mail app.
 */
public class ExportCalendarDialogFragment extends DialogFragment {

    private static final String TAG = ExportCalendarDialogFragment.class.getSimpleName();
    /**
     * Logging here depends on the schedule debug flag, not the general one.
     */
    private static final boolean DEBUG = DebugConstants.DEBUG_SCHEDULE;

    /**
     * iCalendar content lines end in CRLF, so every line appended below ends with this.
     */
    private static final String CRLF = "\r\n";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.schedule_export_calendar_title)
                .setMessage(R.string.schedule_export_calendar_message)
                .setPositiveButton(R.string.schedule_export_calendar_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // The application context is passed, not the activity, so the background
                        // task still has a context after the dialog is dismissed. The event is
                        // read at click time.
                        export(getActivity().getApplicationContext(), Event.getSelectedEvent());
                    }
                })
                .setNegativeButton(R.string.universal_cancel, null)
                .create();
    }

    /**
     * Reads the schedule in the background, then starts the chooser with its iCalendar.
     */
    private static void export(final Context context, final Event event) {
        new AsyncTask<Void, Void, List<ScheduleItem>>() {
            @Override
            protected List<ScheduleItem> doInBackground(Void... voids) {
                // The returned list is filtered in place below through its iterator's remove.
                List<ScheduleItem> schedule = new MyScheduleHandler().getMySchedule(null);
                // Appointments the user declined are not on the user's schedule.
                Set<String> declined = new HashSet<String>();
                // These are the current user's invitee rows in DECLINED state, each pointing to
                // the schedule item it declines.
                for (ScheduleItemInvitee invitee : SyncObject.findByCriteria(ScheduleItemInvitee.class, "ident = ? AND state = ?",
                        new String[]{User.getInstance().getIdent(), ScheduleItemInvitee.State.DECLINED.value()})) {
                    // Rows without an item oid are skipped, so the set holds only real oids.
                    if (invitee.getScheduleItemOID() != null) {
                        declined.add(invitee.getScheduleItemOID());
                    }
                }
                // Removing through the iterator avoids the ConcurrentModificationException that a
                // for-each removal would throw. For example, A, B, C with B declined leaves A, C.
                for (Iterator<ScheduleItem> items = schedule.iterator(); items.hasNext(); ) {
                    if (declined.contains(items.next().getOid())) {
                        items.remove();
                    }
                }
                return schedule;
            }

            @Override
            protected void onPostExecute(List<ScheduleItem> schedule) {
                if (DEBUG) {
                    CCLogger.log(TAG, "export", schedule.size() + " schedule items");
                }
                Intent send = new Intent(Intent.ACTION_SEND);
                // The text/calendar type lets the chooser offer apps that accept calendar data.
                send.setType("text/calendar");
                send.putExtra(Intent.EXTRA_SUBJECT, event.getName());
                send.putExtra(Intent.EXTRA_TEXT, toICalendar(event, schedule));
                Intent chooser = Intent.createChooser(send, context.getString(R.string.schedule_export_calendar_title));
                // The context is the application context, and starting an activity from outside an
                // activity needs FLAG_ACTIVITY_NEW_TASK.
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(chooser);
                // The logged count is taken after declined items were removed.
                AnalyticsEngine.logCalendarExport(schedule.size());
            }
        }.execute();
    }

    /**
     * @return the schedule as an iCalendar: one VEVENT per item, its times in UTC
     */
    private static String toICalendar(Event event, List<ScheduleItem> schedule) {
        // Times are written in basic UTC form with literal T and Z. For example, 16:30 at UTC+2
        // gets the time part 143000.
        SimpleDateFormat utc = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // All VEVENTs share one DTSTAMP: the moment of export.
        String now = utc.format(new Date());

        StringBuilder ics = new StringBuilder();
        ics.append("BEGIN:VCALENDAR").append(CRLF)
                .append("VERSION:2.0").append(CRLF)
                .append("PRODID:-//pelnenix//My Schedule//EN").append(CRLF);
        for (ScheduleItem item : schedule) {
            ics.append("BEGIN:VEVENT").append(CRLF)
                    .append("UID:").append(item.getOid()).append('@').append(event.getOid()).append(CRLF)
                    .append("DTSTAMP:").append(now).append(CRLF);
            // Start and end are each left out when the item has none.
            if (item.getStartDatetime() != null) {
                ics.append("DTSTART:").append(utc.format(item.getStartDatetime())).append(CRLF);
            }
            if (item.getEndDatetime() != null) {
                ics.append("DTEND:").append(utc.format(item.getEndDatetime())).append(CRLF);
            }
            // SUMMARY is always written; a null name gives an empty value, because escape returns
            // "" for null.
            ics.append("SUMMARY:").append(escape(item.getName())).append(CRLF);
            // Location and note are written only when they are not empty.
            if (!TextUtils.isEmpty(item.getLocation())) {
                ics.append("LOCATION:").append(escape(item.getLocation())).append(CRLF);
            }
            if (!TextUtils.isEmpty(item.getNote())) {
                ics.append("DESCRIPTION:").append(escape(item.getNote())).append(CRLF);
            }
            ics.append("END:VEVENT").append(CRLF);
        }
        ics.append("END:VCALENDAR").append(CRLF);
        return ics.toString();
    }

    /**
     * Escapes an iCalendar text value: backslash, semicolon, comma and line breaks.
     */
    private static String escape(String text) {
        if (text == null) {
            return "";
        }
        // The backslash is escaped first so the backslashes added for ";" and "," are not doubled;
        // "a;b" becomes "a\;b". CRLF is replaced before a lone LF so it yields one \n and no stray
        // CR.
        return text.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,")
                .replace("\r\n", "\\n").replace("\n", "\\n");
    }
}
