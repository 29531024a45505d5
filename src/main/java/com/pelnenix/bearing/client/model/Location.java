package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;

/**
 * A place of the event, e.g. a hall or room, with its map position when known.
 */
@DatabaseTable(tableName = "locations")
public class Location extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("name", String.class);
        // These are declared Double, but they are read back from their text and parsed by
        // getAsDouble.
        toReturn.put("latitude", Double.class);
        toReturn.put("longitude", Double.class);
        return toReturn;
    }

    public String getName() {
        return getAsString("name");
    }

    /**
     * @return the latitude, or null when unset or not a number
     */
    public Double getLatitude() {
        return getAsDouble("latitude");
    }

    /**
     * @return the longitude, or null when unset or not a number
     */
    public Double getLongitude() {
        return getAsDouble("longitude");
    }

    /**
     * Surrounding whitespace is ignored, e.g. " 52.5 " gives 52.5. Text that is not a number gives
     * null instead of throwing.
     */
    private Double getAsDouble(String key) {
        String value = getAsString(key);
        if (value == null) {
            return null;
        }
        try {
            return Double.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
