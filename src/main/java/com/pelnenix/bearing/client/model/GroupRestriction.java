package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.text.TextUtils;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;

import java.util.List;

/**
 * Restrictions of entities to user groups, kept in the event database's group_restrictions table
 * (entity_table_name, entity_record_oid, group_oid).
 */
public class GroupRestriction {

    private static final String TABLE = "group_restrictions";

    /**
     * Counts the restrictions of one entity and how many of them name a group in user_groups.
     */
    private static final String RESTRICTION_QUERY = "SELECT COUNT(gr.group_oid) AS restrictions, COUNT(g.oid) AS granted"
            + " FROM " + TABLE + " gr LEFT JOIN user_groups g ON (gr.group_oid = g.oid)"
            + " WHERE gr.entity_table_name = ? AND gr.entity_record_oid = ?";

    /**
     * Returns true when the entity has no group restriction, or when the user belongs to one of
     * the groups it is restricted to. An entity without table or oid, or an event without
     * restrictions, is always viewable.
     */
    public static boolean isUserAllowedToViewEntity(String entityTableName, String entityRecordOid) {
        if (TextUtils.isEmpty(entityTableName) || TextUtils.isEmpty(entityRecordOid)) {
            return true;
        }
        DatabaseQueryHelper queryHelper = StorageManager.getInstance().getDatabaseQueryHelper();
        // An event database without the table has no restrictions, so everything is viewable.
        if (!queryHelper.isTableExists(TABLE, DBContextType.EVENT)) {
            return true;
        }
        List<ContentValues> rows = queryHelper.resultsForQuery(RESTRICTION_QUERY,
                new String[]{entityTableName, entityRecordOid}, DBContextType.EVENT);
        // An aggregate query gives one row; no row at all is taken as no restriction.
        if (rows.isEmpty()) {
            return true;
        }
        Integer restrictions = rows.get(0).getAsInteger("restrictions");
        Integer granted = rows.get(0).getAsInteger("granted");
        // e.g. restricted to groups A and B with the user only in B: restrictions 2, granted 1, so
        // viewable. Restrictions 2 with granted 0 hides the entity.
        return restrictions == null || restrictions == 0 || (granted != null && granted > 0);
    }
}
