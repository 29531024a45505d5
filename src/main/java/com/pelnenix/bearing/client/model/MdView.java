package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;

/**
 * Metadata of a database view of the event and the entity table it reads from.
 */
@DatabaseTable(tableName = "md_views")
public class MdView extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // The view's own name and its source table are both kept as text, after the superclass's
        // properties.
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("view_name", String.class);
        toReturn.put("entity_table_name", String.class);
        return toReturn;
    }

    public String getViewName() {
        return getAsString("view_name");
    }

    /**
     * @return the table the view takes its rows from
     */
    public String getEntityTableName() {
        return getAsString("entity_table_name");
    }
}
