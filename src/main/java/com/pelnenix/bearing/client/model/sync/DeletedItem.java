package com.pelnenix.bearing.client.model.sync;

import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateMappable;
import com.pelnenix.bearing.client.model.DatabaseTable;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.LinkedHashMap;

import org.json.JSONObject;

/**
 * A row the Hub has deleted: the table it was in (entity_table_name) and its oid
 * (entity_record_oid). The down-sync's deletion pages and the user aggregate list them as
 * {"deleted_item": {...}}.
 */
@DatabaseTable(tableName = "deleted_items")
public class DeletedItem extends SyncObject implements AggregateMappable {

    private static final String TAG = DeletedItem.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SYNC;

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("entity_table_name", String.class);
        toReturn.put("entity_record_oid", String.class);
        return toReturn;
    }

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

    /**
     * Deletes the row this item names from the selected event's database. An item naming no row,
     * or a table the event's database does not have, deletes nothing.
     *
     * @param notify true to tell the lists that read the table that it changed
     */
    public void deleteLocalItem(boolean notify) {
        String tableName = getEntityTableName();
        String recordOid = getEntityRecordOid();
        // Both the table and the oid are needed to name a row. An item missing either is logged
        // and skipped.
        if (TextUtils.isEmpty(tableName) || TextUtils.isEmpty(recordOid)) {
            CCLogger.warn(TAG, "deleteLocalItem", "names no row to delete: " + getFormattedValues("oid", "entity_table_name", "entity_record_oid"));
            return;
        }
        DatabaseQueryHelper queryHelper = StorageManager.getInstance().getDatabaseQueryHelper();
        // The table name comes from the Hub: only a table of the event's database is used in SQL.
        if (!queryHelper.isTableExists(tableName, DBContextType.EVENT)) {
            CCLogger.warn(TAG, "deleteLocalItem", String.format("the event has no table %s; %s not deleted", tableName, recordOid));
            return;
        }
        // Deletes by oid, so rows is 0 when the row is already gone. That is only logged, not
        // treated as an error.
        int rows = queryHelper.delete(DBContextType.EVENT, tableName, "oid = ?", new String[]{recordOid});
        if (DEBUG) {
            CCLogger.log(TAG, "deleteLocalItem", String.format("deleted %s from %s: %s rows", recordOid, tableName, rows));
        }
        // Lists are notified under the selected event's oid. With no selected event, the row is
        // still deleted but nobody is notified.
        Event event = Event.getSelectedEvent();
        if (notify && event != null) {
            EventContentProvider.notifyForTableDeletion(tableName, event.getOid(), ApplicationDelegate.getContext().getContentResolver());
        }
    }

    /**
     * The aggregate names the columns of a deleted item as the table does: nothing to map.
     */
    @Override
    public String[][] getMappingFrom(String resource) {
        // An empty mapping: every aggregate field keeps its own name.
        return new String[0][];
    }

    /**
     * A deleted item has no value beyond its mapped fields.
     */
    @Override
    public void appendExtraDeserializedValues(JSONObject json, String resource) {
    }
}
