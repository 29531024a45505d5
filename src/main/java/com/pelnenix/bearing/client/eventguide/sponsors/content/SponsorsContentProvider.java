/*
 * Serves a read-only list of sponsor organizations from the app's local database through Android's
 * content provider interface. query joins organizations to their sponsorship level, location and
 * main image asset, and filters by group restrictions. It keeps only rows flagged as sponsors.
 * insert, delete and update change nothing and return null or zero.
 */
package com.pelnenix.bearing.client.eventguide.sponsors.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteQueryBuilderHolder;

import java.util.HashMap;
import java.util.Map;

public class SponsorsContentProvider extends ContentProvider {
    private static final String AUTHORITY = "com.pelnenix.appSr1E4rJug1.sponsors.provider";
    /**
     * Callers hand this URI to a ContentResolver to reach query; it is built from AUTHORITY and
     * SPONSORS.
     */
    public static Uri getUri(){
        return Uri.parse(URL);
    }
    private static final String SPONSORS = "sponsors";
    private static final String URL = "content://" + AUTHORITY + "/" + SPONSORS;

    private static final UriMatcher uriMatcher;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, SPONSORS, 0);
    }

    @Override
    public String getType(Uri uri) {
        return "sponsor";
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

    	Cursor c = null;
    	// Without a writable database from the StorageManager singleton, query returns null
    	// instead of a cursor.
    	if (StorageManager.getInstance().getWritableDatabase() != null){

            // Get QueryBuilder; Group Restriction filtering is applied below.
            SQLiteQueryBuilderHolder sqlBuilder = StorageManager.getInstance().getWritableDatabase().getSQLiteQueryBuilder();
            
            // Keys are the expressions a caller names in its projection, and values add the alias
            // each cursor column gets; aliasing o.pk as _id supplies the _id column Android cursor
            // adapters expect.
            Map<String, String> projectionMap = new HashMap<String, String>();
            projectionMap.put("o.pk", "o.pk AS _id");
            projectionMap.put("o.oid", "o.oid AS oid");
            projectionMap.put("a.asset_url", "a.asset_url AS asset_url");
            projectionMap.put("o.organization_name", "o.organization_name AS organization_name");
            // Prefers the linked location's name, then the organization's own location_name, then
            // an empty string, so this column is never null.
            projectionMap.put("COALESCE(l.name, IFNULL(o.location_name,''))", "COALESCE(l.name, IFNULL(o.location_name,'')) AS location_name");
            projectionMap.put("s.name", "s.name AS sponsorship_level");

            sqlBuilder.setProjectionMap(projectionMap);
            
            // The outer joins keep organizations that lack a level, location or main image, with
            // those columns null. The subquery yields one row per restricted organization, with
            // accessible 1 when at least one of its restriction groups matches a user_groups row
            // and 0 otherwise.
            sqlBuilder.setTables("organizations o "
            						+ "LEFT OUTER JOIN sponsorship_levels s ON o.sponsorship_level_oid = s.oid "
            						+ "LEFT OUTER JOIN locations l ON o.location_oid = l.oid "
            						+ "LEFT OUTER JOIN assets a ON a.entity_table_name = 'organizations' AND a.entity_record_oid  = o.oid AND a.asset_type = 'IMAGE_MAIN' "
            						+ " LEFT OUTER JOIN ( SELECT entity_record_oid, COUNT(g.oid) > 0 AS accessible "
            											+ "FROM group_restrictions gr "
            											+ "LEFT JOIN user_groups g ON (gr.group_oid = g.oid) "
            											+ "WHERE entity_table_name = 'organizations' "
            											+ "GROUP BY gr.entity_record_oid ) gr ON o.oid = gr.entity_record_oid");

            // Unrestricted organizations have no subquery row, so accessible is null and they
            // pass; restricted ones pass only when accessible is 1.
            sqlBuilder.appendWhere("(gr.accessible IS NULL OR gr.accessible = 1)");

            // add o.is_sponsor filter
            sqlBuilder.appendWhere(" AND o.is_sponsor IN ('y', '1', 't')");

            // The caller's selection and arguments are combined with the conditions appended
            // above, with no grouping.
            c = sqlBuilder.query(projection, selection, selectionArgs, null, null, sortOrder);
    	}
    	
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // not implemented
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // not implemented
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // not implemented
        return 0;
    }

}
