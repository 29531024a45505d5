package com.pelnenix.net.objectiveresource;

import android.text.TextUtils;

import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.IJSONSerializable;
import com.pelnenix.util.JSONStringUtility;

import java.lang.reflect.Method;

/**
 * Finds model classes by simple name and their property setters by column name.
 */
public class ClassUtility {

    /**
     * The packages searched for a class name, in this order.
     */
    private static final String[] MODEL_PACKAGES = {
            "com.pelnenix.bearing.client.model",
            "com.pelnenix.bearing.client.model.sync"
    };

    /**
     * Returns the model class with the given simple name (e.g. "SyncRowCount"), or null when the
     * name is empty or no model package has such a class.
     */
    public static Class<?> classWithRelativeString(String className) {
        if (TextUtils.isEmpty(className)) {
            return null;
        }
        // The first package that has the class wins, so a name present in both resolves to the
        // base model package.
        for (String modelPackage : MODEL_PACKAGES) {
            try {
                return Class.forName(modelPackage + "." + className);
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        return null;
    }

    /**
     * Returns the public one-argument setter for a column, named "set" plus the camel-cased column
     * (e.g. "entity_table_name" gives setEntityTableName). Among overloads the one taking the
     * column's declared class is preferred, then the one taking a String.
     *
     * @return the setter, or null when the object has none
     */
    @SuppressWarnings("unchecked")
    public static Method setterForColumnOnObject(String columnName, Object object) {
        if (TextUtils.isEmpty(columnName) || object == null) {
            return null;
        }
        String setterName = "set" + JSONStringUtility.stringToClassName(columnName);
        // Null for objects that are not IJSONSerializable. Then no overload matches exactly, and
        // the String setter or another one is picked.
        Class<?> propertyType = object instanceof IJSONSerializable
                ? EntityMetadata.propertyTypeForClassWithName((Class<? extends IJSONSerializable>) object.getClass(), columnName)
                : null;

        Method stringSetter = null;
        Method anySetter = null;
        // getMethods() gives only public methods, inherited ones included.
        for (Method method : object.getClass().getMethods()) {
            if (!method.getName().equals(setterName) || method.getParameterTypes().length != 1) {
                continue;
            }
            Class<?> parameterType = method.getParameterTypes()[0];
            // An exact match to the declared type returns at once, whatever order the overloads
            // come in.
            if (parameterType.equals(propertyType)) {
                return method;
            }
            if (String.class.equals(parameterType)) {
                stringSetter = method;
            } else if (anySetter == null) {
                anySetter = method;
            }
        }
        return stringSetter != null ? stringSetter : anySetter;
    }
}
