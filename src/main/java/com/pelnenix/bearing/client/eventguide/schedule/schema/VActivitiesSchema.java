/*
 * Supplies the ordered column set for the activities schedule view, 22 entries taken from
 * ScheduleSchemaColumns. The list is built on the first getColumns call and that same instance is
 * returned on every later call, so the order written below is the order callers see.
 */
package com.pelnenix.bearing.client.eventguide.schedule.schema;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link ScheduleSchemaColumns} for all schedule items.
 *
 */
@SuppressWarnings({"NullableProblems", "ConstantConditions"})
public class VActivitiesSchema implements IGeneratedScheduleView {
    // Null until the first getColumns call; after that it holds the one shared list, so a caller
    // that edits the returned list changes it for every later caller.
    private List<ScheduleSchemaColumns> columns;

    /**
     * The list of {@link ScheduleSchemaColumns} for which this table will have.
     */
    @Override
    public List<ScheduleSchemaColumns> getColumns() {
        if (columns == null) {
            columns = new ArrayList<>();
            columns.add(ScheduleSchemaColumns.OID);
            columns.add(ScheduleSchemaColumns.ACTIVITY_OID);
            columns.add(ScheduleSchemaColumns.SCHEDULE_ITEM_OID);
            columns.add(ScheduleSchemaColumns.NAME);
            columns.add(ScheduleSchemaColumns.DESCRIPTION);
            columns.add(ScheduleSchemaColumns.START);
            columns.add(ScheduleSchemaColumns.END);
            columns.add(ScheduleSchemaColumns.LOCATION_OID);
            columns.add(ScheduleSchemaColumns.LOCATION_NAME);
            columns.add(ScheduleSchemaColumns.ICON_NAME);
            columns.add(ScheduleSchemaColumns.TRACK_OID);
            columns.add(ScheduleSchemaColumns.ACTIVITY_CODE);
            columns.add(ScheduleSchemaColumns.SPEAKER_OID);
            columns.add(ScheduleSchemaColumns.TRACK_NAME);
            columns.add(ScheduleSchemaColumns.TRACK_COLOR);
            columns.add(ScheduleSchemaColumns.SEQUENCE_NUMBER);
            columns.add(ScheduleSchemaColumns.ASSET_PATH);
            columns.add(ScheduleSchemaColumns.ASSET_URL);
            columns.add(ScheduleSchemaColumns.BOOKMARK_OID);
            columns.add(ScheduleSchemaColumns.TAG_OID);
            // HAS_CAPACITY and IS_FULL carry a CASE expression over description as their column
            // expression, so for these two getColumnExpression differs from getAlias.
            columns.add(ScheduleSchemaColumns.HAS_CAPACITY);
            columns.add(ScheduleSchemaColumns.IS_FULL);
        }
        return columns;
    }

}
