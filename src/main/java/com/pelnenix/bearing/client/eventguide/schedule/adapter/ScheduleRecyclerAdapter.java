/*
 * Binds the rows of a schedule list in a RecyclerView from a database Cursor, showing each item's
 * name, location, track colour, start and end times, day labels for multi-day items, an icon, a
 * status pill and a schedule toggle. onBindViewHolder moves the one shared cursor to the row's
 * position, and the ViewHolder reads every column from it in setItem. Toggle taps go through a
 * single shared listener. It locks the tapped oid in disabledScheduleActionOids and reports the
 * adapter position to OnToggleListener. Callers record the resulting state with
 * addChangedToggleState, which isScheduled prefers over the cursor until setCursor clears both
 * sets of state. getClosestPositionToDate and getPositionByOidAndStartDate look rows up by start
 * time with a binary search, so their answers depend on start times ascending with position.
 */
package com.pelnenix.bearing.client.eventguide.schedule.adapter;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.appSr1E4rJug1.R;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.schedule.BaseScheduleFragment;
import com.pelnenix.bearing.client.eventguide.schedule.schema.ScheduleSchemaColumns;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.RGBColor;
import com.pelnenix.util.date.DateUtility;
import com.pelnenix.view.Circle;
import com.pelnenix.view.PillView;
import com.pelnenix.view.ScheduleToggleButton;
import com.pelnenix.view.StyledTintableImageView;
import com.pelnenix.view.util.ImageSource;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import net.sqlcipher.CursorIndexOutOfBoundsException;

import static com.pelnenix.bearing.client.eventguide.schedule.schema.ScheduleSchemaColumns.ACTIVITY_OID;
import static com.pelnenix.bearing.client.eventguide.schedule.schema.ScheduleSchemaColumns.ASSET_URL;
import static com.pelnenix.bearing.client.eventguide.schedule.schema.ScheduleSchemaColumns.END;
import static com.pelnenix.bearing.client.eventguide.schedule.schema.ScheduleSchemaColumns.HAS_CAPACITY;
import static com.pelnenix.bearing.client.eventguide.schedule.schema.ScheduleSchemaColumns.ICON_NAME;
import static com.pelnenix.bearing.client.eventguide.schedule.schema.ScheduleSchemaColumns.IS_EDITABLE;
import static com.pelnenix.bearing.client.eventguide.schedule.schema.ScheduleSchemaColumns.IS_FULL;
import static com.pelnenix.bearing.client.eventguide.schedule.schema.ScheduleSchemaColumns.LOCATION_NAME;
import static com.pelnenix.bearing.client.eventguide.schedule.schema.ScheduleSchemaColumns.MY_INVITATION_STATE;
import static com.pelnenix.bearing.client.eventguide.schedule.schema.ScheduleSchemaColumns.NAME;
import static com.pelnenix.bearing.client.eventguide.schedule.schema.ScheduleSchemaColumns.NUM_OF_INVITES_SENT;
import static com.pelnenix.bearing.client.eventguide.schedule.schema.ScheduleSchemaColumns.NUM_OF_NON_DECLINED_INVITEES_SENT;
import static com.pelnenix.bearing.client.eventguide.schedule.schema.ScheduleSchemaColumns.OID;
import static com.pelnenix.bearing.client.eventguide.schedule.schema.ScheduleSchemaColumns.SCHEDULE_ITEM_OID;
import static com.pelnenix.bearing.client.eventguide.schedule.schema.ScheduleSchemaColumns.START;
import static com.pelnenix.bearing.client.eventguide.schedule.schema.ScheduleSchemaColumns.TRACK_COLOR;
import static com.pelnenix.bearing.client.eventguide.schedule.schema.ScheduleSchemaColumns.TRACK_NAME;

/**
 * The adapter hands out one Cursor object for every row and only moves it, so a row must read all
 * its columns before another position is requested through getItem or getStartDate.
 */
public class ScheduleRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = ScheduleRecyclerAdapter.class.getSimpleName();
    /**
     * Gates only the verbose position logging in ViewHolder.onClick.
     */
    private static boolean DEBUG = DebugConstants.DEBUG_SCHEDULE;

    /**
     * May be null or closed; getItemCount then reports 0 and getItem returns null, so nothing is
     * bound.
     */
    private Cursor cursor;
    private BaseScheduleFragment.ScheduleListClickListener scheduleListClickListener;
    private OnToggleListener onToggleListener;
    /**
     * Copied into every holder on each bind; starts true, so toggles show until
     * enableScheduleAdd(false) is called.
     */
    private boolean scheduleAddEnabled = true;
    /**
     * Activity oids whose toggle has been tapped. A further tap on the same oid is ignored until
     * resetScheduleAddButtonsState or setCursor empties the set.
     */
    private Set<String> disabledScheduleActionOids = new HashSet<String>();
    /**
     * Activity oid mapped to the scheduled state the caller recorded after a toggle. It overrides
     * the cursor's schedule item oid in isScheduled until setCursor clears it.
     */
    private Map<String, Boolean> changedToggleStateMap = new HashMap<String, Boolean>();

    /**
     * May be null, in which case formatDate returns an empty string and the time labels are blank.
     */
    private final DateFormat startEndTimePattern;
    /**
     * Computed once from the default locale, so a locale change made while the adapter exists is
     * not reflected.
     */
    private final String multiDayPattern;
    /**
     * Parses the START and END text columns. The SimpleDateFormat instance is shared by all rows
     * and is not thread-safe, so parsing must stay on one thread.
     */
    private final SimpleDateFormat eventDateParser;
    private final View.OnClickListener scheduleToggleListener;

    public ScheduleRecyclerAdapter(Cursor cursor, TimeZone ccEventTimezone, DateFormat startEndTimePattern) {
        this.cursor = cursor;
        this.startEndTimePattern = startEndTimePattern;
        this.multiDayPattern = getMultiDayPattern();
        this.eventDateParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
        // The parser reads each stored wall-clock value in the given event zone, not the device
        // zone. For example, a stored 09:30:00.000 means 09:30 in that zone.
        this.eventDateParser.setTimeZone(ccEventTimezone);
        // One toggle listener shared by all rows; each action is accepted only once per oid until reset
        scheduleToggleListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is the Bundle that updateAccessoryImage builds. That method is also the
                // only place this listener is attached to a view, so the tag is always set.
                final Bundle data = (Bundle) view.getTag();
                final String oid = data.getString("entity_oid");
                // A row without an activity oid has no entity_oid in its Bundle, so oid is null
                // and the tap does nothing. The oid is locked before the callback so that a quick
                // double tap cannot report the same change twice.
                if (null != oid && !disabledScheduleActionOids.contains(oid)) {
                    disabledScheduleActionOids.add(oid);
                    // setOnToggleListener must have been called before any toggle can be tapped.
                    // The position comes from the cursor position stored at bind time.
                    onToggleListener.onChange(data.getInt("pos_in_adapter"));
                }
            }
        };
    }

    public void setOnToggleListener(OnToggleListener onToggleListener) {
        this.onToggleListener = onToggleListener;
    }

    /**
     * Any new data invalidates both the per-oid tap locks and the recorded toggle overrides before
     * every row is redrawn. The previous cursor is not closed here.
     */
    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
        resetScheduleAddButtonsState();
        changedToggleStateMap.clear();
        notifyDataSetChanged();
    }

    /**
     * Only unlocks the oids and redraws nothing, because the lock is checked in the click listener
     * and not when rows are drawn.
     */
    public void resetScheduleAddButtonsState() {
        disabledScheduleActionOids.clear();
    }

    /**
     * Takes effect the next time a row with this activity oid is bound. This method does not call
     * notify itself.
     */
    public void addChangedToggleState(String oid, boolean changedState) {
        changedToggleStateMap.put(oid, changedState);
    }

    public Cursor getCursor() {
        return cursor;
    }

    /**
     * Notifies only when the value actually changes, so repeated calls with the same flag do not
     * rebind the whole list.
     */
    public void enableScheduleAdd(final boolean enabled) {
        if (scheduleAddEnabled != enabled) {
            this.scheduleAddEnabled = enabled;
            // Refresh so the rows rebind their schedule toggles
            notifyDataSetChanged();
        }
    }

    private String getMultiDayPattern() {
        // The skeleton lets the platform choose the locale's order and separators for month
        // abbreviation and day, for example MMM d in US English.
        return android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMMd");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself; the parent is
        // passed only for layout parameters.
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_schedule_nue, parent, false);
        return new ViewHolder(view, multiDayPattern, scheduleToggleListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder genericViewHolder, int position) {
        if (genericViewHolder instanceof ViewHolder) {
            // Set the item
            final ViewHolder holder = (ViewHolder) genericViewHolder;
            // The listener and enable flag are re-applied on every bind, before setItem, so a
            // recycled holder draws its toggle with the adapter's current state.
            holder.setScheduleToggleListener(scheduleToggleListener);
            holder.enableScheduleAdd(scheduleAddEnabled);
            // getItem moves the shared cursor to this position. A null result, from a missing or
            // closed cursor, makes setItem skip the row.
            holder.setItem(getItem(position));
        }
    }

    @Override
    public int getItemCount() {
        // A closed cursor counts as empty, so the list shows nothing instead of reading a closed
        // cursor.
        if (cursor == null || cursor.isClosed()) return 0;
        return cursor.getCount();
    }

    public Cursor getItem(int position) {
        if (cursor == null || cursor.isClosed()) return null;
        // The same cursor is returned after moving; the result of moveToPosition is not checked.
        cursor.moveToPosition(position);
        return cursor;
    }

    /**
     * Receives whole-row taps through launchSessionDetail. When it is null, row taps are ignored.
     */
    public void setShowAddEventScreenListener(BaseScheduleFragment.ScheduleListClickListener addEventScreenListener) {
        this.scheduleListClickListener = addEventScreenListener;
    }

    /**
     * Formats the time of the given date with the start/end time pattern.
     *
     * @param date the {@link Calendar} to format
     * @return a formatted date
     */
    public String formatDate(Calendar date) {
        String dateValue = "";
        if (date != null && startEndTimePattern != null) {
            // Keeps the first space-separated token and the first two characters of the second
            // one. For example, 9:30 AM stays 9:30 AM, 9:30 a.m. becomes 9:30 a., and a single
            // token such as 21:30 is returned as it is.
            final String[] timeAry = startEndTimePattern.format(date.getTime()).split(" ");
            dateValue = (timeAry.length > 1) ? timeAry[0] + " " + timeAry[1].substring(0, 2) : timeAry[0];
        }
        return dateValue;
    }

    public Calendar parseDate(String date) {
        Calendar convertedDate = null;
        // Null or empty input gives null instead of a parse attempt, and the bound row then shows
        // an empty time.
        if (TextUtils.isEmpty(date)) {
            return convertedDate;
        }
        try {
            Date parsedDate = eventDateParser.parse(date);
            convertedDate = GregorianCalendar.getInstance();
            // The zone is set before setTime, so the calendar's fields are read in the event zone,
            // which matters for the same-day test and the day labels.
            convertedDate.setTimeZone(eventDateParser.getTimeZone());
            convertedDate.setTime(parsedDate);
        } catch (ParseException e) {
            // A malformed value is logged and turned into null rather than thrown, so one bad row
            // does not stop the list from binding.
            CCLogger.error(TAG, "parseDate: ", e.getMessage());
            convertedDate = null;
        }
        return convertedDate;
    }

    public Calendar getStartDate(final int position) {
        Cursor data = getItem(position);
        // Moves the shared cursor to the position as a side effect and can return null for an
        // empty or unparseable START value.
        return parseDate(START.getCursorStringValue(data));
    }

    public static interface OnToggleListener {
        void onChange(final int position);
    }

    /**
     * Non-static, so it uses the adapter's changedToggleStateMap, parseDate, formatDate and
     * scheduleListClickListener directly.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView name;
        TextView location;
        TextView track;
        TextView startTime;
        TextView startDate;
        TextView endTime;
        TextView endDate;
        StyledTintableImageView icon;
        ScheduleToggleButton scheduleToggle;
        /**
         * nxUrl and scheduleOid are captured at bind time, so a row tap uses this row's values
         * without reading the shared cursor again.
         */
        String nxUrl;
        String scheduleOid;
        Circle circle;
        PillView scheduleItemPill;
        String multidayFormat;
        private View.OnClickListener scheduleToggleListener;
        /**
         * Set from the adapter on each bind; false hides the schedule toggle.
         */
        private boolean schedAddEnabled;

        public ViewHolder(View itemView, String multidayFormat, View.OnClickListener scheduleToggleListener) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.list_name);
            location = (TextView) itemView.findViewById(R.id.list_location);
            track = (TextView) itemView.findViewById(R.id.list_track);
            circle = (Circle) itemView.findViewById(R.id.list_track_circle);
            startTime = (TextView) itemView.findViewById(R.id.list_start_time);
            startDate = (TextView) itemView.findViewById(R.id.list_start_date);
            endTime = (TextView) itemView.findViewById(R.id.list_end_time);
            endDate = (TextView) itemView.findViewById(R.id.list_end_date);
            icon = (StyledTintableImageView) itemView.findViewById(R.id.list_item_async_image);
            scheduleToggle = (ScheduleToggleButton) itemView.findViewById(R.id.list_add_schedule);
            scheduleItemPill = (PillView) itemView.findViewById(R.id.schedule_item_pill_view);
            // Taps on the whole row go to onClick, while the toggle has its own listener attached
            // in updateAccessoryImage.
            itemView.setOnClickListener(this);
            this.multidayFormat = multidayFormat;
            this.scheduleToggleListener = scheduleToggleListener;
        }

        public ScheduleToggleButton getScheduleToggleButton() {
            return scheduleToggle;
        }

        private String generateUrl(Cursor cursor) {
            String url;
            if (isAppointment(cursor)) {
                Uri.Builder builder = Uri.parse("nx://detail").buildUpon();
                builder.appendQueryParameter("tableName", "schedule_items");
                builder.appendQueryParameter("oid", SCHEDULE_ITEM_OID.getCursorStringValue(cursor));
                url = builder.toString();
            } else {
                Uri.Builder builder = Uri.parse("nx://detail").buildUpon();
                builder.appendQueryParameter("tableName", "activities");
                builder.appendQueryParameter("oid", ACTIVITY_OID.getCursorStringValue(cursor));
                url = builder.toString();
            }
            return url;
        }

        /**
         * A row counts as an appointment only when it has a schedule item oid and no activity oid.
         */
        private boolean isAppointment(Cursor cursor) {
            final String relatedEntityOid = ACTIVITY_OID.getCursorStringValue(cursor);
            final String scheduleItemOid = SCHEDULE_ITEM_OID.getCursorStringValue(cursor);
            return TextUtils.isEmpty(relatedEntityOid) && !TextUtils.isEmpty(scheduleItemOid);
        }

        /**
         * By default a row is scheduled when it has a schedule item oid, but a recorded toggle
         * state for its activity oid wins. For example, a row with activity oid A1 and no schedule
         * item oid reads as unscheduled until addChangedToggleState("A1", true) is called, and
         * then reads as scheduled until setCursor.
         */
        private boolean isScheduled(Cursor cursor) {
            final String relatedEntityOid = ACTIVITY_OID.getCursorStringValue(cursor);
            final String scheduleItemOid = SCHEDULE_ITEM_OID.getCursorStringValue(cursor);
            if (TextUtils.isEmpty(relatedEntityOid) || !changedToggleStateMap.containsKey(relatedEntityOid)) {
                return !TextUtils.isEmpty(scheduleItemOid);
            }
            return changedToggleStateMap.get(relatedEntityOid);
        }

        /**
         * Requires the session_capacity feature, the row's HAS_CAPACITY and its IS_FULL. With the
         * feature off, the result is false whatever the columns hold.
         */
        private boolean isCapacityFull(Cursor cursor) {
            boolean retVal = false;
            if (ApplicationSettings.isFeatureEnabled("session_capacity")) {
                if (isCapacityEnabled(cursor) && IS_FULL.getCursorBooleanValue(cursor)) {
                    // This session supports capacity and it's full
                    retVal = true;
                } else {
                    retVal = false;
                }
            }
            return retVal;
        }

        private boolean isCapacityEnabled(Cursor cursor) {
            boolean retVal = false;
            if (ApplicationSettings.isFeatureEnabled("session_capacity")) {
                retVal = HAS_CAPACITY.getCursorBooleanValue(cursor);
            }
            return retVal;
        }

        /**
         * A host is an editable appointment with at least one invite sent. A non-appointment row
         * is never a host, even if its other columns match.
         */
        private boolean isAppointmentHost(Cursor cursor) {
            boolean isHost = false;
            if (isAppointment(cursor)) {
                final boolean isEditable = IS_EDITABLE.getCursorBooleanValue(cursor);
                final int numOfInvitees = cursor.getInt(cursor.getColumnIndex(NUM_OF_INVITES_SENT.getAlias()));
                if (isEditable && numOfInvitees > 0) {
                    isHost = true;
                }
            }
            return isHost;
        }

        private void setItem(Cursor cursor) {
            try {
                if (cursor != null) {
                    name.setText(NAME.getCursorStringValue(cursor));
                    location.setText(LOCATION_NAME.getCursorStringValue(cursor));
                    track.setText(TRACK_NAME.getCursorStringValue(cursor));
                    // An empty colour sets 0, which is a fully transparent colour int, so a
                    // recycled row does not keep the previous row's track colour.
                    final String color = TRACK_COLOR.getCursorStringValue(cursor);
                    if (!TextUtils.isEmpty(color)) {
                        circle.setColor(RGBColor.colorFromString(color));
                    } else {
                        circle.setColor(0);
                    }

                    final Calendar startAsDate = parseDate(START.getCursorStringValue(cursor));
                    startTime.setText(formatDate(startAsDate));

                    final Calendar endAsDate = parseDate(END.getCursorStringValue(cursor));
                    endTime.setText(formatDate(endAsDate));

                    // Day labels appear only when both times parse and fall on different days. For
                    // example, a start at 23:00 with an end at 01:00 the next day shows both
                    // labels, while a missing end hides them.
                    if (!DateUtility.isSameDay(startAsDate, endAsDate) && startAsDate != null && endAsDate != null) {
                        startDate.setText(android.text.format.DateFormat.format(multidayFormat, startAsDate));
                        endDate.setText(android.text.format.DateFormat.format(multidayFormat, endAsDate));
                        // The start and end labels are shown or hidden together, keyed off
                        // startDate's current visibility.
                        if (startDate.getVisibility() != View.VISIBLE) {
                            startDate.setVisibility(View.VISIBLE);
                            endDate.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (startDate.getVisibility() != View.GONE) {
                            startDate.setVisibility(View.GONE);
                            endDate.setVisibility(View.GONE);
                        }
                    }

                    nxUrl = generateUrl(cursor);
                    scheduleOid = OID.getCursorStringValue(cursor);

                    ImageSource.Builder imageSourceBuilder = new ImageSource.Builder()
                            .assetUrl(ASSET_URL.getCursorStringValue(cursor));
                    // The icon name is passed to the image source only while the schedule_icons
                    // feature is on.
                    if (ApplicationSettings.isFeatureEnabled("schedule_icons")) {
                        imageSourceBuilder.iconName(ICON_NAME.getCursorStringValue(cursor));
                    }
                    ImageSource imageSource = imageSourceBuilder.build();

                    String imageUrl = imageSource.getAssetUrl();
                    // The icon's visibility is decided only by the built source's asset URL.
                    // Without one, the icon is hidden so a recycled row does not show the previous
                    // row's image.
                    if (imageUrl != null) {
                        if (icon.getVisibility() != View.VISIBLE) {
                            icon.setVisibility(View.VISIBLE);
                        }
                        icon.setTintColorRes(R.color.list_section_header_base);
                        icon.setImageSource(imageSource);
                        icon.loadImage(imageSource, null);
                    } else if (icon.getVisibility() != View.GONE) {
                        icon.setVisibility(View.GONE);
                    }

                    // The pill is set before the toggle. animated is false so a bind snaps the
                    // toggle to its state; an animated change is left to callers of
                    // updateAccessoryImage.
                    updatePillState(cursor);
                    updateAccessoryImage(cursor, false);
                }
            } catch (CursorIndexOutOfBoundsException e) {
                // A failed column read is logged and stops the bind part way instead of crashing
                // the list.
                CCLogger.error(TAG, "setItem: ", e.getMessage());
            }
        }

        public void updatePillState(Cursor cursor) {
            // A fresh PillState is used on each call so nothing carries over from the row this
            // view last showed. Appointment state takes precedence over capacity state, and a row
            // with neither gets an empty pill and the default background.
            final PillView.PillState pillState = new PillView.PillState();
            if (isAppointment(cursor)) {
                setCellStateForAppointment(cursor, pillState);
            } else if (isCapacityEnabled(cursor)) {
                setCellStateForCapacity(cursor, pillState);
            } else {
                itemView.setBackgroundResource(com.pelnenix.bearing.R.drawable.list_selector_schedule);
            }
            scheduleItemPill.setPillState(pillState);
        }

        private void setCellStateForAppointment(Cursor cursor, PillView.PillState pillState) {
            final ScheduleItemInvitee.State state = ScheduleItemInvitee.State.from(MY_INVITATION_STATE.getCursorStringValue(cursor));

            // Rows keep the default background unless they are a pending invitation.
            int cellBackgroundId = com.pelnenix.bearing.R.drawable.list_selector_schedule;
            final int nonDeclinedInvitationCount = cursor.getInt(cursor.getColumnIndex(NUM_OF_NON_DECLINED_INVITEES_SENT.getAlias()));
            // Host checks come before the invitee's own state. A host whose invitees have all
            // declined, meaning a non-declined count of 0, gets the alert pill; any other host
            // gets plain host text. A non-host shows a pill only for PENDING or ACCEPTED, and
            // other states leave it empty.
            if (nonDeclinedInvitationCount == 0 && isAppointmentHost(cursor)) {
                pillState.textId(com.pelnenix.bearing.R.string.appointment_status_all_invitees_declined)
                        .iconId(com.pelnenix.bearing.R.drawable.icon_declined)
                        .textColorId(R.color.pill_alert_text_color);
            } else if (isAppointmentHost(cursor)) {
                pillState.textId(com.pelnenix.bearing.R.string.appointment_status_host);
            } else {
                switch (state) {
                    case PENDING:
                        cellBackgroundId = com.pelnenix.bearing.R.drawable.list_selector_schedule_pending;
                        pillState.textId(com.pelnenix.bearing.R.string.appointment_status_invitation_pending)
                                .backgroundId(com.pelnenix.bearing.R.drawable.bkg_pending_pill);
                        break;
                    case ACCEPTED:
                        pillState.textId(com.pelnenix.bearing.R.string.appointment_status_invitation_accepted)
                                .iconId(com.pelnenix.bearing.R.drawable.icon_accepted);
                        break;
                    default:
                        break;
                }
            }
            // The background is set on every path, so a recycled row that showed a pending
            // invitation returns to the default.
            itemView.setBackgroundResource(cellBackgroundId);
        }

        private void setCellStateForCapacity(Cursor cursor, PillView.PillState pillState) {
            // Full is checked first, so a full session shows the full pill even when the user
            // holds a spot.
            if (isCapacityFull(cursor)) {
                pillState.textId(com.pelnenix.bearing.R.string.session_capacity_full)
                        .textColorId(R.color.pill_alert_text_color)
                        .iconId(com.pelnenix.bearing.R.drawable.icon_alert)
                        .iconTint(R.color.pill_alert_text_color)
                        .iconTintTarget(R.color.session_capacity_full_icon_tint_target);
            } else if (isScheduled(cursor)) {
                pillState.textId(com.pelnenix.bearing.R.string.session_capacity_spot_reserved);
            } else {
                pillState.textId(com.pelnenix.bearing.R.string.session_capacity_add_to_reserve);
            }
            // A recycled row loses a pending appointment's background it had before.
            itemView.setBackgroundResource(com.pelnenix.bearing.R.drawable.list_selector_schedule);
        }

        public void updateAccessoryImage(Cursor cursor, boolean animated) {
            boolean scheduled;
            // The toggle is made visible first, and each branch below then hides it where it does
            // not apply. INVISIBLE keeps the toggle's space, so the row's layout does not shift.
            final int buttonVisibility = View.VISIBLE;
            scheduleToggle.setVisibility(buttonVisibility);
            // The toggle is hidden when adding is disabled, when there is no cursor, and for
            // appointments.
            if (schedAddEnabled && cursor != null && !isAppointment(cursor)) {

                if (isCapacityFull(cursor)) {
                    scheduleToggle.setVisibility(View.INVISIBLE);
                } else {
                    Bundle tagData = new Bundle();
                    final String activityOid = ACTIVITY_OID.getCursorStringValue(cursor);
                    // Without an activity oid, the Bundle has no entity_oid, and the shared click
                    // listener then ignores taps on this toggle.
                    if (!TextUtils.isEmpty(activityOid)) {
                        tagData.putString("entity_oid", activityOid);
                    }
                    // The cursor was moved to this row by getItem, so its position is the adapter
                    // position reported back through OnToggleListener.onChange.
                    tagData.putInt("pos_in_adapter", cursor.getPosition());
                    scheduled = isScheduled(cursor);
                    scheduleToggle.setTag(tagData);
                    scheduleToggle.setOnClickListener(scheduleToggleListener);
                    scheduleToggle.setImageResource(com.pelnenix.bearing.R.drawable.selector_list_schedule_add);
                    // The toggle reflects isScheduled, so a recorded override shows even before
                    // the cursor is replaced.
                    scheduleToggle.setState(scheduled, animated);
                }
            } else {
                scheduleToggle.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is used only for this log line; the tap uses the values captured
            // in setItem.
            if (DEBUG) CCLogger.verbose(TAG, "onClick: ", "position " + Integer.toString(getAdapterPosition()));
            if (scheduleListClickListener != null) {
                scheduleListClickListener.launchSessionDetail(nxUrl, scheduleOid);
            }
        }

        public void setScheduleToggleListener(View.OnClickListener scheduleToggleListener) {
            this.scheduleToggleListener = scheduleToggleListener;
        }

        public void enableScheduleAdd(boolean enabled) {
            this.schedAddEnabled = enabled;
        }
    }

    /**
     * Each pass first checks whether lo's start is after the date, in which case lo is the next
     * row and lo-1 the previous one, and then whether hi's start is before it, in which case hi is
     * the previous row and hi+1 the next one. Otherwise it bisects. For example, with starts
     * 09:00, 10:00, 11:00 and a date of 10:20, the mid row 10:00 is earlier, so lo becomes 2. Then
     * 11:00 is after the date, giving next=2 and previous=1. preDiff is 20 min and nextDiff is 40
     * min, so the result is 1.
     */
    public int getClosestPositionToDate(Calendar date){
        int preIndex = 0; //pre start date position before the given date
        int nextIndex = 0; //next start date position after the given date

        Calendar preStartTime = null; //start date value before the given date
        Calendar nextStartTime = null; //start date value after the given date

        //binary search for value just before current time
        int lo = 0;
        // An empty adapter gives hi = -1, so the loop is skipped, both times stay null, and the
        // method returns -1.
        int hi = getItemCount() - 1;

        Calendar item;

        while (lo <= hi) {
            //See if the first item is after the current time
            item = getStartDate(lo);
            if (item.after(date)) {
                nextIndex = lo;
                nextStartTime = item;
                if (nextIndex > 0) {
                    preIndex = nextIndex-1;
                    // The previous row's time is needed for the distance comparison below.
                    preStartTime = getStartDate(preIndex);
                }
                break;
            }

            //See if the last item is before the current time
            item = getStartDate(hi);
            if (item.before(date)) {
                preIndex = hi;
                preStartTime = item;
                if (preIndex < getItemCount() - 1) {
                    nextIndex = preIndex + 1;
                    nextStartTime = getStartDate(nextIndex);
                }
                break;
            }

            // try the pivot between lo and hi
            int mid = (lo + hi) >>> 1;
            item = getStartDate(mid);
            if (item.after(date)) {
                hi = mid - 1;
            } else if (item.before(date)) {
                lo = mid + 1;
            } else {
                // On an exact match, nextStartTime stays null, so the previous-only branch below
                // returns this position after the backward walk.
                preIndex = mid;
                preStartTime = getStartDate(mid);
                break;
            }
        }

        //get the smallest index if there are multiple items that have the same start time previous to our start
        if (preStartTime != null) {
            // Steps back while a row's start equals preStartTime, so the first of several equal
            // starts wins. For example, three rows at 10:00 in positions 4, 5 and 6 with preIndex
            // 6 end at 4.
            int cursorPos = preIndex;
            while (--cursorPos >= 0 ) {
                final Calendar nextItem = getStartDate(cursorPos);
                if ( nextItem != null && nextItem.compareTo(preStartTime) == 0 ) {
                    preIndex = cursorPos;
                }
                else {
                    break;
                }
            }
        }

        // Determine which position is closer to the given date
        int closestPosition = -1;
        if (preStartTime == null && nextStartTime == null) {
            // no start times were found, return -1
            return closestPosition;
        } else if (preStartTime != null && nextStartTime == null) {
            // we only have a previous time
            closestPosition = preIndex;
        } else if (preStartTime == null && nextStartTime != null) {
            // we only have a next time
            closestPosition = nextIndex;
        } else {
            // We have something on both sides so compare them, we want index whose time is closest to date
            long preDiff = date.getTimeInMillis() - preStartTime.getTimeInMillis();
            long nextDiff = nextStartTime.getTimeInMillis() - date.getTimeInMillis();

            // The comparison is strict, so a date exactly halfway between two starts resolves to
            // the next position.
            if (preDiff < nextDiff) {
                // date is closer to preStartTime return that position
                closestPosition = preIndex;
            } else {
                // date is closer to nextStartTime return that position
                closestPosition = nextIndex;
            }
        }

        return closestPosition;
    }

    /**
     * Scans forward from the closest position to the first row whose OID equals oid and returns 0
     * if none matches. A matching row before the closest position is never found. oid must not be
     * null, because equals is called on it.
     */
    public int getPositionByOidAndStartDate(String oid, final Calendar date) {
        int position = 0;

        final int closestPosition = getClosestPositionToDate(date);

        for(int i = closestPosition; i < getItemCount(); i++) {
            // Each getItem call moves the shared cursor, so any row bound at the same time must be
            // re-read after this search.
            final Cursor nextItem = getItem(i);
            if(oid.equals(ScheduleSchemaColumns.OID.getCursorStringValue(nextItem))) {
                position = i;
                break;
            }
        }

        return position;
    }
}
