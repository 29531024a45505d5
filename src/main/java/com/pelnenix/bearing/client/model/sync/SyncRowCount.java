package com.pelnenix.bearing.client.model.sync;

import com.pelnenix.bearing.client.model.SyncObject;

import java.util.LinkedHashMap;

/**
 * What the Hub has changed in one table of the event since a date, as its row-count answer lists
 * it ({"sync_row_count": {...}}): how many rows are new, updated and deleted, and where to fetch
 * the changed rows and the deletions. It is read from the answer and never stored.
 */
public class SyncRowCount extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // Starts from the SyncObject properties even though this object is never stored.
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("table_name", String.class);
        toReturn.put("new_count", Integer.class);
        toReturn.put("updated_count", Integer.class);
        toReturn.put("deleted_count", Integer.class);
        toReturn.put("changes_url", String.class);
        toReturn.put("deletions_url", String.class);
        return toReturn;
    }

    /**
     * Returns the name of the event table the counts are for (not a table of this object).
     */
    @Override
    public String getTableName() {
        // Answers the property, so this must stay in step with setTableName and the "table_name"
        // key.
        return getAsString("table_name");
    }

    public void setTableName(String tableName) {
        put("table_name", tableName);
    }

    /**
     * Returns the number of rows added since the date, 0 when not given.
     */
    public int getNewCount() {
        return getAsIntPrimitive("new_count");
    }

    public void setNewCount(Integer newCount) {
        put("new_count", newCount);
    }

    /**
     * Returns the number of rows changed since the date, 0 when not given.
     */
    public int getUpdatedCount() {
        return getAsIntPrimitive("updated_count");
    }

    public void setUpdatedCount(Integer updatedCount) {
        put("updated_count", updatedCount);
    }

    /**
     * Returns the number of rows deleted since the date, 0 when not given.
     */
    public int getDeletedCount() {
        return getAsIntPrimitive("deleted_count");
    }

    public void setDeletedCount(Integer deletedCount) {
        put("deleted_count", deletedCount);
    }

    /**
     * Returns the number of rows to sync: new, updated and deleted ones together.
     */
    public Integer totalSyncCount() {
        // Missing counts add 0. Example: 3 new, 2 updated and 1 deleted give 6. The int sum is
        // boxed, so the result is never null.
        return getNewCount() + getUpdatedCount() + getDeletedCount();
    }

    /**
     * Returns the URL of the page of new and updated rows.
     */
    public String getChangesUrl() {
        return getAsString("changes_url");
    }

    public void setChangesUrl(String changesUrl) {
        put("changes_url", changesUrl);
    }

    /**
     * Returns the URL of the page of deletions, or null when the Hub named none.
     */
    public String getDeletionsUrl() {
        return getAsString("deletions_url");
    }

    public void setDeletionsUrl(String deletionsUrl) {
        put("deletions_url", deletionsUrl);
    }

    @Override
    public String toString() {
        // Only the table and the counts are printed, not the URLs.
        return getFormattedValues("table_name", "new_count", "updated_count", "deleted_count");
    }
}
