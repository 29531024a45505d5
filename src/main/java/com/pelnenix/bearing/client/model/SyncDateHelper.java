package com.pelnenix.bearing.client.model;

import android.text.TextUtils;

import com.pelnenix.util.date.DateUtility;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads and writes the date strings kept in the database columns.
 * <p>
 * Date-time columns hold "yyyy-MM-dd HH:mm:ss.SSS" (UTC, or the event's zone for schedule
 * columns); values that came from the Hub may also be in the ISO forms it sends. Date-only columns
 * (an event's start_date and end_date) hold "yyyy-MM-dd".
 */
public class SyncDateHelper {

    /**
     * Tried in this order; longer forms come first because a parse that stops early would drop
     * the time of day.
     */
    private static final String[] DB_DATE_PATTERNS = {
            "yyyy-MM-dd HH:mm:ss.SSS",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd"
    };

    /**
     * Parses a database date string in the given zone. A zone-less string is taken as a time in
     * that zone; a null zone means UTC.
     *
     * @return the date, or null when the string is null, empty or in no known form
     */
    public static Date getDate(String dateString, TimeZone timeZone) {
        if (TextUtils.isEmpty(dateString)) {
            return null;
        }
        TimeZone zone = timeZone != null ? timeZone : TimeZone.getTimeZone("UTC");
        // Surrounding whitespace is dropped, and the patterns are tried in their listed order.
        return DateUtility.stringToDate(dateString.trim(), zone, DB_DATE_PATTERNS);
    }

    /**
     * Formats a date as the "yyyy-MM-dd" text of a date-only column, in the device's time zone
     * (the zone in which today's date is compared with those columns).
     *
     * @return the text, or null for a null date
     */
    public String formatForDbDateOnly(Date date) {
        if (date == null) {
            return null;
        }
        // A new formatter is made per call because SimpleDateFormat is not safe to share between
        // threads. Locale.US keeps the digits ASCII whatever the device language.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // The day is the device's, so an instant near the end of the UTC day can give the next or
        // previous day, depending on the zone.
        format.setTimeZone(TimeZone.getDefault());
        return format.format(date);
    }
}
