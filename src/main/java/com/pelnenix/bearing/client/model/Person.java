package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;

/**
 * A person of the event's guide, such as a speaker.
 */
@DatabaseTable(tableName = "people")
public class Person extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // The three name columns are kept as text; the getters read them by these keys.
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("display_name", String.class);
        toReturn.put("first_name", String.class);
        toReturn.put("last_name", String.class);
        return toReturn;
    }

    /**
     * @return the name the person is shown under, null when the guide gives none
     */
    public String getDisplayName() {
        // The display name is read as stored and is not built from the first and last names.
        return getAsString("display_name");
    }

    public String getFirstName() {
        return getAsString("first_name");
    }

    public String getLastName() {
        return getAsString("last_name");
    }
}
