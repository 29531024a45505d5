package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.util.CCLogger;

import java.util.LinkedHashMap;

/**
 * A named setting of the app (not of an event), kept in the app database.
 */
@DBContext(DBContext.DBContextType.APP)
@DatabaseTable(tableName = "app_settings")
public class AppSetting extends SyncObject {

    private static final String TAG = AppSetting.class.getSimpleName();

    /**
     * Column names, also used in the queries below.
     */
    private static final String ATTRIBUTE_NAME = "attribute_name";
    private static final String ATTRIBUTE_VALUE = "attribute_value";
    private static final String IS_USER_SETTING = "is_user_setting";

    public AppSetting() {
        super();
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // The parent's columns come first; the LinkedHashMap keeps these three after them in this
        // order.
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put(ATTRIBUTE_NAME, String.class);
        toReturn.put(ATTRIBUTE_VALUE, String.class);
        toReturn.put(IS_USER_SETTING, Boolean.class);
        return toReturn;
    }

    /**
     * Returns the setting with the given name, or null if there is none.
     */
    public static AppSetting settingForName(String name) {
        if (name == null) {
            return null;
        }
        // The name is bound to "?" rather than spliced into the SQL. If several rows share the
        // name, the first found is returned.
        return findFirstByCriteria(AppSetting.class, ATTRIBUTE_NAME + " = ?", name);
    }

    /**
     * Stores the value under the name as an app-level (not user) setting. A null value or name
     * stores nothing.
     */
    public static void saveSettingValueForName(String value, String name) {
        saveSettingValueForName(value, name, false);
    }

    /**
     * Stores the value under the name, replacing any earlier value. A null value or name stores
     * nothing.
     *
     * @param isUserSetting true when the setting belongs to the signed-in user
     */
    public static void saveSettingValueForName(String value, String name, boolean isUserSetting) {
        if (value == null || name == null) {
            return;
        }
        // Looking up first updates an existing row instead of adding a second row with the same
        // name.
        AppSetting setting = settingForName(name);
        if (setting == null) {
            setting = new AppSetting();
            setting.put(ATTRIBUTE_NAME, name);
        }
        setting.put(ATTRIBUTE_VALUE, value);
        // Written on every save, so saving an existing user setting through the two-argument
        // overload makes it app-level.
        setting.put(IS_USER_SETTING, isUserSetting);
        // A negative result is a failed save; it is logged and the caller is not told.
        if (setting.save() < 0) {
            CCLogger.error(TAG, "saveSettingValueForName", String.format("Error saving app setting %s", name));
        }
    }

    /**
     * Deletes the setting with the given name, if there is one.
     */
    public static void deleteSettingForName(String name) {
        if (name != null) {
            // Removes every row with the name, not just the first.
            deleteByCriteria(AppSetting.class, null, ATTRIBUTE_NAME + " = ?", new String[]{name});
        }
    }

    /**
     * Returns true when the setting's value is "1" or "true" (any case).
     */
    public static boolean settingEnabledForKey(String key) {
        AppSetting setting = settingForName(key);
        String value = setting == null ? null : setting.getAttributeValue();
        // e.g. "1", "TRUE" or "True" give true; "0", "yes" or a missing setting give false.
        return value != null && (value.equals("1") || value.equalsIgnoreCase("true"));
    }

    public String getAttributeValue() {
        return getAsString(ATTRIBUTE_VALUE);
    }
}
