package com.pelnenix.bearing.client.eventguide.sync.usersync;

import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.ObjectJSONSerializer;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.JSONStringUtility;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to support creating object from JSON and JSON from object, using the JSON field to
 * column name mapping provided by an {@link AggregateMappable}.
 */
public abstract class AggregateDeserializer {

	private static final String TAG = AggregateDeserializer.class.getSimpleName();
	
	/**
	 * Use this to recreate the JSON single representation like so (assumes agendaItem
	 * is an Agenda_item):
	 * 
	 * JSON that looks like this:
	 *      "agenda_item":{"description":"", "title":"Chill on couch"}
	 * 
	 * is produced by:
	 *      AggregateDeserializer.toJSON(agendaItem,"agenda_item");
	 * 
	 * Property names found in the object's column mapping are written under their JSON name.
	 * 
	 * @param objetToSerialize
	 * @param objectName
	 * @return null if an error occurred
	 */
    public static JSONObject toJSON(AggregateMappable objetToSerialize, String objectName) {
    	
    	// column name -> JSON name, we're writing JSON here
    	HashMap<String,String> columnMap = getMappingFrom(MappingType.COLUMN, objectName, objetToSerialize);
        SyncObject syncObject = (SyncObject) objetToSerialize;
        JSONObject toReturn = null;
        
    	try {
            JSONObject innerJson = new JSONObject();
            Set<String> properties = syncObject.propertyNames();
            for(String rawProperty : properties) {
            	String key = rawProperty;
            	// Properties with no mapping entry are written under their column name unchanged.
            	if(columnMap.containsKey(key)) {
            		key = columnMap.get(key); // convert to json name from column
            	}
            	// Every value is written as a string, whatever its stored type.
            	innerJson.put(key, syncObject.getAsString(rawProperty));
            }
            
            toReturn = new JSONObject();
            // The wrapper key is underscored, so a camel case name like agendaItem becomes
            // agenda_item, while the mapping lookup above uses objectName as given.
            toReturn.put(JSONStringUtility.underscoreString(objectName), innerJson);
            
        } catch (JSONException e) {
        	CCLogger.error(TAG, "toJSON", 
        			String.format("Error [objetToSerialize=%s, objectName=%s]. Error message = %s", 
        					objetToSerialize, objectName, e.getLocalizedMessage()), e);
        }
        
        return toReturn;
	}
	
    /**
     * Use this to recreate the single object representation from the JSON representation like so:
	 * 
	 *  	"agenda_item":{"description":"", "title":"The Opa Project with Javascript and Six Pack."}
	 *  
	 *  The first key holding a JSON object is taken as the object name. Each JSON field is mapped
	 *  to a column name through the object's mapping (falling back to the JSON key) and set on a
	 *  new instance of the given class.
	 *  
	 * @param objectClass the class to instantiate; must implement AggregateMappable.
	 * @param aggregateItemJson the JSON representation of an object coming from the server.
	 * @return the object based on the class and JSON provided, or null if it can't be built
	 */
	public static Object fromJSON(Class<? extends SyncObject> objectClass, JSONObject aggregateItemJson) {
		Object result;
		
		// Guards against both a Java null and the JSONObject.NULL sentinel, which is what a JSON
		// null field deserializes to; either way the result is null.
		if(aggregateItemJson != null && !JSONObject.NULL.equals(aggregateItemJson)){
			try {
				result = objectClass.newInstance();
				JSONObject propertyJson = null;
				String objectName = null;
				
				Iterator<?> keyEnum = aggregateItemJson.keys();
				
				// Should only ever be one of these in the aggregate json object, this gets the properties on the object
				while(keyEnum.hasNext()) { 
					// Key order follows JSONObject.keys(), so if several keys hold objects, which
					// one wins is not fixed; non-object keys are skipped by the catch below.
					objectName = (String) keyEnum.next(); // agenda_item
					
					try{ propertyJson = aggregateItemJson.getJSONObject(objectName); 
					} catch (JSONException e) { 
						// not a JSON object, try the next key
						continue;
					} 				
					
					// only grab the first one
					break;
				}
				
				if(result instanceof AggregateMappable) {
					// The mapping is fetched before the null check below, so getMappingFrom on the
					// instance runs even when no object key was found and objectName is still null
					// or the last non-object key.
					HashMap<String, String> mapping = getMappingFrom(MappingType.JSON, objectName, (AggregateMappable) result);
					
					// Reached when every key held a non-object value or the JSON was empty; the
					// new instance is dropped rather than returned half built.
					if(propertyJson == null) return null; // nothing to work with
					
					// loop through all properties and populate object
					Iterator<?> iter = propertyJson.keys();
					String currentKey;
					String propertyCamelized;
					// Declared outside the loop so the catch block can log the raw value of the
					// failing field.
					Object currentValue = null;// needs to be saved in the catch block if needed
			    
					while(iter.hasNext()){
				        currentKey = (String)iter.next(); // agenda_item field....in this example: title, description
				        
				        // the mapping takes priority over the JSON key
				        String columnName = null;
				        if(mapping != null) {
				        	columnName = mapping.get(currentKey);
				        }
				        if (columnName == null) {// if mapping doesn't have a value use the JSON key
				        	columnName = currentKey; 
				        } 
				        // Used only in the error message below; the setter is given the column
				        // name, not this camelized form.
				        propertyCamelized = JSONStringUtility.camelizeString(columnName);
				        Object deserializedValue = null;
				        
						// Each field is set in its own try, so one bad value is logged and skipped
						// while the rest of the object is still populated.
						try {
							currentValue = propertyJson.get(currentKey);
							deserializedValue = ObjectJSONSerializer.deserializeJSONObject(currentValue);			
							
							// Bookmarks store a table name instead of the entity type
							if(currentKey.equals("entity_type") && objectClass.equals(Bookmark.class) && deserializedValue instanceof String) {
								// Only for Bookmark and only when the entity_type value
								// deserialized to a String; any other type is passed through
								// unchanged.
								deserializedValue = EntityMetadata.tableNameForClassName((String) deserializedValue);
							}
														
							ObjectJSONSerializer.setValueForObjectWithColumnName(result, deserializedValue, columnName);
						} catch (Exception e) {
							// deserializedValue stays null if the failure came from reading or
							// deserializing the value, so the logged class is then null.
							Class c = deserializedValue != null ? deserializedValue.getClass() : null;
							CCLogger.error(TAG, "fromJSON", 
									"Couldn't set property " + objectClass.getName() + "." + propertyCamelized + " with value (" + c + ") " + currentValue + " ... moving on ...");
						}
							
					}
					
					((AggregateMappable) result).appendExtraDeserializedValues(propertyJson, objectName);
				} else {
					CCLogger.error(TAG, "fromJSON: method not supported for class=" + objectClass);
					result = null;
				}
				
			} catch (InstantiationException e) {
				result = null;
				CCLogger.error(TAG, "fromJSON", "failed to instantiate class=" + objectClass, e);
			} catch (IllegalAccessException e) {
				result = null;
				CCLogger.error(TAG, "fromJSON", "illegal access on class=" + objectClass, e);
			}
			
		} else {
			result = null;
		}
		
		return result;
	}

	/**
	 * Extracts key value pairs from an AggregateMappable mapping for an object.
	 * 
	 * Type specifies whether to key JSON->Column (JSON) or Column->JSON (COLUMN)
	 * 
	 * Use JSON when converting a JSON object to an app object.
	 * 
	 * Use COLUMN when converting a data model object to a JSON object.
	 * 
	 * @param type MappingType.JSON or MappingType.COLUMN
	 * @param objectName
	 * @param mappable
	 */
	public static HashMap<String,String> getMappingFrom(MappingType type, String objectName, AggregateMappable mappable) {
		String[][] jsonToColumnMap = mappable.getMappingFrom(objectName); // json = 0, column = 1
    	HashMap<String,String> map = new HashMap<String, String>();
    	// Each row is read as {json, column}; a row shorter than two entries throws
    	// ArrayIndexOutOfBoundsException. Duplicate keys keep the last row, so two JSON names
    	// mapped to one column leave only the later one in a COLUMN map.
    	for (String[] row : jsonToColumnMap) {
    		if(type == MappingType.JSON) {
    			map.put(row[0], row[1]); 
    		} else {
    			map.put(row[1], row[0]); 
    		}
		}
    	
    	return map;
	}
	
	/**
	 * For AggregateDeserializer.getMappingFrom(), describes which side of the mapping is the key
	 */
	public static enum MappingType {
		JSON,
		COLUMN;
	}
}
