package com.pelnenix.bearing.client.model;

import android.text.TextUtils;

import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the event's unfiltered activity feed, a row of the event database's feed_items
 * table (made by the event migration step, DatabaseQueryHelper.createFeedItemTable). An entry is
 * an activity: an actor did something (verb) to an object, maybe in a target; actor, object and
 * target are JSON text. The object tells how the signed-in user stands to it in
 * {"likes":{"includes_you":true|false,...}} and {"flags":{"includes_you":true|false,...}}.
 */
@DatabaseTable(tableName = "feed_items")
public class FeedItem extends SyncObject {

    private static final String TAG = FeedItem.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_MODEL;

    private static final String OBJECT = "object";
    private static final String LIKES = "likes";
    private static final String FLAGS = "flags";
    private static final String INCLUDES_YOU = "includes_you";

    public FeedItem() {
    }

    /**
     * @return the feed entry with the given oid, or null
     */
    public static FeedItem findFirstByOid(String oid) {
        return findFirstByOid(FeedItem.class, oid);
    }

    /**
     * Marks every entry of the unfiltered feed as not liked by the user (likes.includes_you =
     * false), e.g. when the user logs out. The like counts are left as they are.
     */
    public static void clearLikesIncludesYouInUnfilteredFeeds() {
        clearIncludesYou(LIKES);
    }

    /**
     * Marks every entry of the unfiltered feed as not flagged by the user (flags.includes_you =
     * false), e.g. when the user logs out.
     */
    public static void clearFlagsIncludesYouInUnfilteredFeeds() {
        clearIncludesYou(FLAGS);
    }

    /**
     * Sets includes_you to false in the given part of the object of every entry where it is
     * true. The entries keep their updated_at.
     */
    private static void clearIncludesYou(String part) {
        // A coarse filter: LIKE matches "includes_you" anywhere in the object text, in likes,
        // flags or elsewhere. Rows without it are never loaded, and the JSON check below decides.
        List<FeedItem> items = findByCriteria(FeedItem.class, OBJECT + " LIKE ?", new String[]{"%" + INCLUDES_YOU + "%"});
        int cleared = 0;
        for (FeedItem item : items) {
            String objectText = item.getAsString(OBJECT);
            // An entry without an object has nothing to clear.
            if (TextUtils.isEmpty(objectText)) {
                continue;
            }
            try {
                JSONObject object = new JSONObject(objectText);
                JSONObject partJson = object.optJSONObject(part);
                // A missing part or a missing includes_you counts as false. Only entries that are
                // true are written back, so the others are not updated.
                if (partJson != null && partJson.optBoolean(INCLUDES_YOU, false)) {
                    partJson.put(INCLUDES_YOU, false);
                    item.put(OBJECT, object.toString());
                    // Each entry is updated on its own, so entries before a failure stay cleared.
                    item.update();
                    cleared++;
                }
            } catch (JSONException e) {
                CCLogger.warn(TAG, "clearIncludesYou", String.format("object of feed item %s is not JSON: %s",
                        item.getOid(), e.getLocalizedMessage()));
            }
        }
        if (DEBUG) {
            // e.g. "likes.includes_you cleared in 3 of 10 items".
            CCLogger.log(TAG, "clearIncludesYou", String.format("%s.%s cleared in %s of %s items", part, INCLUDES_YOU, cleared, items.size()));
        }
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("verb", String.class);
        toReturn.put("published", Date.class);
        toReturn.put("actor", String.class);
        toReturn.put(OBJECT, String.class);
        toReturn.put("target", String.class);
        return toReturn;
    }
}
