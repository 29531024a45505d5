package com.pelnenix.bearing.client.model;

import com.pelnenix.net.objectiveresource.ClassUtility;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.JSONStringUtility;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.date.DateUtility;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts between sync objects and the wrapped JSON form {"type_name": {fields}}, where the outer
 * key names the class.
 */
public class ObjectJSONSerializer {

    public static final String TAG = ObjectJSONSerializer.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_JSON;

    /**
     * Given a json object, return an instance of the object the json represents.
     * <p/>
     * NOTE: if the object that json references doesn't exist in this project, the JSON
     * object passed to this method as a `json` param will be returned as-is.
     */
    @SuppressWarnings("rawtypes")
    public static Object deserializeJSONObject(Object json) throws InstantiationException, IllegalAccessException, JSONException {

        // This is the resulting object that we return.
        // It will be determined in the logic below.
        Object result;

        if (json instanceof JSONArray) {
            // If we have a JSONArray at the top-level, that's because the server
            // returned a collection of objects.
            // So, move some stuff around to hold onto that information, but also
            // run this method again on each of the objects contained in the JSONArray.
            JSONArray jsonArray = (JSONArray) json;
            List<Object> resultAsList = new ArrayList<Object>();
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    Object childObject = jsonArray.get(i);
                    resultAsList.add(deserializeJSONObject(childObject));
                } catch (JSONException e) {
                    CCLogger.error(TAG, "deserializeJSONObject", "no value in JSONArray at index", e);
                }
            }
            result = resultAsList;

        } else if (json instanceof JSONObject) {
            // If we've received a JSON object at the top-level of a JSON collection, that likely
            // means that we have something similar to this (Activity):
            // { "activity": { "name": "Fantastic Mr. Fox", "oid": "302658", ... } }.
            // The method we're in right now, is interested in returning the embedded object "Activity"
            // -- that is represented by the data in the `json` param.
            JSONObject theObject = (JSONObject) json;

            // This below code bit finds the first key (ie activity) of the JSONObject that
            // contains an embedded JSONObject.
            //
            // Further, if we are in a structure such as { "activity": {"name": "Fantastic Mr. Fox"}}
            // we are able to capture the key ( named objectName here ), that happens to contain
            // the name of the JSON object class that we should return.
            Iterator<?> keyIter = theObject.keys();
            String objectName = null;
            //object name is also the embedded object type
            JSONObject propertyJson = null;

            // Stops at the first key whose value is a JSONObject; keys with plain values are
            // skipped, and objectName keeps the last key tried.
            while (keyIter.hasNext()) {
                objectName = (String) keyIter.next();
                try {
                    propertyJson = theObject.getJSONObject(objectName);
                    break;
                } catch (JSONException e) {
                    // This just means that we have a value, not a JSONObject here.
                }
            }

            // A fresh iterator is needed because the first one may be partly consumed; it is used
            // later to copy the outer object's own keys.
            keyIter = theObject.keys();

            // Default to returning the same json object we were passed in
            result = theObject;

            // If the above group of logic didn't find an embedded JSONObject, just return
            if (propertyJson == null) {
                //no embedded object, so the json is returned as-is
                if (DEBUG)
                    CCLogger.log("No embedded object in JSON; returning JSONObject as-is");
            } else {
                Iterator<?> innerKeyIter = propertyJson.keys();
                String objectClassName = JSONStringUtility.stringToClassName(objectName);//camelize the string to get the class name
                Class<?> objectClass = ClassUtility.classWithRelativeString(objectClassName);
                if (objectClass != null) {
                    // Needs a public no-argument constructor on the target class, otherwise
                    // InstantiationException or IllegalAccessException reaches the caller.
                    result = objectClass.newInstance();
                    // First get any embedded values within the embedded object
                    deserializeResult(result, propertyJson, innerKeyIter, objectClass);
                } else {
                    //no such class, so just return the json
                    result = propertyJson;
                    // An unknown class name returns just the inner object, dropping the wrapper
                    // key and any sibling values.
                    return result;
                }
                // Get any value pairs on the base json object
                deserializeResult(result, theObject, keyIter, objectClass);
            }
        } else {
            // If we have anything else here (String, Integer, etc), just return that as a base-level result
            result = json;
        }

        return result;
    }

    private static void deserializeResult(Object result, JSONObject theObject, Iterator<?> keys, Class<?> objectClass) throws JSONException, InstantiationException, IllegalAccessException {

        while (keys.hasNext()) {

            String propertyName = (String) keys.next();
            String propertyCamelized = JSONStringUtility.camelizeString(propertyName);

            // Each value is deserialized recursively first, so nested objects and arrays become
            // model instances or lists before being set.
            Object propertyValue = theObject.get(propertyName);

            // If propertyValue is another JSONObject or a JSONArray, run our deserialize
            // routine again on each of those values to recursively deserialize each object
            //noinspection UnnecessaryLocalVariable
            Object deserializedValue = deserializeJSONObject(propertyValue);

            try {

                setValueForObjectWithColumnName(result, deserializedValue, propertyName);

            } catch (Exception e) {
                // This might happen if the JSON received contains a property that
                // doesn't exist on the object in this Model
                CCLogger.error(TAG, "deserializeResult", String.format("Couldn't set property %s.%s with value(%s) %s ... moving on ...", objectClass.getName(), propertyCamelized, deserializedValue.getClass(), deserializedValue));
            }
        }
    }

    public static String serializeJSONObject(SyncObject theObject, boolean isSpecialSyncJSONRequested) throws JSONException {

        String result = null;

        if (theObject == null)
            return null;

        String jsonClassName = getJSONElementNameForClass(theObject.getClass());

        JSONObject theProperties = new JSONObject();
        String jsonGroomedFieldName;
        Object fieldValue;
        LinkedHashMap<String, Class<?>> fieldSet = EntityMetadata.propertyNamesAndTypesForClass(theObject.getClass());


        if (fieldSet != null) {
            for (String fieldName : fieldSet.keySet()) {
                // When all fields are requested, the field names are used without grooming
                if (!isSpecialSyncJSONRequested) {
                    // Grooming drops fields listed as excluded on serialize; the special sync form
                    // keeps every field name unchanged.
                    jsonGroomedFieldName = groomFieldName(theObject, fieldName);
                } else {
                    jsonGroomedFieldName = fieldName;
                }

                // The local primary key is never sent, in either form.
                if (jsonGroomedFieldName == null || "pk".equals(jsonGroomedFieldName)) {
                    continue;
                }

                fieldValue = theObject.get(fieldName);
                Class<?> theClass = fieldSet.get(fieldName);

                if (theClass.equals(Boolean.class) && fieldValue != null) {
                    // Boolean columns are expected to hold strings; "true" in any case or "1"
                    // becomes "true", anything else "false". A non-String value throws
                    // ClassCastException.
                    if ((Boolean.parseBoolean((String) fieldValue) || ((String) fieldValue).equalsIgnoreCase("1"))) {
                        fieldValue = "true";
                    } else {
                        fieldValue = "false";
                    }
                }

                theProperties.put(jsonGroomedFieldName, fieldValue);
            }

        }

        result = new JSONObject().put(jsonClassName, theProperties).toString();

        return result;
    }

    public static void setValueForObjectWithColumnName(Object theObject, Object value, String columnName) {

        // A null value is skipped rather than clearing the property; JSON nulls arrive as
        // JSONObject.NULL, not null, and are handled in getValueToSet.
        if (theObject == null || value == null) {
            //in this case we didn't really fail, we just were asked by a
            //developer to do something odd.
            CCLogger.warn(TAG, "setValueForObjectWithColumnName", String.format("Unable to set value %s for object %s, but will continue", value, theObject));
            return;
        }

        Type objectType = theObject.getClass();
        if (objectType != null) {
            try {
                Method theSetter = ClassUtility.setterForColumnOnObject(columnName, theObject);

                if (theSetter != null) {
                    Object valueToSet = getValueToSet(theObject, value, columnName);

                    theSetter.invoke(theObject, valueToSet);
                }
                // Note: if theSetter is null no setter was found for the column, and nothing is set.
            } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException | SecurityException | ClassCastException e) {
                // Conversion errors, such as a NumberFormatException from getValueToSet, are not
                // in this list and propagate to the caller.
                CCLogger.warn("ObjectJSONSerialize:encountered error (" + e + ") but will continue");
            }
        }
    }

    private static Object getValueToSet(Object theObject, Object value, String columnName) {

        if (DEBUG)
            CCLogger.log(TAG, "getValueToSet", String.format("Getting value to set. theObject = %s, columnName = %s, value = %s", theObject, columnName, value));

        // JSONObject.NULL is not a String and would break the conversions below.
        // If the value to set is a JSONObject.NULL, just set it to null.
        if (JSONObject.NULL.equals(value)) {
            return null;
        }

        // Assumes the target implements IJSONSerializable; otherwise this throws
        // ClassCastException, which the caller catches and logs.
        IJSONSerializable jsonSerializableObject = (IJSONSerializable) theObject;
        Class<?> propertyType = EntityMetadata.propertyTypeForClassWithName(jsonSerializableObject.getClass(), columnName);

        if (DEBUG)
            CCLogger.log(TAG, "getValueToSet", String.format("Converting to propertyType = %s", propertyType));

        if (Date.class.equals(propertyType) && String.class.equals(value.getClass())) {
            // The value coming in is a string; parse it into a Date
            String dateString = (String) value;
            if (StringUtility.isNullOrEmpty(dateString)) {
                // An empty date string is returned as a String, not a Date.
                return value;
            }

            // Handle the specific special cases that schedule columns use the event's time zone instead of gmt
            if (usesEventTimeZone(theObject, columnName)) {
                // Schedule-type columns are parsed in the selected event's time zone; a parse
                // failure is logged and null is set.
                Date date = DateUtility.stringToDate(dateString, Event.getSelectedEventTimeZone(), "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd HH:mm:ss.SSS");
                if (date == null) {
                    String error = String.format("Error parsing date string to object. theObject = %s, value = %s, columnName = %s.", theObject, value, columnName);
                    CCLogger.error(TAG, "setValueForObjectWithColumnName", error);
                }

                return date;
            } else {
                return DateUtility.stringToDate(dateString);
            }
        } else if (Boolean.class.equals(propertyType)) {
            //a boolean can be set with a string and an object, thankfully
            return Boolean.valueOf(value.toString());
        } else if (Integer.class.equals(propertyType)) {
            // A non-numeric string, or a decimal such as "3.5", throws NumberFormatException here.
            return Integer.valueOf(value.toString());
        } else if (Long.class.equals(propertyType)) {
            // Parse the value's string form to Long
            return Long.valueOf(value.toString());
        } else if (Double.class.equals(propertyType)) {
        	// Parse the value's string form to Double
        	return Double.valueOf(value.toString());
        }

        //if the property is of any other type than those specificied above
        //we don't need to do anything funky -- just set the value and move on.
        return value;
    }

    /**
     * Weird special cases to set dates to be in the event's time zone
     * instead of GMT:
     * - schedule items, sessions, and beacon triggers
     * - any date columns listed as UTC date columns are still handled as UTC.
     */
    private static boolean usesEventTimeZone(Object theObject, String columnName) {
        boolean result = false;

        if (theObject != null && columnName != null && theObject instanceof SyncObject) {

            Set<String> columns = ((SyncObject) theObject).propertyNamesForUTCDateColumns();

            // Only these three types use the event time zone, and only when the subclass reports a
            // non-null UTC column set that excludes this column.
            result = (theObject instanceof ScheduleItem
                    || theObject instanceof Session
                    || theObject instanceof BeaconTrigger)
                    && (columns != null && !columns.contains(columnName));
        }

        return result;
    }

    /**
     * Returns key names for JSON serialization, or null if the field is excluded.
     */
    public static String groomFieldName(SyncObject theObject, String theFieldName) {
        if (theObject != null && theFieldName != null) {
            if (SyncObject.jsonFieldsToExcludeOnSerialize().contains(theFieldName)) {
                return null;
            }
        } else {
            return null;
        }

        return theFieldName;
    }

    public static String getJSONElementNameForClass(Class<? extends SyncObject> theClass) {
        // For example a class named LaunchItem gives the JSON element name "launch_item".
        return (theClass == null) ? null : JSONStringUtility.deCamelizeStringWithDelimiter(theClass.getSimpleName(), "_");
    }
}
