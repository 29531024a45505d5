package com.pelnenix.net.response;

/**
 * The parsed body of a Hub response.
 */
public class Result {

    private final Object object;

    /**
     * @param object the parsed body: a JSONObject, a JSONArray, or null when there was none
     */
    public Result(Object object) {
        this.object = object;
    }

    /**
     * Returns the parsed body: a JSONObject, a JSONArray, or null.
     */
    public Object getObject() {
        // Callers check the type with instanceof before casting.
        return object;
    }
}
