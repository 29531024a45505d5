/*
 * Shows the main section of one schedule row, either a session or a My Schedule appointment,
 * chosen by a table name and oid read from the intent's URI or extras. onCreate inflates the
 * layout for that table. An AsyncTask then reads the row, and for an appointment its invitee
 * names, off the main thread through buildMainSection, formatTime and inviteeNames. onPostExecute
 * hands the result to showMainSection, which fills the appointment binding or the session's text
 * views and, for a session, wires the rate button to showRatingDialog. Besides the returned
 * section, the invitees field is the only state the background step passes to the main thread.
 */
package com.pelnenix.bearing.client.eventguide.detail;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.pelnenix.appSr1E4rJug1.R;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.eventguide.dialog.RatingBarAlertDialogFragment;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Rating;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SessionDetailMainSection;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.FullName;
import com.pelnenix.bearing.databinding.ViewAppointmentDetailMainSectionBinding;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.date.DateUtility;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The detail of a schedule row (nx://detail?tableName=activities|schedule_items&amp;oid=...): its
 * main section, that is its name, time, location, track and code.
 */
public class DetailActivity extends GuideActivity {

    private static final String TAG = DetailActivity.class.getSimpleName();
    /**
     * Gates only the debug log in buildMainSection; the warning for a missing row is logged
     * whatever this is.
     */
    private static final boolean DEBUG = DebugConstants.DEBUG_DETAIL;

    /**
     * These names serve both as URI query parameters and as intent extras, so both ways of opening
     * the screen use the same keys.
     */
    private static final String TABLE_NAME = "tableName";
    private static final String OID = "oid";

    /**
     * The main section of an appointment (schedule_items) and its invitees; null for a session.
     */
    private ViewAppointmentDetailMainSectionBinding appointmentBinding;
    /**
     * Comma-joined invitee names, filled on the background thread only when appointmentBinding
     * exists; stays null for a session.
     */
    private String invitees;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showUpButton();
        Uri data = getIntent().getData();
        // A data URI takes precedence over the extras: when the URI is present but lacks the
        // parameter, the table is null even if an extra was set, so the session layout is
        // inflated, the lookup finds no row and the unavailable text is shown.
        final String tableName = data != null ? data.getQueryParameter(TABLE_NAME) : getIntent().getStringExtra(TABLE_NAME);
        final String oid = data != null ? data.getQueryParameter(OID) : getIntent().getStringExtra(OID);
        // Only schedule_items gets the data-bound appointment layout; every other value, null
        // included, gets the plain session layout.
        if ("schedule_items".equals(tableName)) {
            appointmentBinding = ViewAppointmentDetailMainSectionBinding.inflate(getLayoutInflater(),
                    (ViewGroup) findViewById(R.id.container), true);
            // Bound now, so a later "unavailable" name is not overwritten by the first binding.
            appointmentBinding.executePendingBindings();
        } else {
            getLayoutInflater().inflate(R.layout.view_session_detail_main_section,
                    (ViewGroup) findViewById(R.id.container), true);
        }
        // The background task captures the application context, not the activity, for formatTime's
        // 24-hour check.
        final Context context = getApplicationContext();

        // Runs on the thread pool executor, so it does not wait behind other AsyncTasks queued on
        // the default serial executor.
        new AsyncTask<Void, Void, SessionDetailMainSection>() {
            @Override
            protected SessionDetailMainSection doInBackground(Void... params) {
                if (appointmentBinding != null) {
                    // Set inside doInBackground, so onPostExecute, which runs after it, finds the
                    // names ready to bind.
                    invitees = inviteeNames(oid);
                }
                return buildMainSection(context, tableName, oid);
            }

            @Override
            protected void onPostExecute(SessionDetailMainSection section) {
                // A result that arrives after the user has left is dropped rather than written to
                // the views of a finishing activity.
                if (!isFinishing()) {
                    showMainSection(section);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reads the row's main section from the event's database: a session (activities) or a My
     * Schedule item (schedule_items). Null when the row is not there.
     */
    static SessionDetailMainSection buildMainSection(Context context, String tableName, String oid) {
        // Stays null for an unknown table or a missing row; only the activities path fills track,
        // code, icon and location oid, and the schedule_items path leaves them unset.
        SessionDetailMainSection section = null;
        if ("activities".equals(tableName)) {
            Session session = SyncObject.findFirstByOid(Session.class, oid);
            if (session != null) {
                section = new SessionDetailMainSection.Builder()
                        .oid(oid)
                        .tableName(tableName)
                        .sessionName(session.getName())
                        .time(formatTime(context, session.getStartDatetime(), session.getEndDatetime()))
                        .locationName(session.getLocationName())
                        .locationOid(session.getLocationOid())
                        .trackName(session.getTrackName())
                        .codeName(session.getSessionCode())
                        .iconName(session.getIconName())
                        .build();
            }
        } else if ("schedule_items".equals(tableName)) {
            ScheduleItem item = SyncObject.findFirstByOid(ScheduleItem.class, oid);
            if (item != null) {
                section = new SessionDetailMainSection.Builder()
                        .oid(oid)
                        .tableName(tableName)
                        .sessionName(item.getName())
                        .time(formatTime(context, item.getStartDatetime(), item.getEndDatetime()))
                        .locationName(item.getLocation())
                        .build();
            }
        }
        // A null result is always warned about, whatever DEBUG is, because the screen then shows
        // the unavailable text.
        if (section == null) {
            CCLogger.warn(TAG, "buildMainSection", "no " + tableName + " row " + oid);
        } else if (DEBUG) {
            CCLogger.log(TAG, "buildMainSection", tableName + " " + oid + ": " + section.getSessionName());
        }
        return section;
    }

    /**
     * The names of the people invited to a My Schedule item, the organizer not counted, e.g.
     * "Ann Lee, Bo Chan"; "" when nobody is invited.
     */
    static String inviteeNames(String scheduleItemOid) {
        // An invitee with no matching Attendee is shown by its ident, and others by a FullName
        // built without a middle name; with no invitees the list stays empty and joining it gives
        // an empty string.
        List<String> names = new ArrayList<String>();
        for (Map.Entry<ScheduleItemInvitee, Attendee> invitee : ScheduleItem.findInviteeAttendees(scheduleItemOid).entrySet()) {
            Attendee attendee = invitee.getValue();
            names.add(attendee == null ? invitee.getKey().getIdent()
                    : new FullName(attendee.getFirstName(), attendee.getLastName(), null, attendee.getSuffix()).toString());
        }
        return TextUtils.join(", ", names);
    }

    /**
     * The time span in the event's time zone, e.g. "Monday, May 5, 9:00 AM - 10:00 AM"; the end
     * date is named too when it is another day. Null without a start.
     */
    static String formatTime(Context context, Date start, Date end) {
        // Without a start there is nothing to format, and showText then hides a session's time
        // row.
        if (start == null) {
            return null;
        }
        Event event = Event.getSelectedEvent();
        // Times are shown in the selected event's zone; with no selected event the device's zone
        // is used.
        TimeZone timeZone = event != null ? event.timeZone() : TimeZone.getDefault();
        DateFormat day = new SimpleDateFormat("EEEE, MMMM d", Locale.getDefault());
        DateFormat time = new SimpleDateFormat(
                android.text.format.DateFormat.is24HourFormat(context) ? "HH:mm" : "h:mm a", Locale.getDefault());
        day.setTimeZone(timeZone);
        time.setTimeZone(timeZone);

        StringBuilder text = new StringBuilder(day.format(start)).append(", ").append(time.format(start));
        if (end != null) {
            text.append(" - ");
            // For example, a start at 23:00 and an end at 01:00 the next day in the event zone
            // fall on different days, so the end gets its own day, giving "<start day>, 23:00 -
            // <end day>, 01:00"; an end on the same day shows only its time.
            if (!sameDay(start, end, timeZone)) {
                text.append(day.format(end)).append(", ");
            }
            text.append(time.format(end));
        }
        return text.toString();
    }

    /**
     * Compares calendar days in the given zone, not the device's, so two instants on either side
     * of the venue's midnight count as different days even when they fall on one device day.
     */
    private static boolean sameDay(Date first, Date second, TimeZone timeZone) {
        Calendar a = Calendar.getInstance(timeZone);
        a.setTime(first);
        Calendar b = Calendar.getInstance(timeZone);
        b.setTime(second);
        return DateUtility.isSameDay(a, b);
    }

    private void showMainSection(final SessionDetailMainSection section) {
        TextView name = (TextView) findViewById(R.id.session_detail_main_name);
        // A missing row sets only the name to the unavailable text; the title and the other fields
        // stay as inflated.
        if (section == null) {
            name.setText(com.pelnenix.bearing.R.string.detail_item_unavailable);
            return;
        }
        setTitle(section.getSessionName());
        // An appointment is shown wholly through data binding, invitee names included, and returns
        // before the session text views and the rate button below are touched.
        if (appointmentBinding != null) {
            appointmentBinding.setMainSection(section);
            appointmentBinding.setInvitees(invitees);
            return;
        }
        name.setText(section.getSessionName());
        showText(R.id.session_detail_main_time, section.getTime());
        showText(R.id.session_detail_main_location, section.getLocationName());
        showText(R.id.session_detail_main_track, section.getTrackName());
        showText(R.id.session_detail_main_code, section.getCodeName());
        // The rate button is made visible and wired only for activities rows, and the click
        // captures the section's oid.
        if ("activities".equals(section.getTableName())) {
            View rate = findViewById(R.id.session_detail_main_rate);
            rate.setVisibility(View.VISIBLE);
            rate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showRatingDialog(section.getOid());
                }
            });
        }
    }

    /**
     * Asks for the session's rating in stars, showing the one given before, then saves the answer
     * and sends it to the Hub (queued when it cannot be sent now).
     */
    private void showRatingDialog(final String sessionOid) {
        // The stored rating only sets the dialog's initial stars, which are 0 when the session has
        // never been rated.
        Rating stored = Rating.findRatingWithTableNameAndEntityOid("activities", sessionOid);
        RatingBarAlertDialogFragment dialog = new RatingBarAlertDialogFragment();
        // The texts and the later Bundle both end up in the arguments because
        // AlertDialogFragment.setArguments merges a new Bundle into the existing one rather than
        // replacing it; the title and buttons are therefore kept next to the layout and the
        // rating.
        dialog.setArguments(getString(R.string.session_detail_rate), getString(R.string.session_detail_rate_message),
                getString(R.string.universal_save), getString(R.string.universal_cancel));
        Bundle args = new Bundle();
        args.putInt(AlertDialogFragment.LAYOUT, R.layout.dialog_rating_bar);
        args.putInt("rating", stored == null ? 0 : stored.getRating());
        dialog.setArguments(args);
        dialog.setDelegate(new AlertDialogFragment.DialogOnClickListener() {
            @Override
            public void doPositiveClick(AlertDialogFragment shown) {
                // The bar's float rating is truncated to a whole number, so 3.5 becomes 3.
                final int value = (int) ((RatingBar) shown.getDialog().findViewById(R.id.view_session_detail_main_ratingbar_dialog)).getRating();
                AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The row is looked up again on the worker thread, so the save updates
                        // whatever row exists at that moment and creates one only when there is
                        // none.
                        Rating rating = Rating.findRatingWithTableNameAndEntityOid("activities", sessionOid);
                        if (rating == null) {
                            rating = Rating.createRatingWithTableNameAndEntityOid("activities", sessionOid);
                        }
                        rating.setRating(value);
                        // Saved before postToHub, so the local row holds the value whatever the
                        // send does.
                        rating.save();
                        rating.postToHub(null);
                    }
                });
            }
        });
        dialog.show(getSupportFragmentManager(), "ratingDialog");
    }

    private void showText(int viewId, String text) {
        TextView view = (TextView) findViewById(viewId);
        view.setText(text);
        // Null or empty text hides the view entirely, so a missing track, code or location leaves
        // no blank row.
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }
}
