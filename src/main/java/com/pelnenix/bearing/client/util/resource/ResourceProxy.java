package com.pelnenix.bearing.client.util.resource;

import com.pelnenix.bearing.client.model.Theme;

import org.json.JSONObject;

/**
 * Looks up the images of the selected event's theme. The theme is the theme.json file in the
 * event's asset directory, an object mapping image keys to {"path": ..., "uri": ...}.
 */
public class ResourceProxy {

    /**
     * Returns the theme entry for the key, e.g. "ic_schedule" gives
     * {"path": "...", "uri": "https://..."}.
     *
     * @param key the image key
     * @return the entry, or null when there is no key, no selected event, no theme file or no
     *         such entry
     */
    public static JSONObject getThemedImageJsonForKey(String key) {
        // A null key returns null without reading the theme.
        if (key == null) {
            return null;
        }
        JSONObject theme = Theme.getSelectedEventThemeJson();
        // optJSONObject gives null both for a missing key and for an entry that is not an object.
        return theme != null ? theme.optJSONObject(key) : null;
    }
}
