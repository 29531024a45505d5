/*
 * Holds the status and message of a Hub error answer; propertyNamesAndTypes lists those two keys
 * with their types, and toString formats both.
 */
package com.pelnenix.bearing.client.model.sync;

import com.pelnenix.bearing.client.model.IJSONSerializable;

import java.util.LinkedHashMap;

/**
 * An error the Hub answers in place of the data asked for: {"rest_error": {"status": ..,
 * "message": ..}}.
 */
public class RestError implements IJSONSerializable {

    private Integer status;
    private String message;

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // A new map rather than an inherited list, so the error has exactly these two keys, in
        // insertion order.
        LinkedHashMap<String, Class<?>> toReturn = new LinkedHashMap<String, Class<?>>();
        toReturn.put("status", Integer.class);
        toReturn.put("message", String.class);
        return toReturn;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        // Unset fields print as null.
        return String.format("status = %s, message = %s", status, message);
    }
}
