package com.pelnenix.bearing.client.model;

import android.text.TextUtils;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.util.CCLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Reads settings that hold JSON.
 */
public class SettingsHelper {

    private static final String TAG = SettingsHelper.class.getSimpleName();

    /**
     * Returns the JSON held by the named setting: an app setting for APP, a setting of the
     * selected event for EVENT.
     *
     * @return a JSONObject or JSONArray, or null when the setting is missing or not JSON
     */
    public static Object settingJSONForName(String name, DBContextType dbContextType) {
        String value;
        // Every context other than APP reads from the selected event.
        if (dbContextType == DBContextType.APP) {
            AppSetting setting = AppSetting.settingForName(name);
            value = setting == null ? null : setting.getAttributeValue();
        } else {
            value = EventSetting.settingValueForName(name);
        }
        // A missing or empty setting gives null without a warning.
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        try {
            // nextValue reads only the first value. A bare string, number or boolean, e.g. "true",
            // is not accepted and gives null.
            Object json = new JSONTokener(value).nextValue();
            if (json instanceof JSONObject || json instanceof JSONArray) {
                return json;
            }
        } catch (JSONException e) {
            // logged below
        }
        // Both the parse errors and the JSON that is neither object nor array end up here.
        CCLogger.warn(TAG, "settingJSONForName", String.format("setting %s does not hold JSON", name));
        return null;
    }
}
