package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.util.CCLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

/**
 * An event as the directory lists it: either an entry of a directory page from the Hub or an
 * event stored in the app database.
 * <p>
 * A directory entry carries the event's own field names ("oid", "name", "locality",
 * "start_date", "end_date" as "yyyy-MM-dd", "published", "event_directory_icon_url") plus "type"
 * ("hidden", "locked" or "public") and "directory_info_url", the URL of the event's full JSON.
 */
public class LightWeightEvent implements Parcelable {

    private static final String TAG = LightWeightEvent.class.getSimpleName();

    private static final String TYPE_HIDDEN = "hidden";
    private static final String TYPE_LOCKED = "locked";
    private static final String TYPE_PUBLIC = "public";

    private String oid;
    private String name;
    private String type;
    private String locality;
    private String directoryInfoUrl;
    private String iconUrl;
    private boolean isPreview;
    private String startDate;
    private String endDate;

    /**
     * Private: instances come only from fromJSON, fromEvent or a parcel.
     */
    private LightWeightEvent() {
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them; a field added to one
     * must be added at the same place in the other.
     */
    private LightWeightEvent(Parcel in) {
        oid = in.readString();
        name = in.readString();
        type = in.readString();
        locality = in.readString();
        directoryInfoUrl = in.readString();
        iconUrl = in.readString();
        isPreview = in.readInt() != 0;
        startDate = in.readString();
        endDate = in.readString();
    }

    /**
     * Builds the event of a directory page entry. An event counts as a preview only when
     * "published" is present and false.
     *
     * @return the event, or null for a null entry
     */
    public static LightWeightEvent fromJSON(JSONObject json) {
        if (json == null) {
            return null;
        }
        LightWeightEvent event = new LightWeightEvent();
        event.oid = optString(json, "oid");
        event.name = optString(json, "name");
        event.type = optString(json, "type");
        event.locality = optString(json, "locality");
        event.directoryInfoUrl = optString(json, "directory_info_url");
        event.iconUrl = optString(json, "event_directory_icon_url");
        // A missing "published" defaults to true, so only an explicit false makes a preview.
        event.isPreview = !json.optBoolean("published", true);
        event.startDate = optString(json, "start_date");
        event.endDate = optString(json, "end_date");
        return event;
    }

    /**
     * Builds the directory form of a stored event. Its type is "hidden" for a hidden event,
     * "locked" for a private one and "public" otherwise; its directory info URL is the Hub's
     * event fetch URL.
     *
     * @return the event, or null for a null event
     */
    public static LightWeightEvent fromEvent(Event event) {
        if (event == null) {
            return null;
        }
        LightWeightEvent lightWeightEvent = new LightWeightEvent();
        lightWeightEvent.oid = event.getOid();
        lightWeightEvent.name = event.getName();
        // Hidden is checked first, so an event that is both hidden and private is "hidden".
        if (event.getIsHidden()) {
            lightWeightEvent.type = TYPE_HIDDEN;
        } else if (event.getIsPrivate()) {
            lightWeightEvent.type = TYPE_LOCKED;
        } else {
            lightWeightEvent.type = TYPE_PUBLIC;
        }
        lightWeightEvent.locality = event.getLocality();
        // The oid is appended as the URL's last path segment.
        lightWeightEvent.directoryInfoUrl = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_URL)
                .appendPath(event.getOid()).toString();
        lightWeightEvent.iconUrl = event.getEventDirectoryIconUrl();
        lightWeightEvent.isPreview = event.isPreview();
        // The raw "yyyy-MM-dd" text is kept, as for a directory entry, so parcelling and ordering
        // work the same for both sources.
        lightWeightEvent.startDate = event.getAsString("start_date");
        lightWeightEvent.endDate = event.getAsString("end_date");
        return lightWeightEvent;
    }

    private static String optString(JSONObject json, String key) {
        // isNull is true for a missing key and for JSON null. Without the check, a JSON null would
        // come back as the text "null". A number comes back as its text, e.g. 5 gives "5".
        return json.isNull(key) ? null : json.optString(key, null);
    }

    public String getOid() {
        return oid;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns "hidden", "locked" (an access code is needed to download it) or another type.
     */
    public String getType() {
        return type;
    }

    public String getLocality() {
        return locality;
    }

    /**
     * Returns the URL of the event's full JSON, from which it is downloaded.
     */
    public String getDirectoryInfoUrl() {
        return directoryInfoUrl;
    }

    /**
     * Returns the directory icon URL, which may hold a ":size" placeholder.
     */
    public String getIconUrl() {
        return iconUrl;
    }

    public boolean getIsPreview() {
        return isPreview;
    }

    /**
     * Returns the first day at midnight, device time. A missing or unreadable date gives the
     * current time.
     */
    public Calendar getStartDate() {
        return toCalendar(startDate);
    }

    /**
     * Returns the last day at midnight, device time. A missing or unreadable date gives the
     * current time.
     */
    public Calendar getEndDate() {
        return toCalendar(endDate);
    }

    private Calendar toCalendar(String date) {
        // Starts at the current time, which is kept when the date is missing or cannot be parsed.
        Calendar calendar = Calendar.getInstance();
        if (!TextUtils.isEmpty(date)) {
            try {
                // Parsed in the device's time zone, so the result is midnight local time. A fresh
                // formatter is made per call because a SimpleDateFormat holds parse state and is
                // not shared between threads.
                calendar.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date));
            } catch (ParseException e) {
                CCLogger.warn(TAG, "toCalendar", String.format("event %s has an unreadable date %s", oid, date));
            }
        }
        return calendar;
    }

    /**
     * Returns the first day as "yyyy-MM-dd".
     */
    public String getStartDateAsString() {
        return startDate;
    }

    /**
     * Returns the last day as "yyyy-MM-dd".
     */
    public String getEndDateAsString() {
        return endDate;
    }

    /**
     * Orders by start day, then by end day.
     *
     * @return -1 when this event comes first, 1 when it comes later, 0 when both have the same days
     */
    public int compareTimeOrderOfLightWeightEvent(LightWeightEvent other) {
        // other must not be null.
        int order = compareDates(startDate, other.startDate);
        if (order == 0) {
            order = compareDates(endDate, other.endDate);
        }
        return order;
    }

    private static int compareDates(String date, String otherDate) {
        // "yyyy-MM-dd" text sorts the same as the dates, e.g. "2024-03-09" before "2024-03-10". A
        // null date counts as "" and comes before any date.
        int order = (date == null ? "" : date).compareTo(otherDate == null ? "" : otherDate);
        // Reduces compareTo's difference to -1, 0 or 1.
        return order < 0 ? -1 : (order > 0 ? 1 : 0);
    }

    /**
     * Returns the privacy level reported to analytics: "hidden", "private" (locked) or "public".
     */
    public String getPrivacyLevelForMetric() {
        // A null or unknown type is reported as "public".
        if (TYPE_HIDDEN.equals(type)) {
            return "hidden";
        } else if (TYPE_LOCKED.equals(type)) {
            return "private";
        }
        return "public";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(oid);
        dest.writeString(name);
        dest.writeString(type);
        dest.writeString(locality);
        dest.writeString(directoryInfoUrl);
        dest.writeString(iconUrl);
        // A Parcel has no plain boolean field here, so it is written as 1 or 0 and read back as
        // readInt() != 0.
        dest.writeInt(isPreview ? 1 : 0);
        dest.writeString(startDate);
        dest.writeString(endDate);
    }

    /**
     * Android rebuilds a Parcelable through its class's static CREATOR.
     */
    public static final Parcelable.Creator<LightWeightEvent> CREATOR = new Parcelable.Creator<LightWeightEvent>() {
        @Override
        public LightWeightEvent createFromParcel(Parcel in) {
            return new LightWeightEvent(in);
        }

        @Override
        public LightWeightEvent[] newArray(int size) {
            return new LightWeightEvent[size];
        }
    };
}
