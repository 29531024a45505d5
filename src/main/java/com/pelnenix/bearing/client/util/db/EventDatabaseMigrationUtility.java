package com.pelnenix.bearing.client.util.db;

import android.text.TextUtils;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.eventguide.schedule.schema.IGeneratedScheduleView;
import com.pelnenix.bearing.client.eventguide.schedule.schema.ScheduleSchemaColumns;
import com.pelnenix.bearing.client.eventguide.schedule.schema.VActivitiesSchema;
import com.pelnenix.bearing.client.eventguide.schedule.schema.VMyScheduleSchema;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

/**
 * Makes in a downloaded event database what the app adds to the Hub's tables:
 * <ul>
 * <li>the feed item table, when the event has none yet (DatabaseQueryHelper.createFeedItemTable);</li>
 * <li>the columns the app added to contacts (is_linkedin_connection) and attendees (ident);</li>
 * <li>the schedule views a_v_schedule_activity_tracks (the columns of VActivitiesSchema: one row
 * per activity and speaker and tag, the provider groups them by oid) and
 * a_v_my_schedule_activity_tracks (the columns of VMyScheduleSchema: one row per schedule item
 * that is not deleted and invitee, or one row when it has no invitees), made again on every
 * migration so they follow the app's version.</li>
 * </ul>
 * The views read the event tables activities, locations, tracks (with color), activity_speakers
 * (activity_oid, speaker_oid), activity_tags (activity_oid, tag_oid), bookmarks, assets
 * (an activity's IMAGE_MAIN asset), schedule_items and schedule_item_invitees.
 */
public class EventDatabaseMigrationUtility {

    private static final String TAG = EventDatabaseMigrationUtility.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SQL;

    /**
     * How a migration ended.
     */
    public enum MigrationStatus {
        /** The event database is ready to use. */
        SUCCESS,
        /** The event database is missing or could not be changed. */
        FAILURE
    }

    private static final String ACTIVITY_TRACKS_VIEW = "a_v_schedule_activity_tracks";
    private static final String MY_SCHEDULE_VIEW = "a_v_my_schedule_activity_tracks";

    /**
     * Migrations point the active event database at the event they migrate; one at a time.
     */
    private static final Object MIGRATION_LOCK = new Object();

    /**
     * The image of an activity the schedule list shows.
     */
    private static final String ACTIVITY_ASSET_URL =
            "(SELECT x.asset_url FROM assets x WHERE x.entity_table_name = 'activities' AND x.entity_record_oid = a.oid"
                    + " AND x.asset_type = 'IMAGE_MAIN' ORDER BY x.pk LIMIT 1)";

    /**
     * The user's bookmark of an activity.
     */
    private static final String ACTIVITY_BOOKMARK_OID =
            "(SELECT b.oid FROM bookmarks b WHERE b.entity_table_name = 'activities' AND b.entity_record_oid = a.oid"
                    + " ORDER BY b.pk LIMIT 1)";

    /**
     * The schedule's plain columns by alias, one row per activity and each of its speakers and
     * tags. No event table keeps a local file path: the app finds an asset's file from its url,
     * so asset_path stays empty.
     */
    private static final String ACTIVITY_TRACKS_ROWS =
            "SELECT a.oid AS oid,"
                    + " a.oid AS activity_oid,"
                    + " (SELECT si.oid FROM schedule_items si WHERE si.entity_table_name = 'activities' AND si.entity_record_oid = a.oid"
                    + " AND (si.status IS NULL OR si.status != 'deleted') ORDER BY si.pk LIMIT 1) AS schedule_item_oid,"
                    + " a.name AS name,"
                    + " a.activity_description AS description,"
                    + " a.start_datetime AS start_datetime,"
                    + " a.end_datetime AS end_datetime,"
                    + " a.location_oid AS location_oid,"
                    + " COALESCE(l.name, a.location_name) AS location_name,"
                    + " a.icon_name AS icon_name,"
                    + " a.track_oid AS track_oid,"
                    + " a.activity_code AS activity_code,"
                    + " sp.speaker_oid AS speaker_oid,"
                    + " t.name AS track_name,"
                    + " t.color AS track_color,"
                    + " a.child_sort_order AS sequence_number,"
                    + " NULL AS asset_path,"
                    + " " + ACTIVITY_ASSET_URL + " AS asset_url,"
                    + " " + ACTIVITY_BOOKMARK_OID + " AS bookmark_oid,"
                    + " tg.tag_oid AS tag_oid"
                    + " FROM activities a"
                    + " LEFT JOIN locations l ON l.oid = a.location_oid"
                    + " LEFT JOIN tracks t ON t.oid = a.track_oid"
                    + " LEFT JOIN activity_speakers sp ON sp.activity_oid = a.oid"
                    + " LEFT JOIN activity_tags tg ON tg.activity_oid = a.oid";

    /**
     * My schedule's plain columns by alias: the schedule items that are not deleted, with the
     * activity they stand for (none for the user's own items and appointments), one row per
     * invitee so the provider can keep the user's own invitation. An invitee saved without a
     * state (the organizer) counts as "new".
     */
    private static final String MY_SCHEDULE_ROWS =
            "SELECT si.oid AS oid,"
                    + " CASE WHEN si.entity_table_name = 'activities' THEN si.entity_record_oid END AS activity_oid,"
                    + " si.oid AS schedule_item_oid,"
                    + " COALESCE(a.name, si.name) AS name,"
                    + " COALESCE(a.activity_description, si.note) AS description,"
                    + " COALESCE(a.start_datetime, si.start_datetime) AS start_datetime,"
                    + " COALESCE(a.end_datetime, si.end_datetime) AS end_datetime,"
                    + " a.location_oid AS location_oid,"
                    + " COALESCE(l.name, a.location_name, si.location) AS location_name,"
                    + " a.icon_name AS icon_name,"
                    + " a.track_oid AS track_oid,"
                    + " a.activity_code AS activity_code,"
                    + " (SELECT MIN(sp.speaker_oid) FROM activity_speakers sp WHERE sp.activity_oid = a.oid) AS speaker_oid,"
                    + " t.name AS track_name,"
                    + " t.color AS track_color,"
                    + " a.child_sort_order AS sequence_number,"
                    + " NULL AS asset_path,"
                    + " " + ACTIVITY_ASSET_URL + " AS asset_url,"
                    + " " + ACTIVITY_BOOKMARK_OID + " AS bookmark_oid,"
                    + " CASE WHEN si.available_actions LIKE '%\"edit\"%' THEN '1' ELSE '0' END AS is_editable,"
                    + " si.available_actions AS available_actions,"
                    + " si.appointment_type AS appointment_type,"
                    + " CASE WHEN inv.ident IS NULL THEN NULL ELSE COALESCE(inv.state, 'new') END AS my_invitation_state,"
                    + " inv.ident AS my_invitation_ident,"
                    + " (SELECT COUNT(*) FROM schedule_item_invitees x WHERE x.schedule_item_oid = si.oid"
                    + " AND COALESCE(x.is_organizer, 0) = 0) AS sent_invitees_count,"
                    + " (SELECT COUNT(*) FROM schedule_item_invitees x WHERE x.schedule_item_oid = si.oid"
                    + " AND COALESCE(x.is_organizer, 0) = 0 AND (x.state IS NULL OR x.state != 'declined')) AS non_declined_sent_invitees_count"
                    + " FROM schedule_items si"
                    + " LEFT JOIN activities a ON si.entity_table_name = 'activities' AND a.oid = si.entity_record_oid"
                    + " LEFT JOIN locations l ON l.oid = a.location_oid"
                    + " LEFT JOIN tracks t ON t.oid = a.track_oid"
                    + " LEFT JOIN schedule_item_invitees inv ON inv.schedule_item_oid = si.oid"
                    + " WHERE si.status IS NULL OR si.status != 'deleted'";

    private EventDatabaseMigrationUtility() {
    }

    /**
     * Migrates the database of the given event, which need not be the selected one. While it
     * runs, the active event database is that event's; the earlier one is restored afterwards.
     *
     * @return SUCCESS when the database is in place and every change was made, FAILURE otherwise
     */
    public static MigrationStatus migrateEventDatabase(String eventOid) {
        // A null or empty oid fails before the active database is switched.
        if (TextUtils.isEmpty(eventOid)) {
            CCLogger.warn(TAG, "migrateEventDatabase", "no event oid given");
            return MigrationStatus.FAILURE;
        }
        synchronized (MIGRATION_LOCK) {
            // Saved before the switch and restored in the finally, on every return and on any
            // exception.
            String activeEventOid = StorageManager.getEventDatabaseOid();
            StorageManager.setEventDatabaseOid(eventOid);
            try {
                return migrateActiveEventDatabase(eventOid);
            } catch (DatabaseException e) {
                CCLogger.error(TAG, "migrateEventDatabase", String.format("failed to migrate event %s", eventOid), e);
                return MigrationStatus.FAILURE;
            } finally {
                StorageManager.setEventDatabaseOid(activeEventOid);
            }
        }
    }

    private static MigrationStatus migrateActiveEventDatabase(String eventOid) {
        // This is the event just set as active, which need not be the selected one.
        SQLiteDatabaseHolder database = StorageManager.getInstance().getWritableDatabase();
        // A holder without a database answers not open.
        if (database == null || !database.isOpen()) {
            CCLogger.error(TAG, "migrateEventDatabase", String.format("no database for event %s", eventOid));
            return MigrationStatus.FAILURE;
        }
        DatabaseQueryHelper queryHelper = StorageManager.getInstance().getDatabaseQueryHelper();

        String feedTable = EntityMetadata.tableNameForClass(FeedItem.class);
        // Made only when missing, so an event that already has the table keeps its feed items.
        if (!queryHelper.isTableExists(feedTable, DBContextType.EVENT)) {
            queryHelper.createFeedItemTable(feedTable);
        }
        // A missing contacts or attendees table is skipped, and the migration still succeeds.
        if (queryHelper.isTableExists("contacts", DBContextType.EVENT)) {
            queryHelper.alterContactsTable();
        }
        if (queryHelper.isTableExists("attendees", DBContextType.EVENT)) {
            queryHelper.alterAttendeesTable();
        }
        // Speakers and tags are left-joined, so rows multiply. An activity with 2 speakers and 3
        // tags gives 6 rows; one with neither gives 1 row with null speaker_oid and tag_oid.
        // Activities without a location or track are kept, and location_name falls back to the
        // activity's own. schedule_item_oid, asset_url and bookmark_oid each take the lowest pk. A
        // schedule item with a null status counts as not deleted.
        createScheduleView(queryHelper, ACTIVITY_TRACKS_VIEW, new VActivitiesSchema(), ACTIVITY_TRACKS_ROWS);
        // Only items that are not deleted appear, a null status included. The activity is joined
        // only when the item points at activities; otherwise name, times and description come from
        // the item. speaker_oid is the smallest one, so speakers add no rows; invitees do.
        // is_editable is the text '1' when available_actions contains "edit" in quotes, else '0'.
        // The counts leave out organizers, and a null organizer flag does not make one: an
        // organizer, an accepted, a declined and a stateless invitee give 3 sent and 2 not
        // declined.
        createScheduleView(queryHelper, MY_SCHEDULE_VIEW, new VMyScheduleSchema(), MY_SCHEDULE_ROWS);

        if (DEBUG) {
            CCLogger.log(TAG, "migrateEventDatabase", String.format("migrated event %s", eventOid));
        }
        return MigrationStatus.SUCCESS;
    }

    /**
     * Makes the view again with exactly the schema's columns in the schema's order; each column
     * is its expression over the rows (most are the row's column of the same name, the capacity
     * flags are worked out from the description).
     */
    private static void createScheduleView(DatabaseQueryHelper queryHelper, String viewName,
                                           IGeneratedScheduleView schema, String rows) {
        StringBuilder columns = new StringBuilder();
        for (ScheduleSchemaColumns column : schema.getColumns()) {
            if (columns.length() > 0) {
                columns.append(", ");
            }
            columns.append(column.getColumnExpression()).append(" AS ").append(column.getAlias());
        }
        // CREATE VIEW fails when the name already exists, hence the drop first. A changed schema
        // then replaces the old columns.
        queryHelper.execSQL(DBContextType.EVENT, "DROP VIEW IF EXISTS " + viewName);
        // The expressions run over the inner select, so they can name only its aliases (oid, name,
        // track_color and so on), not a., si. or other table columns.
        queryHelper.execSQL(DBContextType.EVENT, "CREATE VIEW " + viewName + " AS SELECT " + columns + " FROM (" + rows + ")");
    }
}
