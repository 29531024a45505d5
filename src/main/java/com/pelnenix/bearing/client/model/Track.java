/*
 * Extends the superclass's property list with a String name column and reads that column back
 * through getName.
 */
package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;

/**
 * A track of the event that sessions belong to.
 */
@DatabaseTable(tableName = "tracks")
public class Track extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        // The key must match the one getName reads.
        toReturn.put("name", String.class);
        return toReturn;
    }

    public String getName() {
        return getAsString("name");
    }
}
