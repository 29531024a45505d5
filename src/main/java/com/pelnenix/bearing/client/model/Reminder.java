package com.pelnenix.bearing.client.model;

import android.text.TextUtils;

import com.pelnenix.bearing.client.eventguide.reminders.IRemindable;

import java.util.Date;
import java.util.LinkedHashMap;

/**
 * A reminder the user set for a session or schedule item: the entity it is for, the entity's
 * start and when the reminder fires. An entity has at most one reminder.
 */
@DatabaseTable(tableName = "reminders")
public class Reminder extends SyncObject {

    /**
     * Minutes before the start for each option of the reminder list (array reminder_intervals);
     * option 0 is no reminder.
     */
    private static final int[] INTERVAL_MINUTES = {0, 5, 15, 30, 60};

    public Reminder() {
    }

    /**
     * @param entityTableName the table of the entity, e.g. "schedule_items"
     * @param entityRecordOid the oid of the entity
     * @param startDatetime   the entity's start
     * @param fireDate        when the reminder fires
     */
    public Reminder(String entityTableName, String entityRecordOid, Date startDatetime, Date fireDate) {
        // The table name and the oid together identify the entity, because one reminders table
        // serves both sessions and schedule items.
        put("entity_table_name", entityTableName);
        put("entity_record_oid", entityRecordOid);
        // These dates are stored in UTC form, unlike ScheduleItem's event time zone dates, and
        // getAsUTCDate reads them back.
        putUTC("start_datetime", startDatetime);
        putUTC("fire_date", fireDate);
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("entity_table_name", String.class);
        toReturn.put("entity_record_oid", String.class);
        toReturn.put("start_datetime", Date.class);
        toReturn.put("fire_date", Date.class);
        return toReturn;
    }

    /**
     * @param index an option of the reminder list, 0 (none) to 4
     * @return the minutes before the start that option fires, e.g. 15 for index 2
     */
    public static int reminderIntervalMinutesForIndex(int index) {
        // An index outside 0 to 4 throws ArrayIndexOutOfBoundsException. The array's order must
        // match the options of the reminder list.
        return INTERVAL_MINUTES[index];
    }

    /**
     * @param remindable a session or schedule item
     * @return its reminder, or null when it has none (or is not saved yet)
     */
    public static Reminder reminderForRemindable(IRemindable remindable) {
        // The remindable must be a SyncObject, or this throws ClassCastException.
        SyncObject entity = (SyncObject) remindable;
        // An entity without an oid has not been saved yet, so no reminder can point at it and no
        // query is run.
        if (TextUtils.isEmpty(entity.getOid())) {
            return null;
        }
        // Only the first match is returned, which relies on each entity having at most one
        // reminder.
        return SyncObject.findFirstByCriteria(Reminder.class, "entity_table_name = ? AND entity_record_oid = ?",
                entity.getTableName(), entity.getOid());
    }

    public String getEntityTableName() {
        return getAsString("entity_table_name");
    }

    public String getEntityRecordOid() {
        return getAsString("entity_record_oid");
    }

    public Date getStartDatetime() {
        return getAsUTCDate("start_datetime");
    }

    public Date getFireDate() {
        return getAsUTCDate("fire_date");
    }
}
