/*
 * Supplies the ordered column set for the bookmarked schedule view, 28 entries taken from
 * ScheduleSchemaColumns. The first 19 match the activities view in the same order; TAG_OID is left
 * out, and editability, invitation and invitee-count columns come before the two capacity flags.
 * The list is built on the first getColumns call and that same instance is returned afterward.
 */
package com.pelnenix.bearing.client.eventguide.schedule.schema;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link ScheduleSchemaColumns} which all bookmarked schedule items will contain.
 */
@SuppressWarnings({"NullableProblems", "ConstantConditions"})
public class VMyScheduleSchema implements IGeneratedScheduleView {
    // Null until the first getColumns call; afterward it is the single list shared by all callers,
    // so edits to the returned list persist.
    private List<ScheduleSchemaColumns> columns;

    /**
     * The list of {@link ScheduleSchemaColumns} for which this table will have.
     */
    @Override
    public List<ScheduleSchemaColumns> getColumns() {
        // The null check is the only guard, so the list is filled once and later calls go straight
        // to the return.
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
            // These seven appointment and invitation columns are what set this view apart from the
            // activities schema; INVITATION_IDENT reads the my_invitation_ident alias.
            columns.add(ScheduleSchemaColumns.IS_EDITABLE);
            columns.add(ScheduleSchemaColumns.AVAILABLE_ACTIONS);
            columns.add(ScheduleSchemaColumns.APPOINTMENT_TYPE);
            columns.add(ScheduleSchemaColumns.MY_INVITATION_STATE);
            columns.add(ScheduleSchemaColumns.INVITATION_IDENT);
            columns.add(ScheduleSchemaColumns.NUM_OF_INVITES_SENT);
            columns.add(ScheduleSchemaColumns.NUM_OF_NON_DECLINED_INVITEES_SENT);
            // As in the activities view, the capacity flags come last and use CASE expressions
            // over description, so their expression is not their alias.
            columns.add(ScheduleSchemaColumns.HAS_CAPACITY);
            columns.add(ScheduleSchemaColumns.IS_FULL);
        }
        return columns;
    }
}
