/*
 * Maps one row of the activities table to getters and setters over the column store inherited from
 * SyncObject, and declares the columns and their types in propertyNamesAndTypes. Several getters
 * reach into other tables: location and track names come from Location and Track rows, check-in
 * state from CompassItem, sub-sessions from child activity rows, and capacity status from
 * ScheduleItem together with markers in the description. It also supplies the reminder title and
 * text for IRemindable, and CREATOR rebuilds instances from a Parcel.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.reminders.IRemindable;
import com.pelnenix.util.date.DateUtility;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

@DatabaseTable(tableName="activities")
public class Session extends SyncObject implements IRemindable {
    public Session() {
    }

    /**
     * Loads column values directly from a ContentValues, such as a database row.
     */
    public Session(ContentValues contentValues) {
        initialize(contentValues);
    }

    /**
     * Used by CREATOR; reading the fields is left to the parent's Parcel constructor.
     */
    public Session(Parcel in)
    {
        super(in);
    }

    /**
     * Adds the session columns after the parent's and declares each column's type next to its
     * name, for example Date for both datetimes and Integer for child_sort_order.
     */
    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("name", String.class);
        toReturn.put("activity_description", String.class);
        toReturn.put("activity_code", String.class);
        toReturn.put("location_name", String.class);
        toReturn.put("location_oid", String.class);
        toReturn.put("start_datetime", Date.class);
        toReturn.put("end_datetime", Date.class);
        toReturn.put("is_all_day", Boolean.class);
        toReturn.put("track_oid", String.class);
        toReturn.put("parent_activity_oid", String.class);
        toReturn.put("child_sort_order", Integer.class);
        toReturn.put("custom_one", String.class);
        toReturn.put("custom_two", String.class);
        toReturn.put("custom_three", String.class);
        toReturn.put("custom_four", String.class);
        toReturn.put("custom_five", String.class);
        toReturn.put("icon_name", String.class);
        toReturn.put("external_ref", String.class);

        return toReturn;
    }

    /**
     * Both methods rebuild the column map on each call; propertyType returns null for a column
     * that is not listed.
     */
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    public Class<? extends Object> propertyType(String columnName) {
        return propertyNamesAndTypes().get(columnName);
    }

    public String getName() {
        return getAsString("name");
    }

    public void setName(String name) {
        put("name", name);
    }

    public String getSessionDescription() { return getAsString("activity_description"); }

    public void setSessionDescription(String sessionDescription) { put("activity_description", sessionDescription); }

    public String getSessionCode() {
        return getAsString("activity_code");
    }

    public void setSessionCode(String sessionCode) {
        put("activity_code", sessionCode);
    }

    /**
     * A set location_oid wins over the stored location_name. The name is then read from the
     * matching Location row, and if that row is missing the result is null even when location_name
     * holds text. location_name is returned only when location_oid is null.
     */
    public String getLocationName() {
        String locationOid = getLocationOid();
        String locationName = null;
        if (locationOid == null) {
          locationName = getAsString("location_name");
        } else {
          Location location = Location.findFirstByOid(Location.class, locationOid);
          if (location != null) {
            locationName = location.getName();
          }
        }
        return locationName;
    }

    public void setLocationName(String locationName) {
        put("location_name", locationName);
    }

    public String getLocationOid() { return getAsString("location_oid"); }

    public void setLocationOid(String locationOid) { put("location_oid", locationOid); }

    /**
     * Dates are written with putEventTimeZone and read with getAsEventDate, so start and end
     * values pass through the parent's event-time-zone handling in both directions.
     */
    public Date getStartDatetime() {
        return getAsEventDate("start_datetime");
    }

    public void setStartDatetime(Date startDatetime) {
        putEventTimeZone("start_datetime", startDatetime);
    }

    public Date getEndDatetime() {
        return getAsEventDate("end_datetime");
    }

    public void setEndDatetime(Date endDatetime) {
        putEventTimeZone("end_datetime", endDatetime);
    }

    public boolean getIsAllDay() {
        return getAsBoolean("is_all_day");
    }

    public void setIsAllDay(Boolean isAllDay) {
        put("is_all_day", isAllDay);
    }

    public String getTrackOid() {
        return getAsString("track_oid");
    }

    public void setTrackOid(String trackOid) {
        put("track_oid", trackOid);
    }

    public String getParentSessionOid() {
        return getAsString("parent_activity_oid");
    }

    public void setParentSessionOid(String parentSessionOid) {
        put("parent_activity_oid", parentSessionOid);
    }

    public Integer getColChildSortOrder() {
        return getAsInteger("child_sort_order");
    }

    public void setColChildSortOrder(Integer childSortOrder) {
        put("child_sort_order", childSortOrder);
    }

    public String getColCustomOne() {
        return getAsString("custom_one");
    }

    public void setColCustomOne(String customOne) {
        put("custom_one", customOne);
    }

    public String getColCustomTwo() {
        return getAsString("custom_two");
    }

    public void setColCustomTwo(String customTwo) {
        put("custom_two", customTwo);
    }

    public String getColCustomThree() {
        return getAsString("custom_three");
    }

    public void setColCustomThree(String customThree) {
        put("custom_three", customThree);
    }

    public String getColCustomFour() {
        return getAsString("custom_four");
    }

    public void setColCustomFour(String customFour) {
        put("custom_four", customFour);
    }

    public String getColCustomFive() {
        return getAsString("custom_five");
    }

    public void setColCustomFive(String customFive) {
        put("custom_five", customFive);
    }

    public String getIconName() {
        return getAsString("icon_name");
    }

    public void setIconName(String iconName) {
        put("icon_name", iconName);
    }

    public String getExternalRef() {
        return getAsString("external_ref");
    }

    public void setExternalRef(String externalRef) {
        put("external_ref",externalRef);
    }

    /**
     * Returns null when no Track row matches track_oid.
     */
    public String getTrackName(){
        Track track = Track.findFirstByOid(Track.class, getTrackOid());
        return (null == track ? null : track.getName());
    }

    /**
     * Calls getLocationName, so printing a session can run a Location query.
     */
    @Override
    public String toString() {
        return " name=" + getName() + " locationName=" + getLocationName() + " startDate=" + getStartDatetime();
    }

    @Override
    public String getTableName() {
        return "activities";
    }

    @Override
    public String getReminderTitle() {
        return getName();
    }

    /**
     * Builds "start - end" with both times formatted in the selected event's time zone, then
     * appends ", name" only when the location name is non-empty, for example "<start> - <end>,
     * Hall A". getLocationName runs twice here and may query Location each time.
     */
    @Override
    public String getReminderText() {
        String toReturn = String.format("%s - %s", DateUtility.formatTimeOnly(getStartDatetime(), Event.getSelectedEventTimeZone()), DateUtility.formatTimeOnly(getEndDatetime(), Event.getSelectedEventTimeZone()));
        if (!TextUtils.isEmpty(getLocationName())) {
            toReturn += String.format(", %s", getLocationName());
        }
        return toReturn;
    }

    public static final Parcelable.Creator<Session> CREATOR = new Parcelable.Creator<Session>() {
        @Override
        public Session createFromParcel(Parcel in) {
            return new Session(in);
        }

        @Override
        public Session[] newArray(int size) {
            return new Session[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * True when any CompassItem of share type CHECKIN points at this activity by table name and
     * oid; the item's other fields are not inspected.
     */
    public boolean userHasCheckedIn() {
        String where = String.format("%s = '%s'", "entity_table_name", "activities")
                + " and " + String.format("%s = '%s'", "entity_record_oid", getOid())
                + " and " + String.format("%s = '%s'", "share_type", CompassItem.ShareType.CHECKIN);
        CompassItem compassItem = SyncObject.findFirstByCriteria(CompassItem.class, where);
        return compassItem != null;
    }

    /**
     * Children are rows whose parent_activity_oid equals this session's oid. They are sorted by
     * start and then by end, each compared as SQLite datetime values rather than as raw text.
     */
    public List<Session> getSubsessions()
    {
        return findByCriteria(Session.class, "parent_activity_oid =?", new String[] { this.getOid() }, "datetime(start_datetime) ASC, datetime(end_datetime) ASC ");
    }

    /**
     * Returns 0 whenever the session_capacity feature is off. Otherwise, with no non-deleted
     * ScheduleItem for this activity, the code is 1 for full and 3 for limited; with such an item
     * it is 2 if the description carries either marker. Without a marker it is 0 in both cases.
     * Full is tested before limited, so a description containing both markers gives 1 when there
     * is no schedule item.
     */
    public int getCapacityStatus() {
        int scheduleStatus;

        if (ApplicationSettings.isFeatureEnabled("session_capacity")) {
            // Find the schedule item
            ScheduleItem scheduleItem = SyncObject.findFirstByCriteria(ScheduleItem.class, String.format("%s = '%s'", "entity_table_name", "activities")
                + " and " + String.format("%s = '%s'", "entity_record_oid", getOid())
                + " and " + String.format("%s IS NOT '%s'", "status", ScheduleItem.Status.deleted));

            // Get the capacity
            boolean isCapacityFull = !TextUtils.isEmpty(getSessionDescription()) && getSessionDescription().contains("capacity_status_full");
            boolean isCapacityLimited = !TextUtils.isEmpty(getSessionDescription()) && getSessionDescription().contains("capacity_status_limited");

            if(scheduleItem == null){
                if(isCapacityFull){
                    scheduleStatus = 1; // NO_SCHEDULE_ITEM FULL CAPACITY
                }else if(isCapacityLimited){
                    scheduleStatus = 3; // NO_SCHEDULE_ITEM LIMITED CAPACITY
                }else{
                    scheduleStatus = 0; // NO_SCHEDULE_ITEM OPEN CAPACITY
                }
            }else{
                if(isCapacityFull || isCapacityLimited){
                    scheduleStatus = 2; // SESSION IN SCHEDULE
                }else{
                    scheduleStatus = 0; // SESSION IN SCHEDULE
                }
            }
        }else{
            scheduleStatus = 0; //If capacity is not on
        }

        return scheduleStatus;
    }

}
