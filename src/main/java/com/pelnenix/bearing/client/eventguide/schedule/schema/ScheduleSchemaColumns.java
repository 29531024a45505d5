package com.pelnenix.bearing.client.eventguide.schedule.schema;

import android.database.Cursor;

import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;

/**
 * List of columns needed to persist the schedule and related data to the database.
 */
@SuppressWarnings({"NullableProblems", "SameParameterValue"})
public enum ScheduleSchemaColumns {


    // Each constant pairs an alias, used as the column name in queries and tables, with a column
    // expression. Renaming an alias changes the column a cursor lookup looks for.
    OID("oid"),
    NAME("name"),
    DESCRIPTION("description"),
    START("start_datetime"),
    END("end_datetime"),
    ICON_NAME("icon_name"),
    LOCATION_OID("location_oid"),
    LOCATION_NAME("location_name"),
    TRACK_OID("track_oid"),
    ACTIVITY_CODE("activity_code"),
    SPEAKER_OID("speaker_oid"),
    TAG_OID("tag_oid"),
    TRACK_NAME("track_name"),
    TRACK_COLOR("track_color"),
    SEQUENCE_NUMBER("sequence_number"),
    ASSET_URL("asset_url"),
    ASSET_PATH("asset_path"),
    BOOKMARK_OID("bookmark_oid"),
    ACTIVITY_OID("activity_oid"),
    SCHEDULE_ITEM_OID("schedule_item_oid"),
    INVITATION_IDENT("my_invitation_ident"),
    AVAILABLE_ACTIONS("available_actions"),
    APPOINTMENT_TYPE("appointment_type"),
    // specifies whether an appointment is editable
    IS_EDITABLE("is_editable"),
    // specifies the status of your invitation to an event
    MY_INVITATION_STATE("my_invitation_state"),
    NUM_OF_INVITES_SENT("sent_invitees_count"),
    NUM_OF_NON_DECLINED_INVITEES_SENT("non_declined_sent_invitees_count"),
    IS_FULL("is_full", "case when description like '%capacity_status_full%' then '1' else '0' end"),
    HAS_CAPACITY("has_capacity", "case when (description like '%capacity_status_limited%' OR description like '%capacity_status_full%') then '1' else '0' end");

    /**
     * {@link #alias} is the actual name of this ScheduleSchemaColumn. It is used in query statements
     * to identify columns and as the column name in database tables.
     */
    String alias;

    /**
     * Columns which are simply the {@link #alias} would have the name.  This name is not neccessarily
     * used as the column name in a database table.  This value will be used when creating database columns
     * which may only contain certain values and are not taken directly from the response payload
     *
     * @see {@link #IS_FULL}
     * @see {@link #HAS_CAPACITY}
     */
    String columnExpression;

    /**
     * Creates a column expression that is only the column's alias
     */
    ScheduleSchemaColumns(String alias) {
        // With one argument the expression equals the alias, so a plain column is selected under
        // its own name.
        this.alias = alias;
        // If there's no "special case" column expression, then just return this ScheduleSchemaColumn's alias.
        this.columnExpression = alias;
    }

    /**
     * Creates a column which can be used to represent how a column appears in the database.
     */
    ScheduleSchemaColumns(String alias, String columnExpression) {
        // IS_FULL and HAS_CAPACITY use this form: the expression derives '1' or '0' from text in
        // description, and the alias names the result. A description containing
        // capacity_status_full gives 1 for both; one containing capacity_status_limited gives
        // HAS_CAPACITY 1 and IS_FULL 0.
        this.alias = alias;
        this.columnExpression = columnExpression;
    }

    public String getAlias() {
        return alias;
    }

    public String getColumnExpression() {
        return columnExpression;
    }

    /**
     * @param cursor The cursor to parse data from.
     * @return {@link String} value that the cursor parsed
     */
    public String getCursorStringValue(Cursor cursor) {
        // getColumnIndex returns -1 when the cursor has no column with this alias, so a column
        // missing from the view reads as null rather than throwing.
        int index = cursor.getColumnIndex(getAlias());
        return index >= 0 ? cursor.getString(index) : null;
    }

    /**
     * @param cursor The cursor to parse data from.
     * @return boolean value that the cursor parsed
     */
    public boolean getCursorBooleanValue(Cursor cursor) {
        // A missing column or SQL NULL reads as false; any other string goes through the shared
        // string-to-boolean conversion.
        String val = getCursorStringValue(cursor);
        return (val == null) ? false : DatabaseQueryHelper.convertStringToBoolean(val);
    }

}
