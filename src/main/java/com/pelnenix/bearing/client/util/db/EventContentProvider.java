package com.pelnenix.bearing.client.util.db;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.invitations.model.Invitation;
import com.pelnenix.bearing.client.eventguide.schedule.schema.ScheduleSchemaColumns;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.database.SQLiteQueryBuilderHolder;
import com.pelnenix.util.CCLogger;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventContentProvider extends ContentProvider {
    private static final String TAG = EventContentProvider.class.getSimpleName();

    private static final int ORGANIZATIONS_LIST = 1;
    private static final int ORGANIZATIONS_ENTITY = 2;
    private static final int ACTIVITIES_LIST = 3;
    private static final int ACTIVITIES_ENTITY = 4;
    private static final int PEOPLE_LIST = 5;
    private static final int PEOPLE_ENTITY = 6;
    private static final int PAGES_LIST = 7;
    private static final int PAGES_ENTITY = 8;
    private static final int LOCATIONS_ENTITY = 10;
    private static final int MAPS_ENTITY = 11;
    private static final int MAPS_LIST = 12;
    private static final int ATTENDEES_ENTITY = 13;
    private static final int ATTENDEES_LIST = 14;
    private static final int SCHEDULE_ITEM_LIST = 15;
    private static final int GROUP_RESTRICTIONS_LIST = 16;
    private static final int TRANSLATION_LIST = 17;

    // Entity Policy Stuff
    private static final int ENTITY_POLICY_LIST = 18;
    private static final int ENTITY_POLICY_MEMBERSHIP_LIST = 19;

    private static final int NOTIFICATION_LIST = 20;
    private static final int SOCIAL_WALL_ITEM_LIST = 21;

    private static final int CONTACTS_LIST = 22;
    private static final int COMPASS_ITEMS_LIST = 23;
    private static final int INVITATIONS_LIST = 24;
    private static final int GROUP_MAIN_LIST = 25;
    private static final int GROUP_MAIN_ENTITY = 26;

    /**
     * The list codes only need to be unique within the matcher; their numeric values carry no
     * meaning beyond that.
     */
    private static final int CUSTOM_LISTS_LIST = 100;
    private static final int NESTED_LISTS_LIST = 200;
    private static final int MAP_LOCATIONS_LIST = 300;
    private static final int ACTIVITY_TRACKS_LIST = 400;
    private static final int SCHEDULE_DATES_LIST = 500;
    private static final int MY_SCHEDULE_LIST = 600;
    private static final int MY_SCHEDULE_DATES_LIST = 700;
    
    private static final int EVENT_LIST = 1000;

    public static final String START_DATETIME = ScheduleSchemaColumns.START.getColumnExpression();

    /**
     * The table (and list name) of the groups a schedule filter names: the event's tracks.
     */
    public static final String GROUP_MAIN_TABLE_NAME = "tracks";
    
    public static final String[] activityTracksTypes = new String[]{"group-restrictions", "schedule-items", "activities"};


    /**
     * This maps a table name to the list URIs that read from it. Clearing schedule_items must wake
     * observers of both my-schedule and activity-tracks.
     */
    private static Map<String, List<String>> tableNameToListNames = new HashMap<String, List<String>>();  
    static {
        List<String> listNames = new ArrayList<String>();
        listNames.add("my-schedule");
        listNames.add("activity-tracks");
        tableNameToListNames.put("schedule_items", listNames);
    }
    
    /**
     * This must stay declared above the static block that builds uriMatcher, because static
     * initializers run in text order and the block reads AUTHORITY.
     */
    public static final String AUTHORITY = getAuthority();
    private static final UriMatcher uriMatcher;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // TODO Declare top level data sets here and break them into nested sets

        uriMatcher.addURI(AUTHORITY, "*/organizations", ORGANIZATIONS_LIST); // /<event_oid>/organizations
        uriMatcher.addURI(AUTHORITY, "*/activities", ACTIVITIES_LIST); // /<event_oid>/activities
        uriMatcher.addURI(AUTHORITY, "*/people", PEOPLE_LIST); // /<event_oid>/people
        uriMatcher.addURI(AUTHORITY, "*/pages", PAGES_LIST); // /<event_oid>/pages
        uriMatcher.addURI(AUTHORITY, "*/maps", MAPS_LIST); // /<event_oid>/maps
        uriMatcher.addURI(AUTHORITY, "*/attendees", ATTENDEES_LIST); // /<event_oid>/attendees
        uriMatcher.addURI(AUTHORITY, "*/group-restrictions", GROUP_RESTRICTIONS_LIST); // /<event_oid>/group-restrictions
        uriMatcher.addURI(AUTHORITY, "*/translations", TRANSLATION_LIST); // /<event_oid>/translations
        
        // Entity Policy
        uriMatcher.addURI(AUTHORITY, "*/entity-policies", ENTITY_POLICY_LIST); // /<event_oid>/entity-policies
        uriMatcher.addURI(AUTHORITY, "*/entity-policy-memberships", ENTITY_POLICY_MEMBERSHIP_LIST); // /<event_oid>/entity-policy-memberships
        
        uriMatcher.addURI(AUTHORITY, "*/notifications", NOTIFICATION_LIST); // /<event_oid>/notifications
        uriMatcher.addURI(AUTHORITY, "*/socialwall_items", SOCIAL_WALL_ITEM_LIST); // /<event_oid>/socialwall_items
        uriMatcher.addURI(AUTHORITY, "*/contacts", CONTACTS_LIST);// /<event_oid>/contacts.
        uriMatcher.addURI(AUTHORITY, "*/compass-items", COMPASS_ITEMS_LIST);// /<event_oid>/compass-items

        uriMatcher.addURI(AUTHORITY, "*/organizations/*", ORGANIZATIONS_ENTITY); // /<event_oid>/organizations/<org_oid>
        uriMatcher.addURI(AUTHORITY, "*/activities/*", ACTIVITIES_ENTITY); // /<event_oid>/activities/<act_oid>
        uriMatcher.addURI(AUTHORITY, "*/people/*", PEOPLE_ENTITY); // /<event_oid>/people/<per_oid>
        uriMatcher.addURI(AUTHORITY, "*/pages/*", PAGES_ENTITY); // /<event_oid>/pages/<page_oid>
        uriMatcher.addURI(AUTHORITY, "*/maps/*", MAPS_ENTITY); // /<event_oid>/maps/<map_oid>
        uriMatcher.addURI(AUTHORITY, "*/locations/*", LOCATIONS_ENTITY); // /<event_oid>/locations/<loc_oid>
        uriMatcher.addURI(AUTHORITY, "*/attendees/*", ATTENDEES_ENTITY); // /<event_oid>/attendees/<attend_oid>

        // Add URIs for nested list based data (aggregation of primary entities into groups with ranks and templates)
        uriMatcher.addURI(AUTHORITY, "*/multi-level-lists", NESTED_LISTS_LIST); // /<event_oid>/multi-level-lists
        uriMatcher.addURI(AUTHORITY, "*/activity-tracks", ACTIVITY_TRACKS_LIST); // /<event_oid>/activity-tracks
        uriMatcher.addURI(AUTHORITY, "*/activity-tracks/*", ACTIVITY_TRACKS_LIST); // /<event_oid>/activity-tracks/<template_oid>
        uriMatcher.addURI(AUTHORITY, "*/schedule_dates", SCHEDULE_DATES_LIST); // /<event_oid>/schedule_dates
        uriMatcher.addURI(AUTHORITY, "*/schedule-items", SCHEDULE_ITEM_LIST); // /<event_oid>/schedule-items
        uriMatcher.addURI(AUTHORITY, "*/schedule-items/*", SCHEDULE_ITEM_LIST); // /<event_oid>/schedule-items/<template_oid>

        uriMatcher.addURI(AUTHORITY, "*/my-schedule", MY_SCHEDULE_LIST); // /<event_oid>/my-schedule
        uriMatcher.addURI(AUTHORITY, "*/my-schedule/*", MY_SCHEDULE_LIST); // /<event_oid>/my-schedule/<template_oid>
        uriMatcher.addURI(AUTHORITY, "*/my_schedule_dates", MY_SCHEDULE_DATES_LIST); // /<event_oid>/my_schedule_dates
        uriMatcher.addURI(AUTHORITY, "*/custom-lists", CUSTOM_LISTS_LIST); // /<event_oid>/custom-lists
        uriMatcher.addURI(AUTHORITY, "*/multi-level-lists/*", NESTED_LISTS_LIST); // /<event_oid>/multi-level-lists/<list_oid>
        uriMatcher.addURI(AUTHORITY, "*/custom-lists/*", CUSTOM_LISTS_LIST); // /<event_oid>/custom-lists/<list_oid>
        // UriMatcher treats a segment as a wildcard only when it is exactly "*", so "map*" and
        // "locations*" match only that literal text.
        uriMatcher.addURI(AUTHORITY, "*/map*/locations*/", MAP_LOCATIONS_LIST); // /<event_oid>/<any_map_alias>/<any_location_alias>
        // Only match the event list when ending in '/' so as not to interfere with an alphanumeric event oid
        uriMatcher.addURI(AUTHORITY, "*/", EVENT_LIST); // /<event_oid>/

        uriMatcher.addURI(AUTHORITY, "*/invitations", INVITATIONS_LIST); // /<event_oid>/invitations
        uriMatcher.addURI(AUTHORITY, "*/" + GROUP_MAIN_TABLE_NAME, GROUP_MAIN_LIST); // /<event_oid>/tracks
        uriMatcher.addURI(AUTHORITY, "*/" + GROUP_MAIN_TABLE_NAME + "/*", GROUP_MAIN_ENTITY); // /<event_oid>/tracks/<_id>
    }

    /**
     * Notify list listeners whose tables have been deleted
     */
    public static void notifyForTableDeletion(String tableName, String eventOid, ContentResolver resolver) {
        if (tableNameToListNames.containsKey(tableName)) {
            List<String> listNames = tableNameToListNames.get(tableName);
            for (String listName: listNames) {
                Uri.Builder builder = buildBasicList(eventOid, listName);
                Uri uri = builder.build();  
                resolver.notifyChange(uri, null);
            }
        }
    }

    /**
     * The _id (row id) of the schedule filter group with the given oid in the selected event, or
     * null when there is none.
     */
    public static String getGroupMain_ID(String groupOid, ContentResolver resolver) {
        String id = null;
        Cursor cursor = resolver.query(buildListUri(Event.getSelectedEvent(), GROUP_MAIN_TABLE_NAME).build(),
            new String[] {"rowid"}, "oid = ?", new String[] {groupOid}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getString(0);
            }
            cursor.close();
        }
        return id;
    }

    /**
     * Convenience method to construct a my_schedule_dates URI
     */
    public static Uri buildMyScheduleDatesUri(Event event) {
        Uri.Builder builder = buildListUri(event, "my_schedule_dates");
        // handleScheduleDates reads these two parameters. It keeps rows with no invitation, or
        // with this user's invitation in any state other than declined.
        builder.appendQueryParameter("user_ident", User.getInstance().getIdent());
        builder.appendQueryParameter("ignore_state", ScheduleItemInvitee.State.DECLINED.value());
        return builder.build();
    }

    /**
     * Constructs the authority in the form: com.pelnenix.<app_oid>.event.provider
     *
     * @return the content authority used to build subsequent database access URIs
     */
    private static String getAuthority() {
        final StringBuilder uriBuilder = new StringBuilder("com.pelnenix.appSr1E4rJug1");
        uriBuilder.append(".event.provider");

        return uriBuilder.toString();
    }

    /**
     * No storage is opened here; each query goes through StorageManager when it runs.
     */
    @Override
    public boolean onCreate() {

        // Always return true, indicating that the
        // provider loaded correctly.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
        String[] selectionArgs, String sortOrder) {
        List<String> pathSegments = uri.getPathSegments();
        // Every URI handled here must carry the event oid as its first path segment; a URI with no
        // path segments throws here before matching.
        String eventOid = pathSegments.get(0);
        Cursor result = null;
        switch (uriMatcher.match(uri)) {
            case ACTIVITIES_LIST:
                result = handleActivity(eventOid, projection, selection, selectionArgs, sortOrder);
                break;
            case SCHEDULE_ITEM_LIST:
                result = handleScheduleItems(eventOid, projection, selection, selectionArgs, sortOrder);
                break;
            case NOTIFICATION_LIST:
                result = queryNotifications(uri, eventOid, projection, selection, selectionArgs, sortOrder);
                break;
            case CONTACTS_LIST:
                result = queryContacts(uri, eventOid, projection, selection, selectionArgs, sortOrder);
                break;
            case COMPASS_ITEMS_LIST:
                result = queryCompassItems(uri, eventOid, projection, selection, selectionArgs, sortOrder);
                break;
            case INVITATIONS_LIST:
                result = queryInvitations(uri, eventOid, projection, selection, selectionArgs, sortOrder);
                break;
            case GROUP_MAIN_LIST:
                result = handleQuery(eventOid, GROUP_MAIN_TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder, null);
                break;
            case GROUP_MAIN_ENTITY:
                result = handleQuery(eventOid, GROUP_MAIN_TABLE_NAME, projection, "rowid = ?", new String[] {uri.getLastPathSegment()}, null, null, sortOrder, null);
                break;
            case ACTIVITY_TRACKS_LIST:
                result = handleTracks(eventOid, "a_v_schedule_activity_tracks", projection, selection, selectionArgs, sortOrder);
                // Tracks cursors are registered on the exact query URI, so they refresh when
                // notifyForUri or notifyForTableDeletion posts a change to the activity-tracks
                // list URI.
                setNotificationUriForCursor(result, uri);
                break;
            case SOCIAL_WALL_ITEM_LIST:
                result = querySocialWallItems(uri, eventOid, projection, selection, selectionArgs, sortOrder);
                break;
            case SCHEDULE_DATES_LIST:
                result = handleScheduleDates("a_v_schedule_activity_tracks", uri, eventOid, selectionArgs);
                break;
            case MY_SCHEDULE_LIST:
                result = handleMySchedule(eventOid, projection, selection, selectionArgs, sortOrder);
                break;
            case MY_SCHEDULE_DATES_LIST:
                result = handleScheduleDates("a_v_my_schedule_activity_tracks", uri, eventOid, selectionArgs);
                break;
            default:
                // An unmatched URI, including entity URIs that are registered but not handled,
                // returns a null cursor after logging.
                CCLogger.warn(TAG, "query: ", "implementation not defined and will be ignored.  uri=" + uri);
        }
        return result;
    }

    /**
     * Generic handler for simple queries which have a corresponding table of data.  Only returns data for the current database oid
     */
    private Cursor handleQuery(String eventOid, String tableName,
        String[] projection, String selection, String[] selectionArgs, String groupBy, String having, String sortOrder, String limit) {

        Cursor result = null;

        // Only the currently open event database is queried; a URI for any other event oid yields
        // a null cursor rather than data from the wrong event.
        if (eventOid.equals(StorageManager.getEventDatabaseOid())) {
            SQLiteQueryBuilderHolder queryBuilder =
                StorageManager.getInstance().getWritableDatabase().getSQLiteQueryBuilder();
            queryBuilder.setTables(tableName);
            result =
                queryBuilder.query(projection, selection, selectionArgs,
                                   groupBy, having, sortOrder, limit);
        }
        return result;
    }

    private Cursor handleActivity(String eventOid, String[] projection, String selection,
        String[] selectionArgs, String sortOrder) {
        return handleQuery(eventOid, "activities", projection, selection, selectionArgs, null, null, sortOrder, null);

    }

    private Cursor handleTracks(String eventOid, String table, String[] projection, String selection,
        String[] selectionArgs, String sortOrder) {
        // Grouping by oid gives one row per oid from the tracks view, even when an item appears in
        // it more than once.
        return handleQuery(eventOid, table, projection, selection, selectionArgs, "oid", null, sortOrder, null);

    }

    private Cursor handleScheduleItems(String eventOid, String[] projection, String selection,
        String[] selectionArgs, String sortOrder) {
        // The selection and selectionArgs passed in (either may be null) are extended here. The
        // extra placeholder comes last, so "external" is appended after the caller's arguments.
        if (!ApplicationSettings.isFeatureEnabled("appt_integ_accept_decline")) {
            //Until Accept/Decline is enabled, don't return any schedule items with appointment_type = external
            selection = (TextUtils.isEmpty(selection) ? "" : selection + " AND ") + "( appointment_type IS NULL OR "
                        + "appointment_type!= ? )";
            List<String> listArgs = new ArrayList<String>(Arrays.asList(selectionArgs != null ? selectionArgs : new String[0]));
            listArgs.add("external");
            // toArray allocates a new array, so the caller's array is left unchanged.
            selectionArgs = listArgs.toArray(new String[listArgs.size()]);
        }
        return handleQuery(eventOid, "schedule_items", projection, selection, selectionArgs, null, null, sortOrder, null);
    }

    /**
     * Handle a query for the my_schedule entity table
     */
    private Cursor handleMySchedule(String eventOid, String[] projection, String selection,
        String[] selectionArgs, String sortOrder) {
        Cursor result = null;

        if (eventOid.equals(StorageManager.getEventDatabaseOid())) {
            // My schedule equates to all invitations on schedule items with
            // either null or equal to the current user ident.
            // Schedule items with rsvp invites from other users are ignored.
            String userIdentSel =
                "( " + ScheduleSchemaColumns.INVITATION_IDENT.getAlias() + " IS NULL OR "
                                        + ScheduleSchemaColumns.INVITATION_IDENT.getAlias() + " = ? )";
            String userSelection = null;

            if (!TextUtils.isEmpty(selection)) {
                userSelection = selection.concat(" AND " + userIdentSel);
            } else {
                userSelection = userIdentSel;
            }

            String[] userSelectionArgs = null;
            // Append the current user
            if (selectionArgs == null) {
                userSelectionArgs = new String[] { User.getInstance().getIdent() };
            } else {
                List<String> listArgs = new ArrayList<String>(Arrays.asList(selectionArgs));
                listArgs.add(User.getInstance().getIdent());
                userSelectionArgs = listArgs.toArray(selectionArgs);
            }
            
            // This placeholder is added after the user ident clause, so "external" has to be the
            // last argument.
            if (!ApplicationSettings.isFeatureEnabled("appt_integ_accept_decline")) {
                //Until Accept/Decline is enabled, don't return any schedule items with appointment_type = external
                userSelection = userSelection + " AND (appointment_type IS NULL OR appointment_type!= ?)";
                List<String> listArgs = new ArrayList<String>(Arrays.asList(userSelectionArgs));
                listArgs.add("external");
                userSelectionArgs = listArgs.toArray(userSelectionArgs);
            }

            result =
                handleQuery(eventOid, "a_v_my_schedule_activity_tracks", projection, userSelection, userSelectionArgs, null, null, sortOrder, null);
        }
        return result;

    }

    /**
     * Handle specific queries for schedule dates.
     * <p/>
     * This method relies on special logic for date arguments, but ultimately
     * uses a common query on the activity tracks views to get the data
     * @param table the activity tracks view to query
     * @param uri where it can also include a user ident query parameter for filtering by user
     * @param eventOid the oid of the event
     * @param selectionArgs the arguments to the selection clause.  Currently a list of two arguments.  The 
     * first identifies the earliest schedule-able date.  The second identifies the latest schedule-able date.  
     * @return a cursor of the grouped dates, or null if the arguments are not usable
     */
    private Cursor handleScheduleDates(String table, Uri uri, String eventOid, String[] selectionArgs) {
        // This needs exactly two non-empty bounds, the earliest and the latest schedule-able date,
        // compared as text against the start column. Any other input returns null.
        if (!eventOid.equals(StorageManager.getEventDatabaseOid()) || selectionArgs == null || selectionArgs.length != 2) {
            return null;
        }
        final boolean filterExternalAppointments = table.equals("a_v_my_schedule_activity_tracks") 
            && !ApplicationSettings.isFeatureEnabled("appt_integ_accept_decline");
        String queryMinDate = selectionArgs[0];
        String queryMaxDate = selectionArgs[1];

        if (TextUtils.isEmpty(queryMinDate) || TextUtils.isEmpty(queryMaxDate)) {
            return null;
        }

        SQLiteQueryBuilderHolder queryBuilder =
            StorageManager.getInstance().getWritableDatabase().getSQLiteQueryBuilder();

        Map<String, String> projectionMap = new HashMap<String, String>();

        // Add a display field for sorting and grouping

        String before = ApplicationDelegate.getContext().getResources()
            .getString(R.string.schedule_schedule_before_event).replace("'", "''");
        String after = ApplicationDelegate.getContext().getResources()
            .getString(R.string.schedule_schedule_after_event).replace("'", "''");
        
        // Each row is labelled with the "before" text, the "after" text, or a date key from
        // strftime in the form "year month day weekday". For example, 2015-03-07 becomes "2015 03
        // 07 6", with weekday 0 as Sunday. The key is fixed width and starts with the year, so
        // sorting it as text also sorts it by date.
        projectionMap.put(
            "display_text",
            "CASE "
                + " WHEN " + START_DATETIME + " < '" + queryMinDate.replace("'", "''") + "' THEN '" + before + "'"
                + " WHEN " + START_DATETIME + " > '" + queryMaxDate.replace("'", "''") + "' THEN '" + after + "'"
                + " ELSE strftime('%Y %m %d %w', " + START_DATETIME + ") END AS display_text");
        // Each group gets the smallest rowid it contains as its _id, so every grouped date row has
        // an _id column.
        projectionMap.put("_id", "MIN(rowid) AS _id");
        // Expose appointment_type when external appointments are filtered out
        if (filterExternalAppointments) {
            projectionMap.put("appointment_type", "appointment_type AS appointment_type");
        }
        queryBuilder.setProjectionMap(projectionMap);
        queryBuilder.setTables(table);

        String whereClause = null;
        String[] whereArgs = null;

        // This puts the "before" group first, then the dated groups in ascending order, then the
        // "after" group last.
        String orderBy =
            "CASE " +
                "WHEN display_text = '" + before + "' THEN 0 " +
                "WHEN display_text = '" + after + "' THEN 2 " +
                "ELSE 1 END, " +
                "display_text asc";
        // These parameters are added by buildMyScheduleDatesUri. Per-user filtering is applied
        // only when both are present. Otherwise only the external-appointment filter, if enabled,
        // limits the rows.
        String userIdent = uri.getQueryParameter("user_ident");
        String ignoreState = uri.getQueryParameter("ignore_state");
        if (!TextUtils.isEmpty(userIdent) && !TextUtils.isEmpty(ignoreState)) {
            // include entries with null invitations
            whereClause = "(" + ScheduleSchemaColumns.INVITATION_IDENT.getColumnExpression() + " IS NULL OR ( " + ScheduleSchemaColumns.INVITATION_IDENT.getColumnExpression() + " = ? AND " 
                            + ScheduleSchemaColumns.MY_INVITATION_STATE.getColumnExpression() + " != ? ))";
            whereArgs = new String[] {userIdent, ignoreState};
            if (filterExternalAppointments) {
                whereClause = whereClause + " AND (appointment_type IS NULL OR appointment_type!= ?)";
                List<String> listArgs = new ArrayList<String>(Arrays.asList(whereArgs));
                listArgs.add("external");
                whereArgs = listArgs.toArray(selectionArgs);
            }
        } else if (filterExternalAppointments) {
            whereClause = "appointment_type IS NULL OR appointment_type!= ?";
            whereArgs = new String[] {"external"};
        }
        // Group by the display text so each date appears once
        return queryBuilder
                .query(null, whereClause, whereArgs, "display_text", null, orderBy);
    }

    /**
     * Query the notifications table and register the cursor for change notifications on the uri.
     */
    private Cursor queryNotifications(Uri uri, String eventOid, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor result = handleQuery(eventOid, "notifications", projection, selection, selectionArgs, null, null, sortOrder, null);
        setNotificationUriForCursor(result, uri);
        return result;
    }
    
    private Cursor queryInvitations(Uri uri,  String eventOid, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor result = null;
        if (eventOid.equals(StorageManager.getEventDatabaseOid())) {
            SQLiteQueryBuilderHolder queryBuilder =
                StorageManager.getInstance().getWritableDatabase().getSQLiteQueryBuilder();
            queryBuilder.setTables(Invitation.INVITATIONS_TABLE);
            queryBuilder.setProjectionMap(Invitation.invitationsProjectionMap);
            result = queryBuilder.query(projection, selection, selectionArgs, null, null, sortOrder);
        }
        // This is safe to call with a null cursor, which happens when the event oid does not match
        // the open database.
        setNotificationUriForCursor(result, uri);
        return result;
    }
    
    private void setNotificationUriForCursor(Cursor result, Uri uri) {
        // A null cursor is skipped, so callers can pass handleQuery's result straight through.
        if (result != null) {
            Context context = getContext();
            ContentResolver resolver = context.getContentResolver();
            if (resolver != null) {
                result.setNotificationUri(resolver, uri);
            }
        }
    }

    /**
     * Query the socialwall_items table and register the cursor for change notifications on the uri.
     */
    private Cursor querySocialWallItems(Uri uri, String eventOid, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor result = handleQuery(eventOid, "socialwall_items", projection, selection, selectionArgs, null, null, sortOrder, null);
        setNotificationUriForCursor(result, uri);
        return result;
    }

    private Cursor queryContacts(Uri uri, String eventOid, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor result = handleQuery(eventOid, "contacts", projection, selection, selectionArgs, null, null, sortOrder, null);
        setNotificationUriForCursor(result, uri);
        return result;
    }

    private Cursor queryCompassItems(Uri uri, String eventOid, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    	Cursor result = handleQuery(eventOid, "compass_items", projection, selection, selectionArgs, null, null, sortOrder, null);
		setNotificationUriForCursor(result, uri);
		return result;
	}
    
    @Override
    public String getType(Uri uri) {
        // The second path segment decides the MIME type. URIs with fewer than two segments, or
        // with an unrecognised segment, get null.
        List<String> pathSegments = uri.getPathSegments();
        if (pathSegments == null || pathSegments.size() < 2) {
            return null;
        }
        String dataBlock = pathSegments.get(1);
        String authority = getAuthority();

        // Here we declare what data we would return for a given URI.
        // For the custom lists we have defined the following: /<event_oid>/custom-lists.
        if ("custom-lists".equals(dataBlock)) {
            return ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + authority + ".custom-lists";

        } else if ("locations".equals(dataBlock)) {
            return ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + authority + ".locations";

            // A maps path with a locations segment has the locations type
        } else if ("maps".equals(dataBlock)) {
            // A maps path counts as locations only when its fifth segment is "locations"; every
            // other maps path reports the maps type.
            if ((pathSegments.size() >= 5) && "locations".equals(pathSegments.get(4))) {
                return ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + authority + ".locations";
                // otherwise we expect the segment to be /<event_oid>/maps
            } else {
                return ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + authority + ".maps";
            }
        }

        return null;
    }

    /**
     * Writes are not supported through this provider. insert always returns null, and delete and
     * update always report zero rows.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
    	//insert not implemented on content provider.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        
        //Delete not implemented on content provider.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        
        // Update not implemented on content provider.
        return 0;
    }
    
    private static Uri.Builder getBaseAuthority(String eventOid) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme(ContentResolver.SCHEME_CONTENT);
        uriBuilder.authority(getAuthority());
        uriBuilder.appendPath(eventOid);
        return uriBuilder;
    }

    /**
     * Create a builder for a top level list Uri based on an event entity object
     * @param event the event, whose oid will be added in the appropriate portion of the authority path
     * @param listName the name of the list, with the final portion of the authority path appended to it
     */
    public static Uri.Builder buildListUri(Event event, String listName) {
        return buildBasicList(event, listName);
    }

    /**
     * Create a builder for a entity specific Uri based on an event entity object
     * and an entity identifier
     * @param event the event, whose oid will be added in the appropriate portion of the authority path
     * @param oid the entity identifier, with the final portion of the authority path appended to it
     */
    public static Uri.Builder buildEntityUri(Event event, String oid) {
    	String eventOid = null;
    	if (event != null) {
    		eventOid = event.getOid();
    	}
        return buildEntityUri(eventOid, oid);
    }

    /**
     * Create a builder for a entity specific Uri based on an event oid and entity identifier
     * 
     * @param eventOid the oid of the event, added in the appropriate portion of the authority path
     * @param oid the entity identifier, with the final portion of the authority path appended to it
     */
    public static Uri.Builder buildEntityUri(String eventOid, String oid) {
        // An entity URI is built as the event oid followed by one segment, which is the same shape
        // as a list URI.
        return buildBasicList(eventOid, oid);
    }

    /**
     * Create a builder for a top level list Uri based on an event entity object
     */
    private static Uri.Builder buildBasicList(Event event, String listName) {
        // A null event gives an empty builder, whose built URI has no scheme or authority, and no
        // exception is thrown.
        if (event == null) {
            return new Uri.Builder();
        }
        return buildBasicList(event.getOid(), listName);
    }

    /**
     * Create a builder for a top level list Uri based on an eventOid
     */
    private static Uri.Builder buildBasicList(String eventOid, String listName) {
        Uri.Builder uriBuilder; 
        // An empty or null event oid also gives an empty builder, so a malformed content URI is
        // never built.
        if (!TextUtils.isEmpty(eventOid)) {
            uriBuilder = getBaseAuthority(eventOid);
            uriBuilder.appendPath(listName);
        } else {
            uriBuilder = new Uri.Builder();
        }
        return uriBuilder;
    }

    /**
     * The exact URI is always notified first. A group-restrictions URI also notifies the
     * activity-tracks list, because that list appears in activityTracksTypes. Any other match
     * leaves listName null, which the contains check rejects.
     */
    public static void notifyForUri(Uri uri, Event event, ContentResolver contentResolver) {
        contentResolver.notifyChange(uri, null);
        String listName = null;
        switch (uriMatcher.match(uri)) {
            case GROUP_RESTRICTIONS_LIST: {
                listName = "group-restrictions";
                break;
            }
        }

        if (Lists.newArrayList(activityTracksTypes).contains(listName)) {
            Uri tracksUri = buildListUri(event, "activity-tracks").build();
            contentResolver.notifyChange(tracksUri, null);
        }
    }

}
