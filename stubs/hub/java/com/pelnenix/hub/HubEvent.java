// The Hub stand-in (stubs/hub): one event of its data file, stubs/hub/data/events.json.
package com.pelnenix.hub;

import java.time.LocalDate;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event as the stand-in keeps it. Its days are offsets from today, so whether it is current,
 * upcoming or past holds whenever it is asked.
 */
final class HubEvent {

    final String oid;
    final String name;
    final String shortName;
    final String locality;
    final String venue;
    final String timeZone;
    /** "public", "hidden" or "locked". */
    final String type;
    /** The code a locked event's JSON needs as event_secret; null for the others. */
    final String accessCode;
    final boolean published;
    /** Hex RGB of the event's images. */
    final String color;
    final JSONArray features;
    /** The file in data/sql with the rows of the event's database. */
    final String sql;
    private final int startOffset;
    private final int endOffset;

    HubEvent(JSONObject json) throws JSONException {
        oid = json.getString("oid");
        name = json.getString("name");
        shortName = json.getString("short_name");
        locality = json.optString("locality");
        venue = json.optString("venue");
        timeZone = json.getString("time_zone");
        type = json.getString("type");
        accessCode = json.isNull("access_code") ? null : json.getString("access_code");
        published = json.getBoolean("published");
        color = json.getString("color");
        features = json.optJSONArray("features") == null ? new JSONArray() : json.getJSONArray("features");
        sql = json.getString("sql");
        startOffset = json.getInt("start");
        endOffset = json.getInt("end");
    }

    LocalDate start(LocalDate today) {
        return today.plusDays(startOffset);
    }

    LocalDate end(LocalDate today) {
        return today.plusDays(endOffset);
    }

    boolean isLocked() {
        return "locked".equals(type);
    }

    /**
     * Whether a directory request lists this event. current: it ends today or later; past: it
     * ended before today; ordered: any. An unpublished (preview) event only for a preview request.
     * A hidden event only for a hidden search for exactly its short name; the others match a
     * search by part of their name, short name or locality, ignoring case.
     */
    boolean isListed(String window, LocalDate today, String search, boolean hidden, boolean preview) {
        if (!published && !preview) {
            return false;
        }
        boolean ended = end(today).isBefore(today);
        if (("current".equals(window) && ended) || ("past".equals(window) && !ended)) {
            return false;
        }
        String term = search == null ? "" : search.trim().toLowerCase(Locale.ROOT);
        if ("hidden".equals(type)) {
            return hidden && term.equals(shortName.toLowerCase(Locale.ROOT));
        }
        return term.isEmpty() || name.toLowerCase(Locale.ROOT).contains(term)
                || shortName.toLowerCase(Locale.ROOT).contains(term)
                || locality.toLowerCase(Locale.ROOT).contains(term);
    }

    /**
     * The event as a directory page lists it (read by LightWeightEvent.fromJSON).
     *
     * @param base "https://host" of the request
     */
    JSONObject toDirectoryJSON(String base, String appOid, LocalDate today) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("oid", oid);
        json.put("name", name);
        json.put("short_name", shortName);
        json.put("type", type);
        json.put("locality", locality);
        json.put("start_date", start(today).toString());
        json.put("end_date", end(today).toString());
        json.put("published", published);
        json.put("event_directory_icon_url", base + "/client/v3/events/" + oid + "/icon-:size.png");
        json.put("directory_info_url", base + "/api/client/event_directory/" + appOid + "/events/" + oid);
        return json;
    }

    /**
     * The event's own JSON (read by Event.fromJSON and EventRelatedPathHelper), naming its
     * archives on this stand-in.
     */
    JSONObject toEventJSON(String base, LocalDate today) throws JSONException {
        String archives = base + "/client/v3/events/" + oid + "/archives/";
        JSONObject packages = new JSONObject();
        packages.put("assets", archives + "assets-:size.zip");
        packages.put("event_themes", archives + "event_themes-:size.zip");
        packages.put("icon_packs", archives + "icon_packs-:size.zip");

        JSONObject json = new JSONObject();
        json.put("oid", oid);
        json.put("name", name);
        json.put("short_name", shortName);
        json.put("locality", locality);
        json.put("venue", venue);
        json.put("time_zone", timeZone);
        json.put("start_date", start(today).toString());
        json.put("end_date", end(today).toString());
        json.put("published", published);
        json.put("is_private", isLocked());
        json.put("is_hidden", "hidden".equals(type));
        json.put("invite_only", false);
        json.put("features", features);
        json.put("event_directory_icon_url", base + "/client/v3/events/" + oid + "/icon-:size.png");
        json.put("event_thumb_url", base + "/client/v3/events/" + oid + "/icon-:size.png");
        json.put("database_url", archives + "database.zip");
        json.put("sync_url", base + "/e/" + oid + "/sync_row_counts/:time.js");
        json.put("asset_packages", packages);
        return json;
    }
}
