package com.pelnenix.bearing.client.user;

import android.text.TextUtils;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.SettingsHelper;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The badge data of each signed-in user, by the user's ident: what a user aggregate answer holds
 * besides the aggregate itself. Kept as JSON in the app setting "my_badge_cache" (which logging
 * out deletes). Changes are kept only once {@link #save()} is called.
 */
public class MyBadgeCache {

    private static final String TAG = MyBadgeCache.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_USER_SYNC;

    private static final String SETTING_NAME = "my_badge_cache";
    private static final String AGGREGATE = "aggregate";

    private final JSONObject badgesByIdent;

    /**
     * Reads the stored cache; a missing or unreadable one starts empty.
     */
    public MyBadgeCache() {
        Object stored = SettingsHelper.settingJSONForName(SETTING_NAME, DBContext.DBContextType.APP);
        // Anything stored that is not a JSON object, null included, starts an empty cache.
        badgesByIdent = stored instanceof JSONObject ? (JSONObject) stored : new JSONObject();
    }

    /**
     * Keeps the badge data of the response for the user, replacing what was kept for them: every
     * member of the response except "aggregate". An empty ident is ignored.
     */
    public MyBadgeCache add(String ident, JSONObject badges) {
        // A null response changes nothing either.
        if (TextUtils.isEmpty(ident) || badges == null) {
            return this;
        }
        // A new object per call, so members that the previous response had and this one lacks are
        // not kept.
        JSONObject badge = new JSONObject();
        Iterator<String> keys = badges.keys();
        try {
            while (keys.hasNext()) {
                String key = keys.next();
                if (!AGGREGATE.equals(key)) {
                    badge.put(key, badges.get(key));
                }
            }
            // Reached only when every member was copied; after a JSONException the user's earlier
            // entry stays as it was.
            badgesByIdent.put(ident, badge);
        } catch (JSONException e) {
            CCLogger.error(TAG, "add", String.format("cannot keep the badge of %s. Error message = %s", ident, e.getLocalizedMessage()), e);
        }
        return this;
    }

    /**
     * Drops what is kept for the user.
     */
    public MyBadgeCache remove(String ident) {
        // An unknown ident changes nothing.
        if (ident != null) {
            badgesByIdent.remove(ident);
        }
        return this;
    }

    /**
     * Stores the cache; an empty cache deletes the setting.
     */
    public void save() {
        // An empty cache removes the setting rather than storing "{}".
        if (badgesByIdent.length() == 0) {
            AppSetting.deleteSettingForName(SETTING_NAME);
        } else {
            AppSetting.saveSettingValueForName(badgesByIdent.toString(), SETTING_NAME, true);
        }
        if (DEBUG) {
            CCLogger.log(TAG, "save", String.format("%s users", badgesByIdent.length()));
        }
    }
}
