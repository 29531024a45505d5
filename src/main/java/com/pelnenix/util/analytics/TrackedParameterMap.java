package com.pelnenix.util.analytics;

import com.pelnenix.util.CCLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The parameters of one tracked action, keyed by parameter type. It is serializable so it can
 * travel in an Intent to the analytics service.
 */
public class TrackedParameterMap extends HashMap<TrackedParameterType, Object> {

    /**
     * Keep this fixed: a changed value makes maps serialized under the old one fail to
     * deserialize.
     */
    private static final long serialVersionUID = 1L;

    private static final String TAG = TrackedParameterMap.class.getSimpleName();

    /**
     * Returns the parameters as the JSON properties of the action: each key is the parameter's
     * name, enum values become their names, arrays have their enum items turned into names too.
     * Parameters without a value are left out.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        for (Map.Entry<TrackedParameterType, Object> entry : entrySet()) {
            // HashMap allows a null key and null values. Both are skipped, so no property is
            // written for them.
            if (entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            try {
                // The key's toString is the recorded property name, e.g. EVENT_OID gives
                // "event_oid".
                json.put(entry.getKey().toString(), toJSONValue(entry.getValue()));
            } catch (JSONException e) {
                CCLogger.error(TAG, "toJSON", String.format("Could not add parameter %s = %s", entry.getKey(), entry.getValue()), e);
            }
        }
        return json;
    }

    private static Object toJSONValue(Object value) throws JSONException {
        // Enums record their toString, e.g. TrackedParameterValue.LAYOUT_TABLET gives "tablet".
        if (value instanceof Enum) {
            return value.toString();
        } else if (value instanceof JSONArray) {
            JSONArray source = (JSONArray) value;
            // A new array leaves the caller's array untouched. Only top-level items are converted;
            // nested arrays or objects are copied as they are.
            JSONArray converted = new JSONArray();
            for (int i = 0; i < source.length(); i++) {
                Object item = source.get(i);
                converted.put(item instanceof Enum ? item.toString() : item);
            }
            return converted;
        } else if (value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof JSONObject) {
            return value;
        }
        // Any other type is recorded as its toString.
        return value.toString();
    }
}
