package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;

/**
 * Metadata of one kind of entity of the event: its table, its model class and its display names.
 */
@DatabaseTable(tableName = "md_entities")
public class MdEntity extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // The four names added here are the keys the getters below read, so renaming one means
        // changing both places.
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        // An example value is "Person" for the table "people".
        toReturn.put("model_class_base_name", String.class);
        toReturn.put("db_table_name", String.class);
        toReturn.put("singular_display_name", String.class);
        toReturn.put("plural_display_name", String.class);
        return toReturn;
    }

    /**
     * @return the model class name without package, e.g. "Person"
     */
    public String getModelClassBaseName() {
        return getAsString("model_class_base_name");
    }

    /**
     * @return the table the entities are stored in, e.g. "people"
     */
    public String getDbTableName() {
        return getAsString("db_table_name");
    }

    public String getSingularDisplayName() {
        return getAsString("singular_display_name");
    }

    public String getPluralDisplayName() {
        return getAsString("plural_display_name");
    }
}
