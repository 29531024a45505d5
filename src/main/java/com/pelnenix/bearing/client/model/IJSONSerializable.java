package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;

/**
 * A model whose properties can be written to and read from JSON by column name.
 */
public interface IJSONSerializable {

    /**
     * Returns each property (column) name with its value class, in declaration order.
     */
    LinkedHashMap<String, Class<?>> propertyNamesAndTypes();
}
