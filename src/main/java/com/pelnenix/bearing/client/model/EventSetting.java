/*
 * EventSetting keeps named string settings in the "event_settings" table, each row holding an
 * attribute name, its value and a flag marking it as a user setting. Static helpers find a row by
 * attribute name, read its value, create or update it, delete it, or read it as an enabled flag.
 * Saving through saveWithUpdatedAt first removes a stored row with the same name, so that save
 * replaces the old row instead of adding another. cleanupOnLogout deletes flagged user settings
 * straight through the storage manager's query helper, not through the object delete path.
 */
package com.pelnenix.bearing.client.model;

import android.os.AsyncTask;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONArray;

@DatabaseTable(tableName = "event_settings")
public class EventSetting extends SyncObject implements IUserSettingable {

	public static final String TAG = EventSetting.class.getSimpleName();

	public EventSetting(){
		super();
	}

	/**
	 * Adds the three columns of this table after the properties inherited from the parent map, so
	 * they come last in its insertion order.
	 */
	@Override
	public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {
		LinkedHashMap<String, Class<? extends Object>> toReturn = super.propertyNamesAndTypes();
		toReturn.put(ATTRIBUTE_NAME, String.class);
		toReturn.put(ATTRIBUTE_VALUE, String.class);
		toReturn.put(IS_USER_SETTING, Boolean.class);
		return toReturn;
	}

    @Override
    public Set<String> propertyNames() {
        // Rebuilds the property map on each call and returns only its keys.
        return this.propertyNamesAndTypes().keySet();
    }
    // Get the class of the named property
    @Override
    public Class<? extends Object> propertyType(String propertyName) {
        return this.propertyNamesAndTypes().get(propertyName);
    }
	
    /**
     * Deletes any stored setting with the same attribute name before saving this one.
     */
    @Override
    public long saveWithUpdatedAt(Date dateToSet){
       // The lookup uses this object's own attribute name, so it must be set before saving.
       EventSetting eventSetting = SyncObject.findFirstByCriteria(EventSetting.class, 
                                                              ATTRIBUTE_NAME + " = ?", 
                                                              this.getAttributeName());
         if(eventSetting != null) 
              eventSetting.delete();
         
         return super.saveWithUpdatedAt(dateToSet);
    }

    public static EventSetting settingForName(String attributeName) {
        String whereClause = String.format(" %s = ?", ATTRIBUTE_NAME);
        // String.valueOf turns a null name into the text "null", so a null lookup searches for
        // that literal name.
        return SyncObject.findFirstByCriteria(EventSetting.class, whereClause,
                String.valueOf(attributeName));
    }

    public static String settingValueForName(String name) {
        EventSetting setting = settingForName(name);
        return (setting == null) ? null : setting.getAttributeValue();
    }
    
    public static void saveSettingValueForNameAsync(final String value, final String name, final boolean isUserSetting){
        AsyncTask<Void, Void, EventSetting> task = new AsyncTask<Void, Void, EventSetting>() {
            @Override
            protected EventSetting doInBackground(Void... voids) {
                // Runs the synchronous save off the calling thread; the saved setting it returns
                // is not delivered to any callback.
                return saveSettingValueForName(value, name, isUserSetting);
            }
        };
        // Runs on the serial executor, so saves run one at a time in the order they were issued.
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }
    
    public static EventSetting saveSettingValueForName(String value, String name, boolean isUserSetting) {
        // Null name or value is ignored and nothing is stored; null is returned then and when the
        // save fails.
        if (value == null || name == null) {
            return null;
        }
        // An existing row is updated in place and keeps its oid; otherwise a new row is built with
        // the same three values.
        EventSetting settingForKey = settingForName(name);
        try {
            if (settingForKey != null) {
                settingForKey.setAttributeValue(value);
                settingForKey.setIsUserSetting(isUserSetting);
                settingForKey.save();
            } else {
                settingForKey = new EventSetting();
                settingForKey.setAttributeName(name);
                settingForKey.setIsUserSetting(isUserSetting);
                settingForKey.setAttributeValue(value);
                settingForKey.save();
            }
        } catch (Exception exception) {
            CCLogger.error(TAG, "saveSettingValueForName", 
                String.format("Error saving setting to database. name = %s, value = %s, isUserSetting = %s. Error message = %s", 
                name, value, isUserSetting, exception.getLocalizedMessage()), exception);
            settingForKey = null;
        }
        return settingForKey;
    }
    
    public static boolean settingEnabledForKey(String key) {
        boolean toReturn = false;
        String settingValue = settingValueForName(key);
        // Enabled for "1" or "true" in any letter case. Boolean.getBoolean reads a JVM system
        // property named by the value, so "yes" is false unless a system property called "yes"
        // equals "true".
        if (settingValue != null && 
                (settingValue.equals("1") ||
                 settingValue.equalsIgnoreCase("TRUE") ||
                 Boolean.getBoolean(settingValue))) {
            toReturn = true;
        }
        return toReturn;
    }

    /**
     * Stores the value as a setting that is not a user setting.
     */
    public static EventSetting saveSettingValueForName(String value, String name) {
		return saveSettingValueForName(value, name, false);
    }

    public static EventSetting saveSettingValueForName(int value, String name, boolean isUserSettings) {
    	// The number is stored as its decimal text, e.g. 42 is saved as "42".
    	return saveSettingValueForName(String.valueOf(value), name, isUserSettings);
    }
    
    public static EventSetting saveSettingValueForName(JSONArray value, String name) {
        // The array is stored as its JSON text, e.g. ["a","b"]; value must not be null because
        // toString is called on it.
        return saveSettingValueForName(value.toString(), name, false);
    }

    public static long deleteSettingForName(String name) {
        // Stays -1 when the name is null, no row is found, or the delete throws; otherwise it
        // holds the result of delete.
        long rowsDeleted = -1;
        if (name != null) {
            try {
                EventSetting setting = settingForName(name);
                if (setting != null) {
                    rowsDeleted = setting.delete();
                }
            } catch (Exception exception) {
                CCLogger.error(TAG, "deleteSettingForName",
                    String.format("Error deleting event setting = %s. Error message = %s",
                    name, exception.getLocalizedMessage()), exception);
            }
        }
        return rowsDeleted;
    }

    private static final String ATTRIBUTE_NAME = "attribute_name";

    public String getAttributeName() {
        return this.getAsString(ATTRIBUTE_NAME);      
    }

    public void setAttributeName(String attributeName) {
    	this.put(ATTRIBUTE_NAME, attributeName);
    }

    private static final String ATTRIBUTE_VALUE = "attribute_value";

    public String getAttributeValue() {
    	return this.getAsString(ATTRIBUTE_VALUE);
    }

    public void setAttributeValue(String attributeValue) {
        this.put(ATTRIBUTE_VALUE, attributeValue);
    }
    
    /**
     * The same column name is used as raw SQL in cleanupOnLogout.
     */
    private static final String IS_USER_SETTING = "is_user_setting";

    @Override
    public boolean getIsUserSetting() {
        return getAsBoolean(IS_USER_SETTING);
    }

    public void setIsUserSetting(Boolean isUserSettings) {
        this.put(IS_USER_SETTING, isUserSettings);
    }

     public static void cleanupOnLogout() {
         String whereClause = String.format("%s=?", IS_USER_SETTING);
         // Matches rows whose user-setting column holds 1 in the EVENT database context, leaving
         // non-user settings in place.
         String[] whereArgs = {"1"};
         StorageManager.getInstance().getDatabaseQueryHelper().delete(DBContext.DBContextType.EVENT, "event_settings",
                 whereClause, whereArgs);
     }
    
    @Override
    public String toString(){
        
        // Produces text such as " setting name : theme, value : dark, is user setting : false, oid
        // : " followed by the oid.
        StringBuilder builder = new StringBuilder();
        builder.append(" setting name : ");
        builder.append(getAttributeName());
        builder.append(", value : ");
        builder.append(getAttributeValue());
        builder.append(", is user setting : ");
        builder.append(getIsUserSetting());
        builder.append(", oid : ");
        builder.append(getOid());
        return builder.toString();
        
    }
}
