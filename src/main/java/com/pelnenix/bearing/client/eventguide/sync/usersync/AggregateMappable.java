package com.pelnenix.bearing.client.eventguide.sync.usersync;

import org.json.JSONObject;

/**
 * A model that can be built from, and written to, the JSON of the user aggregate. The mapping
 * pairs JSON field names with column names.
 */
public interface AggregateMappable {

    /**
     * Returns rows of {json name, column name} for the given resource (object) name.
     */
    String[][] getMappingFrom(String resource);

    /**
     * Called after the mapped fields were set from the JSON, to set any value the mapping does
     * not cover.
     */
    void appendExtraDeserializedValues(JSONObject json, String resource);
}
