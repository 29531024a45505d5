package com.pelnenix.bearing.client.model;

import android.text.TextUtils;

import com.pelnenix.net.objectiveresource.ClassUtility;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.JSONStringUtility;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * EntityMetadata helper class for metadata
 */
public class EntityMetadata {
    
    private static final String TAG = EntityMetadata.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_MODEL;

    // Map for Person and Session only since they differ from the default.
    private static final java.util.Map<String, String> classToTableNameMap = new HashMap<String, String>();
    static {
        classToTableNameMap.put("Person", "people");
        classToTableNameMap.put("Activity", "activities");
    }
    /**
     * Cache for the table names for a given class.
     */
    private static final HashMap<Class<? extends IJSONSerializable>, String> tableNamesForClasses =
            new HashMap<Class<? extends IJSONSerializable>, String>();

    /**
     * Cache for the property names for a given class.
     */
    private static final LinkedHashMap<Class<? extends IJSONSerializable>, LinkedHashMap<String, Class<?>>> propertyNamesAndTypesForClasses =
            new LinkedHashMap<Class<? extends IJSONSerializable>, LinkedHashMap<String, Class<?>>>();

    /**
     * Mapping of view names to the underlying table names from which the views pull.
     */
    private static final Hashtable<String, String> tableViewMappings = new Hashtable<String, String>();

    /**
     * Store of Entity Metadata
     */
    private static final HashMap<String, MdEntity> metadataCache = new HashMap<String, MdEntity>();

    /**
     * Using the given table name, find the metadata for the corresponding entity.
     * @param tableName for which to find the metatdata object
     * @return metadata for the given table name
     */
    public static MdEntity metadataForTableName(String tableName) {
        // Table names and model class base names share this one cache, so a table whose name
        // equals some class base name resolves to that class's entity.
        return metadataCache.get(tableName);
    }
    
    /**
     * Returns the model class name for the given table name, logging an error if no metadata is found.
     * @param tableName table name for which to return the model class name
     * @return name of the model class 
     */
    public static String modelClassNameForTableName(String tableName) {
        return relativeClassForTableName(tableName, true);
    }
    
    /**
     * Returns the model class name from the entity metadata of the given table name, derived from the table name
     * if the metadata has none, or {@code null} if no metadata is found.
     * @return name of the model class
     */
    public static String relativeClassForTableName(String tableName, boolean logError) {
        String toReturn = null;
        MdEntity entity = metadataForTableName(tableName);
        if (entity != null) {
            toReturn = entity.getModelClassBaseName();
            if (toReturn == null) {
                // Metadata with no model class base name falls back to the naming convention, for
                // example "event_settings" becomes "EventSetting".
                toReturn = deriveClassNameFromTableName(tableName);
            }
        } else {
            if (logError) {
                CCLogger.error("EntityMetadata:relativeClassForTableName failed to get metadata for " + tableName);
            }
        }
        return toReturn;
    }
    
    public Class<? extends SyncObject> getModelClassForTableName(String tableName){
        return modelClassForTableName(tableName);
    }
    

    /**
     * Returns the model class for the given table name; the "Activity" entity maps to {@link Session}.
     */
    public static Class<? extends SyncObject> modelClassForTableName(String tableName) {
        return modelClassForTableName(tableName, true);
    }
    
    public static Class<? extends SyncObject> modelClassForTableName(String tableName, boolean logError) {
        String entityClassName = EntityMetadata.relativeClassForTableName(tableName, logError);
        // The "Activity" entity is backed by the Session class, so its name is swapped before the
        // class lookup.
        if(!TextUtils.isEmpty(entityClassName) && entityClassName.equals("Activity")){
            entityClassName = Session.class.getSimpleName();
        }
        Class<?> runtimeClass = ClassUtility.classWithRelativeString(entityClassName);
        // The cast is unchecked; a class found by name that is not a SyncObject is returned as if
        // it were, and fails only where it is used.
        return (runtimeClass == null) ? null : (Class<? extends SyncObject>) runtimeClass;
    }

    /**
     * Derives a class name from a table name
     */
    public static String deriveClassNameFromTableName(String tableName) {
        // Empty or null input returns null early, which also keeps charAt(0) below from throwing.
        if (null == tableName || tableName.length() <= 0)
            return null;

        StringBuilder classNameBuffer = new StringBuilder(tableName);
        classNameBuffer.setCharAt(0, Character.toUpperCase(classNameBuffer.charAt(0)));

        /* Add the rest of the characters */
        for (int i = 0, tableNameSize = classNameBuffer.length(); i < tableNameSize; ++i) {
            if (classNameBuffer.charAt(i) == '_') {
                classNameBuffer.deleteCharAt(i);
                // A trailing underscore makes this index equal the length and throws
                // StringIndexOutOfBoundsException.
                classNameBuffer.setCharAt(i, Character.toUpperCase(classNameBuffer.charAt(i)));
                --tableNameSize;
            }
        }
        
        /* Get rid of the ending 's' or 'ies' */
        int length = classNameBuffer.length();
        char[] last3chars = new char[3];
        
        // Names shorter than three characters after underscore removal make this offset negative
        // and throw.
        classNameBuffer.getChars(length-3, length, last3chars, 0);

        String last3string = new String(last3chars);
        
        // Singularizes the result: "activities" becomes "Activity" and "sessions" becomes
        // "Session". Any other final 's' is dropped too, so "status" becomes "Statu".
        if ("ies".equals(last3string)) {
            classNameBuffer.delete(length-3, length);
            classNameBuffer.insert(classNameBuffer.length(), 'y');
        }
        else if ('s' == classNameBuffer.charAt(length-1))
            classNameBuffer.deleteCharAt(length-1);

        return classNameBuffer.toString();
    }

    /**
     * Using the given class name, find the metadata for the corresponding entity.
     * @param className model class name in the form {@code "EntityDescription"}
     * @return metadata for the given class name if found
     */
    public static MdEntity metadataForClassName(String className) {
        return metadataCache.get(className);
    }

    /**
     * Return the table name for the given class name using the following precedence:
     * <p>
     * <ol>
     * <li>From the metadata cache</li>
     * <li>From the class name to table name map</li>
     * <li>Manually derived</li>
     * </ol>
     * 
     * @param className the model class name
     * @return the model class name's table name or {@code null}
     */
    public static String tableNameForClassName(String className) {
        String tableName;
        MdEntity entityMetadata = metadataForClassName(className);

        // Derive entity name if none found in the cache
        if (null == entityMetadata) {
            // Use a map for the oddball entities (only Person and Session currently) since they don't follow conventions.
            tableName = classToTableNameMap.get(className);
            if (TextUtils.isEmpty(tableName)) {
                // Builds a guessed plural table name, for example "EventSetting" gives
                // "event_settings", and then resolves it through the view mappings. The result is
                // a name even when no such table exists.
                String derivedViewName = JSONStringUtility.underscoreString(className) + "s";
                tableName = firstTableNameForViewName(derivedViewName);
            }            
        } else {
            tableName = entityMetadata.getDbTableName();
        }
        
        return tableName;
    }

    /**
     * Loads the metadata table into memory for more efficient processing. This method should be called any time the client's
     * metadata changes, if the cache is to persist through the entire application lifecycle.
     */
    protected synchronized static void initializeClass() {
        // Clear out all cache data
        propertyNamesAndTypesForClasses.clear();
        // All caches are emptied before reloading, so a lookup made during reload can miss.
        tableNamesForClasses.clear();
        metadataCache.clear();
        List<MdEntity> allMdEntities = MdEntity.allObjectsOfClass(MdEntity.class);
        if (!allMdEntities.isEmpty()) {
            // The outer method is already synchronized on this class, so this inner lock is
            // reentrant and adds nothing.
            synchronized (EntityMetadata.class) {
                for (MdEntity entityMetadata : allMdEntities) {
                    // Each entity is stored under both its class base name and its table name, so
                    // both metadataForClassName and metadataForTableName can find it. A null base
                    // name stores the entity under a null key.
                    metadataCache.put(entityMetadata.getModelClassBaseName(), entityMetadata);
                    metadataCache.put(entityMetadata.getDbTableName(), entityMetadata);
                }
            }
        }
    }

    /**
     * Get a {@link LinkedHashMap} which maps property name to class.  This method will return the LinkedHashMap from an internal cache,
     * or in the case that the cache does not contain an entry for theClass, this method will instantiate an instance of theClass in order
     * to obtain a LinkedHashMap, and will then add the LinkedHashMap to the internal cache.  In later calls, the cached copy will be returned.
     * @param theClass The class for which a LinkedHashMap should be retrieved
     * @return A LinkedHashMap which maps property name to property class for theClass.
     */

    public static LinkedHashMap<String, Class<?>> propertyNamesAndTypesForClass(Class<? extends IJSONSerializable> theClass) {
        LinkedHashMap<String, Class<?>> toReturn = propertyNamesAndTypesForClasses.get(theClass);
        if (toReturn == null) {
            try {
                // A public no-argument constructor is required; otherwise the error is logged and
                // null is returned.
                IJSONSerializable theObject = theClass.newInstance();
                toReturn = theObject.propertyNamesAndTypes();
                if (toReturn != null) {
                    try {
                        // The cache holds the map returned by the instance, so the copy made below
                        // keeps callers from changing the cached entry.
                        propertyNamesAndTypesForClasses.put(theClass, toReturn);
                    } catch (ClassCastException ignored) {
                    }
                }
            } catch (IllegalAccessException illegalAccessException) {
                CCLogger.error(TAG, "propertyNamesAndTypesForClass", "the default constructor is not visible", illegalAccessException);
            } catch (InstantiationException instantiationException) {
                CCLogger.error(TAG, "propertyNamesAndTypesForClass", "the instance can not be created", instantiationException);
            }
        }
        
        
        LinkedHashMap<String, Class<?>> returnValue = null;
        if(toReturn==null){
            returnValue = null;
        }else{
            // A fresh copy is returned on every call, which keeps the cached map unchanged.
            // LinkedHashMap keeps the declared property order.
            returnValue = new LinkedHashMap<String, Class<?>>();
            returnValue.putAll(toReturn);
        }
        return returnValue;
    }

    /**
     * Get the property class for a property of a class.
     * @param theClass the class for which to search a property class
     * @param columnName the column which provides the property class
     * @return the internal {@link Class} definition of the column
     */
    public static Class<?> propertyTypeForClassWithName(Class<? extends IJSONSerializable> theClass, String columnName) {
        LinkedHashMap<String, Class<?>> propertyTypesForClass = propertyNamesAndTypesForClass(theClass);
        return (propertyTypesForClass == null) ? null : propertyTypesForClass.get(columnName);
    }

    /**
     * Get the database table name for a given class.
     * @param theClass the class for which to search a property class
     * @return the table name of the given class
     */
    public static String tableNameForClass(Class<? extends SyncObject> theClass) {
        String toReturn;
        if (theClass == null) {
            toReturn = null;
        } else {
            toReturn = tableNamesForClasses.get(theClass);
            if (toReturn == null) {
                DatabaseTable theAnnotation = theClass.getAnnotation(DatabaseTable.class);
                // A class without the DatabaseTable annotation makes getAnnotation return null,
                // and this line then throws NullPointerException.
                toReturn = theAnnotation.tableName();
                if (toReturn != null) {
                    tableNamesForClasses.put(theClass, toReturn);
                }
            }
        }
        return toReturn;
    }

    /**
     * Convert a view name to a regular table name.
     * @param viewOrTableName either a (degenerate) table name or a view name
     * @return a table name, the name of the first table which provides data for the view.
     */
    public static String baseTableNameFor(String viewOrTableName) {
        String baseTable = firstTableNameForViewName(viewOrTableName);
        return (baseTable != null) ? baseTable : viewOrTableName;
    }

    /**
     * Get the singular display name from the metadata for the entity corresponding to the given table name.
     * @param tableName the table name for which to search an entity for a display name
     * @return singular display name, or empty string if table name is unknown
     */
    public static String singularDisplayNameForTableName(String tableName) {
        if (tableName == null) {
            return null;
        }
        String toReturn;
        String name = baseTableNameFor(tableName);
        MdEntity entity = metadataForTableName(name);
        if (entity != null) {
            toReturn = entity.getSingularDisplayName();
        } else {
            // Unknown tables give an empty string here, while the plural lookup returns null.
            toReturn = "";
        }
        return toReturn;
    }

    /**
     * Get the plural display name from the metadata for the entity corresponding to the given table name.
     * @param tableName the table name for which to search an entity for a display name
     * @return plural display name, or null if table name is unknown
     */
    public static String pluralDisplayNameForTableName(String tableName) {
        if (tableName == null) {
            return null;
        }
        String name = baseTableNameFor(tableName);
        MdEntity entity = metadataForTableName(name);
        return (entity != null) ? entity.getPluralDisplayName() : null;
    }

    /**
     * Returns a dictionary of view names mapping to table names for this event.
     *
     * The dictionary keys are the names of the views that map to the table names as values.
     * Iterate over the dictionary keys to get the view names.  The value in the corresponding
     * key value pair gives the name of a table underlying that view.
     */
    public static Hashtable<String, String> tableViewMappings() {
        // The view mappings are loaded once, on first use. An event with no views stays empty, so
        // the database is queried again on every call.
        if (EntityMetadata.tableViewMappings.isEmpty()) {
            Hashtable<String, String> viewMappings = new Hashtable<String, String>();
            List<MdView> viewRecords = SyncObject.allObjectsOfClass(MdView.class);
            for (MdView record : viewRecords) {
                String tableName = record.getEntityTableName();
                String viewName = record.getViewName();
                viewMappings.put(viewName, tableName);
            }
            EntityMetadata.tableViewMappings.putAll(viewMappings);
        }
        // Callers receive a copy, so changing it does not alter the shared mappings.
        Hashtable<String, String> toReturn = new Hashtable<String, String>();
        toReturn.putAll(EntityMetadata.tableViewMappings);
        return toReturn;
    }

    /**
     * Resolves a view name to the name of its underlying table; returns the given name if it is not a known view.
     */
    public static String firstTableNameForViewName(String tableOrViewName) {
        String toReturn;
        
        if (tableOrViewName == null) {
            toReturn = null;
        } else {
            Hashtable<?, ?> tableViewMappings = tableViewMappings();
            String tableName = null;
            if (tableViewMappings != null) {
                tableName = (String) tableViewMappings.get(tableOrViewName);
            }
            toReturn = (tableName != null) ? tableName : tableOrViewName;
        }
        return toReturn;
    }

    /**
     * Invalidate the {@link EntityMetadata} cache.
     */
    public static void invalidateCache() {
        // View mappings are cleared so that the next call to tableViewMappings reloads them;
        // entity metadata is reloaded right away.
        EntityMetadata.tableViewMappings.clear();
        metadataCache.clear();
        initializeClass();
    }
}
