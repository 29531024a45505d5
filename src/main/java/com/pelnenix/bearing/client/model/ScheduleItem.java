package com.pelnenix.bearing.client.model;

import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.eventguide.reminders.IRemindable;
import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateDeserializer;
import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateMappable;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.date.DateUtility;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An entry of the user's own schedule: either a session added to the schedule (entity_table_name
 * "activities" and entity_record_oid the session oid) or a custom appointment with no backing
 * entity. Removing an entry marks it deleted rather than removing the row at once.
 */
@DatabaseTable(tableName = "schedule_items")
public class ScheduleItem extends SyncObject implements IRemindable, AggregateMappable, IUpSyncable {

    private static final String TAG = ScheduleItem.class.getSimpleName();

    /**
     * Stored lower-case in the status column; a row with no status counts as not deleted.
     */
    public enum Status {
        /**
         * The constant's name() is what gets stored, so renaming a constant changes the stored
         * text and breaks matching on rows already saved.
         */
        added, updated, deleted
    }

    /**
     * The quarter of the hour a time falls in.
     */
    public enum TimeInterval {
        INTERVAL_00, INTERVAL_15, INTERVAL_30, INTERVAL_45
    }

    /**
     * Receives the number of people invited to an item, the organizer not counted.
     */
    public interface InviteeCountCallback {
        void onCallback(int numberOfInvitees);
    }

    /**
     * Pairs of JSON key and column name: the Hub names the session of an item "activity_oid".
     */
    private static final String[][] jsonToColumnMap = {{"activity_oid", "entity_record_oid"}};

    public ScheduleItem() {
    }

    public ScheduleItem(Parcel in) {
        super(in);
    }

    /**
     * Parcelable needs a public static CREATOR; it rebuilds an item through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<ScheduleItem> CREATOR = new Parcelable.Creator<ScheduleItem>() {
        @Override
        public ScheduleItem createFromParcel(Parcel in) {
            return new ScheduleItem(in);
        }

        @Override
        public ScheduleItem[] newArray(int size) {
            return new ScheduleItem[size];
        }
    };

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("entity_table_name", String.class);
        toReturn.put("entity_record_oid", String.class);
        toReturn.put("name", String.class);
        toReturn.put("location", String.class);
        // Here latitude and longitude are text, not Double as in Location; they are stored as they
        // are set.
        toReturn.put("latitude", String.class);
        toReturn.put("longitude", String.class);
        toReturn.put("start_datetime", Date.class);
        toReturn.put("end_datetime", Date.class);
        toReturn.put("note", String.class);
        toReturn.put("status", String.class);
        toReturn.put("appointment_type", String.class);
        // The actions are kept as a list and read back with getAsList.
        toReturn.put("available_actions", Vector.class);
        toReturn.put("is_user_updated", Boolean.class);
        return toReturn;
    }

    //*****************************************************************************
    // Property Accessors
    //*****************************************************************************

    public String getEntityTableName() {
        return getAsString("entity_table_name");
    }

    public void setEntityTableName(String entityTableName) {
        put("entity_table_name", entityTableName);
    }

    public String getEntityRecordOid() {
        return getAsString("entity_record_oid");
    }

    public void setEntityRecordOid(String entityRecordOid) {
        put("entity_record_oid", entityRecordOid);
    }

    public String getName() {
        return getAsString("name");
    }

    public void setName(String name) {
        put("name", name);
    }

    /**
     * @return the location as free text, e.g. the session's location name
     */
    public String getLocation() {
        return getAsString("location");
    }

    public void setLocation(String location) {
        put("location", location);
    }

    public void setLatitude(String latitude) {
        put("latitude", latitude);
    }

    public void setLongitude(String longitude) {
        put("longitude", longitude);
    }

    /**
     * Dates are kept in the event's time zone, like those of sessions.
     */
    public Date getStartDatetime() {
        return getAsEventDate("start_datetime");
    }

    public void setStartDatetime(Date startDatetime) {
        // This pairs with getAsEventDate; writing through a UTC put would shift the value when it
        // is read back.
        putEventTimeZone("start_datetime", startDatetime);
    }

    public Date getEndDatetime() {
        return getAsEventDate("end_datetime");
    }

    /**
     * @param endDatetime the end, or null for an item without one
     */
    public void setEndDatetime(Date endDatetime) {
        putEventTimeZone("end_datetime", endDatetime);
    }

    public String getNote() {
        return getAsString("note");
    }

    public void setNote(String note) {
        put("note", note);
    }

    /**
     * @return the name of the item's Status, or null when it has none
     */
    public String getStatus() {
        return getAsString("status");
    }

    public void setStatus(Status status) {
        // The status must not be null, because name() is called on it. The String overload accepts
        // null.
        put("status", status.name());
    }

    /**
     * Used when the status comes as text, e.g. from the Hub's JSON.
     */
    public void setStatus(String status) {
        put("status", status);
    }

    /**
     * @param appointmentType "native" for an appointment made in the app, "external" for one from
     *                        another system
     */
    public void setAppointmentType(String appointmentType) {
        put("appointment_type", appointmentType);
    }

    /**
     * @param availableActions what the user may do with the item, e.g. "edit" and "delete"
     */
    public void setAvailableActions(List<String> availableActions) {
        put("available_actions", availableActions);
    }

    /**
     * @param isUserUpdated true once the user changed the item
     */
    public void setIsUserUpdated(boolean isUserUpdated) {
        put("is_user_updated", isUserUpdated);
    }

    /**
     * The local row id.
     */
    public long getId() {
        // This is 0 while the item has no pk, i.e. before its first save.
        Long id = getAsLong("pk");
        return id == null ? 0 : id;
    }

    public void setId(long id) {
        put("pk", id);
    }

    /**
     * @return true when "edit" is among the item's available actions
     */
    public boolean isEditable() {
        List<String> actions = getAsList("available_actions");
        // An item with no actions is not editable.
        return actions != null && actions.contains("edit");
    }

    //*****************************************************************************
    // Saving and the backing session
    //*****************************************************************************

    /**
     * Saves the item, first giving a new item a local oid, so it can be referred to (by its
     * invitees, the Hub and the schedule lists) as soon as it is saved.
     */
    @Override
    public long save() {
        // The oid is set before super.save so the row is written with it. An item that already has
        // an oid keeps it, so saving again does not change its identity.
        if (TextUtils.isEmpty(getOid())) {
            setOid(UUID.randomUUID().toString());
        }
        return super.save();
    }

    /**
     * Sets the status and saves the item.
     */
    public void saveWithStatus(Status status) {
        setStatus(status);
        // save() also gives a new item its oid.
        save();
    }

    /**
     * Copies a date column as stored, so the value keeps its time zone form, e.g. the session's
     * start_datetime into this item's start_datetime.
     *
     * @param source       the object to copy from
     * @param sourceColumn the column read from the source
     * @param targetColumn the column of this item written to
     */
    public void copyDateValueFromSyncObject(SyncObject source, String sourceColumn, String targetColumn) {
        // The raw stored text is copied and never parsed into a Date, so no time zone conversion
        // happens. Both columns must therefore use the same stored form.
        put(targetColumn, source.getAsString(sourceColumn));
    }

    /**
     * Refreshes name, location and times from the session the item was added for, without saving.
     * Items for no session, or whose session is gone, are left as they are.
     */
    public void updateWithBackingActivity() {
        // Only items added for a session have a backing entity; the constant comes first so a null
        // table name simply fails the test.
        if ("activities".equals(getEntityTableName()) && !TextUtils.isEmpty(getEntityRecordOid())) {
            // When the session is gone, the lookup gives null and the item keeps its old values.
            Session session = SyncObject.findFirstByOid(Session.class, getEntityRecordOid());
            if (session != null) {
                copyFromSession(session);
            }
        }
    }

    /**
     * Takes name, location and times from the given session and saves the item.
     *
     * @param session the session the item was added for
     */
    public void updateWithBackingSession(Session session) {
        // The session must not be null.
        copyFromSession(session);
        save();
    }

    private void copyFromSession(Session session) {
        setName(session.getName());
        setLocation(session.getLocationName());
        // The dates are copied as stored rather than read through getStartDatetime, so the
        // session's form is kept as it is.
        copyDateValueFromSyncObject(session, "start_datetime", "start_datetime");
        copyDateValueFromSyncObject(session, "end_datetime", "end_datetime");
    }

    /**
     * Counts in the background the people invited to this item, the organizer not counted, and
     * hands the number to the callback on the main thread. An item without an oid has none.
     */
    public void getInviteeCount(final InviteeCountCallback callback) {
        // With no callback there is no one to receive the count, so nothing is counted.
        if (callback == null) {
            return;
        }
        // The oid is read on the calling thread before the task runs, so later changes to the item
        // do not affect the count.
        final String oid = getOid();
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... voids) {
                if (TextUtils.isEmpty(oid)) {
                    return 0;
                }
                // The organizer row is stored with is_organizer 1, so matching 0 leaves out only
                // the organizer.
                return SyncObject.getCount(ScheduleItemInvitee.class, "schedule_item_oid = ? AND is_organizer = 0", oid);
            }

            @Override
            protected void onPostExecute(Integer count) {
                // onPostExecute runs on the main thread, so the callback may touch views.
                callback.onCallback(count);
            }
        }.execute();
    }

    /**
     * Finds the people invited to an item, the organizer not counted, with their attendees.
     *
     * @return each invitee (in the order read) with its attendee, or with null when the invitee's
     * ident is not in the attendee list
     */
    public static Map<ScheduleItemInvitee, Attendee> findInviteeAttendees(String scheduleItemOid) {
        // A LinkedHashMap keeps the invitees in the order they are read.
        Map<ScheduleItemInvitee, Attendee> attendees = new LinkedHashMap<ScheduleItemInvitee, Attendee>();
        for (ScheduleItemInvitee invitee : SyncObject.findByCriteria(ScheduleItemInvitee.class,
                "schedule_item_oid = ? AND is_organizer = 0", new String[]{scheduleItemOid})) {
            // The attendee is looked up by ident; it is null when no attendee has that ident.
            attendees.put(invitee, SyncObject.findFirstByCriteria(Attendee.class, "ident = ?", invitee.getIdent()));
        }
        return attendees;
    }

    //*****************************************************************************
    // IRemindable
    //*****************************************************************************

    @Override
    public String getReminderTitle() {
        return getName();
    }

    /**
     * Example: "9:00 AM - 10:00 AM, Hall B"; the location is added only when there is one.
     */
    @Override
    public String getReminderText() {
        // Both times are formatted in the selected event's time zone, the zone the dates are kept
        // in.
        String toReturn = String.format("%s - %s", DateUtility.formatTimeOnly(getStartDatetime(), Event.getSelectedEventTimeZone()), DateUtility.formatTimeOnly(getEndDatetime(), Event.getSelectedEventTimeZone()));
        if (!TextUtils.isEmpty(getLocation())) {
            toReturn += String.format(", %s", getLocation());
        }
        return toReturn;
    }

    //*****************************************************************************
    // AggregateMappable
    //*****************************************************************************

    @Override
    public String[][] getMappingFrom(String resource) {
        // The same mapping is used for every resource.
        return jsonToColumnMap;
    }

    /**
     * An item that names a session belongs to the activities table.
     */
    @Override
    public void appendExtraDeserializedValues(JSONObject inJson, String resource) {
        // The table name is not sent to the Hub (see getSyncable). It is set back here for any
        // item whose entity_record_oid came from activity_oid.
        if (!TextUtils.isEmpty(getEntityRecordOid())) {
            setEntityTableName("activities");
        }
    }

    //*****************************************************************************
    // IUpSyncable
    //*****************************************************************************

    /**
     * Builds {"schedule_item": {...}} with the session oid as "activity_oid", the available
     * actions as a JSON array and is_user_updated as a JSON boolean; the timestamps, author, table
     * name and local-only columns are not sent.
     */
    @Override
    public JSONObject getSyncable() {
        JSONObject toReturn = AggregateDeserializer.toJSON(this, "schedule_item");
        // toJSON may give null, or JSON without the wrapper; either one is returned unchanged.
        JSONObject inside = toReturn != null ? toReturn.optJSONObject("schedule_item") : null;
        if (inside != null) {
            inside.remove("updated_at");
            inside.remove("updated_by");
            inside.remove("created_at");
            // The table name is set again on the way back by appendExtraDeserializedValues.
            inside.remove("entity_table_name");
            for (String localOnly : jsonFieldsToExcludeOnSerialize()) {
                inside.remove(localOnly);
            }
            try {
                // These two replace their default serialized form with a real JSON array and a
                // real JSON boolean.
                inside.put("available_actions", new JSONArray(getAsList("available_actions")));
                inside.put("is_user_updated", getAsBoolean("is_user_updated").booleanValue());
            } catch (JSONException e) {
                CCLogger.error(TAG, "getSyncable", String.format("Error [scheduleItem=%s]. Error message = %s", this, e.getLocalizedMessage()), e);
            }
        }
        return toReturn;
    }

    /**
     * The Hub keeps the item under the oid sent, so nothing changes locally.
     */
    @Override
    public void onSyncSuccess(Object syncResponse) {
    }

    @Override
    public String toString() {
        // This is the form the item takes in log messages, e.g. the getSyncable error above.
        return getFormattedValues("oid", "name", "entity_table_name", "entity_record_oid", "start_datetime", "status");
    }
}
