package com.pelnenix.util.date;

import android.text.format.DateFormat;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.SyncDateHelper;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;

import java.lang.ref.SoftReference;
import java.security.InvalidParameterException;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class that provides various Date oriented utilities.
 *
 */
@SuppressWarnings("deprecation")
public abstract class DateUtility implements DateFormatterConstants {

    private static final String TAG = DateUtility.class.getSimpleName();

    public static final Pattern DATE_PATTERN_NO_TIMEZONE = Pattern
            .compile("^[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}$");
    public static final SimpleDateFormat MESSAGE_DATE_FORMATTER = new SimpleDateFormat("MMM d, h:mm a", Locale.US);
    public static final SimpleDateFormat DATE_ONLY_FORMATTER_DB = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public static final SimpleDateFormat DATE_ONLY_FORMATTER_DB_DEVICE_TIMEZONE = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public static final SimpleDateFormat ISO8601_FULL_FORMATTER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
    public static final SimpleDateFormat LOCAL_DATABASE_DATE_SHORT_STRING_DATEFORMAT = new SimpleDateFormat("MM/dd/yyyy", Locale.US);

    public static final SimpleDateFormat PATTERN_READABLE_TIME_DATEFORMAT = new SimpleDateFormat("h:mm a", Locale.US);
    public static final SimpleDateFormat PATTERN_SCHEDULE_HOUR_DATEFORMAT = new SimpleDateFormat("h a", Locale.US);
    public static final SimpleDateFormat PATTERN_REST_URL_DATETIME_DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    public static final SimpleDateFormat PATTERN_MONTH_YEAR_DATEFORMAT = new SimpleDateFormat("MMMM yyyy", Locale.US);
    public static final SimpleDateFormat PATTERN_EVENT_DATES_HEADER = new SimpleDateFormat("EEE, MMM dd", Locale.US);
    /**
     * This is shared and mutable: formattedTimestamp changes its pattern and zone on every call.
     * It must only be used inside synchronized(formatter).
     */
    private static final SimpleDateFormat formatter = new SimpleDateFormat("", Locale.US);
    public static final SimpleDateFormat DATE_FORMAT_MEDIUM_WITH_DAY = new SimpleDateFormat("EEE, MMM d", Locale.US);

    public static final SimpleDateFormat DATE_FORMAT_MEDIUM_DAY_ONLY = new SimpleDateFormat("EEE", Locale.US);

    public static final SimpleDateFormat HUB_DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS",
            Locale.US);
    public static final SimpleDateFormat HUB_DATE_FORMATTER_TZ = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS",
            Locale.US);
    public static final SimpleDateFormat EVENT_DATE_FORMATTER_APPENDED_TIMEZONE = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    public static final SimpleDateFormat ZULU_DATE_FORMATTER = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);

    public static final String[] DATE_PARSE_PATTERNS = { "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd zzz", "yyyy-MM-dd HH:mm:ss Z",
            "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyy-MM-dd", "EEE MMM d HH:mm:ss yyyy",
            "EEEE, dd-MMM-yy HH:mm:ss zzz", "EEE, dd MMM yyyy HH:mm:ss zzz" };

    private static final Date DEFAULT_TWO_DIGIT_YEAR_START;

    static {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar.set(2000, 0, 1, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        DEFAULT_TWO_DIGIT_YEAR_START = calendar.getTime();
    }

    /**
     * Formats the date (with time) in UTC for REST request URLs. IE: 2011-05-02T12:51:09Z
     *
     * @param theDate
     *            - the date to format.
     */
    public static String formatDatetimeForRESTURL(Date theDate) {
        return theDate == null ? null : localDateStringForDateAndFormat(theDate, PATTERN_REST_URL_DATETIME_DATEFORMAT,
                UTC_TZ);
    }

    /**
     * Formats the given {@link Date} using the {@link #PATTERN_READABLE_TIME_DATEFORMAT} pattern.
     *
     * @param theDate
     *            - the date to format.
     */
    public static String formatTimeOnly(Date theDate, TimeZone tz) {
        return formatTimeOnly(theDate, tz, false);
    }

    /**
     * Formats the given {@link Date} using the {@link #PATTERN_READABLE_TIME_DATEFORMAT} pattern.
     *
     * @param theDate       the date to format.
     * @param tz            The current timezone to use.
     * @param use24HourTime Whether or not this time should be displayed as 24 hour time. This parameter will be ignored if the user does not have
     *                      military time enabled.
     */
    static String formatTimeOnly(Date theDate, TimeZone tz, boolean use24HourTime) {

        if (theDate == null || tz == null) {
            return null;
        }

        // Uses the device locale, unlike the US-locale PATTERN_READABLE_TIME_DATEFORMAT field, so
        // the AM/PM text follows the locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());

        // Check if military(24HourTime) is enabled and discard it if the user doesn't have it on
        if (use24HourTime && isMilitaryTimeEnabled())
        {
            dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            dateFormat.setTimeZone(tz);
        }

        dateFormat.setTimeZone(tz);
        return dateFormat.format(theDate);
    }

    /**
     * Formats the given Date using the {@link #PATTERN_SCHEDULE_HOUR_DATEFORMAT}.
     *
     * @param theDate
     * 			the date to format.
     */
    public static String formatScheduleHour(Date theDate) {
        // This uses a shared static formatter in whatever zone it last had. Its zone is never set
        // here.
        return theDate == null ? null : PATTERN_SCHEDULE_HOUR_DATEFORMAT.format(theDate);
    }

    /**
     * Converts the given String into a {@link Date}, using one of {@link #DATE_PARSE_PATTERNS}
     *
     * @param dateString
     *            - the text date to attempt to parse to {@link Date}.
     * @return The {@link Date} object that corresponds to the given String.
     */
    public static Date stringToDate(String dateString) {

        if (dateString == null || dateString.length() == 0) {
            return null;
        }

        // A bare "yyyy-MM-ddTHH:mm:ss" string gets a trailing "Z" so the
        // "yyyy-MM-dd'T'HH:mm:ss'Z'" pattern can consume all of it. For example,
        // "2011-05-02T12:51:09" becomes "2011-05-02T12:51:09Z".
        Matcher matcher = DATE_PATTERN_NO_TIMEZONE.matcher(dateString);
        if (matcher.matches()) {
            dateString += "Z";
        }

        Date date = null;

        // Strips one pair of surrounding single quotes, so "'2011-05-02'" parses as "2011-05-02".
        // The length check stops a lone "'" from being treated as both the opening and the closing
        // quote.
        if ((dateString.length() > 1) && dateString.startsWith("'") && dateString.endsWith("'")) {
            dateString = dateString.substring(1, dateString.length() - 1);
        }

        // Patterns are tried in array order and the first one that consumes any input wins. A
        // parse that stops early still counts, so reordering DATE_PARSE_PATTERNS changes results.
        // A more general pattern placed earlier can accept a prefix and drop the rest of the
        // string.
        for (String dateFormat : DATE_PARSE_PATTERNS) {
            SimpleDateFormat dateParser = DateFormatHolder.formatFor(dateFormat);
            // Two-digit years, as in the "dd-MMM-yy" pattern, are read into the 100 years starting
            // on Jan 1 2000 UTC. So "99" becomes 2099, not 1999.
            dateParser.set2DigitYearStart(DEFAULT_TWO_DIGIT_YEAR_START);
            ParsePosition pos = new ParsePosition(0);
            date = dateParser.parse(dateString, pos);
            // With a ParsePosition, parse returns null instead of throwing. An index still at 0
            // means this pattern matched nothing.
            if (pos.getIndex() != 0) {
                return date;
            }
        }

        // If non one of the dates matched then return null instead of whatever the
        // <code>date</code> may have been (it could be an arbitrary value).
        date = null;

        return date;
    }

    /**
     * Parses a {@String} using the provided formats, and returns a {@Date}
     *
     * @param stringToParse
     *            the date {@String} to parse
     * @param timeZone
     *            the timeZone in which to interpret the pattern
     * @param patterns
     *            the formats to try when parsing the date
     *
     * @returns a {@Date}, parsed from the {@String} given the provided formats. If the date could not be parsed using any of the provided
     *          formats, returns null;
     */
    public static Date stringToDate(String stringToParse, TimeZone timeZone, String... patterns)
    {
        Date toReturn = null;

        for (String pattern : patterns)
        {
            // Passes false so a failed pattern is not logged one by one; only the final summary
            // warning below is logged. A null patterns array throws NullPointerException.
            toReturn = stringToDate(pattern, stringToParse, timeZone, false);

            if (toReturn != null)
            {
                break;
            }
        }

        if (toReturn == null)
        {
            CCLogger.warn(String.format("DateUtility.stringToDate : failed to parse date.  patterns : %s, string to parse : %s, ", Arrays.toString(patterns), stringToParse));
        }

        return toReturn;
    }

    /**
     * Parses a {@String} using the provided format, and returns a {@Date}
     *
     * @param pattern
     *            the format to try when parsing the date
     * @param stringToParse
     *            the date {@String} to parse
     * @param timeZone
     *            the timeZone in which to interpret the pattern
     *
     * @returns a {@Date}, parsed from the {@String} given the provided format. If the date could not be parsed using the provided format, returns
     *          null;
     */
    public static Date stringToDate(String pattern, String stringToParse, TimeZone timeZone)
    {
        return stringToDate(pattern, stringToParse, timeZone, true);
    }

    /**
     * Parses a {@String} using the provided format, and returns a {@Date}
     *
     * @param pattern
     *            the format to try when parsing the date
     * @param stringToParse
     *            the date {@String} to parse
     * @param timeZone
     *            the timeZone in which to interpret the pattern
     * @param logError
     *            a flag to control whether or not a log message is produced if the {@code pattern} fails to parse the given {@code stringToParse}
     *
     * @returns a {@Date}, parsed from the {@String} given the provided format. If the date could not be parsed using the provided format, returns
     *          null;
     */
    public static Date stringToDate(String pattern, String stringToParse, TimeZone timeZone, boolean logError)
    {
        Date parsedDate = null;

        if (pattern != null &&
                stringToParse != null &&
                timeZone != null)
        {
            // A new formatter is built per call, so this overload is thread-safe. It uses strict
            // parse(String), which throws ParseException if no prefix of the input matches the
            // pattern.
            SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.US);
            formatter.setTimeZone(timeZone);

            try
            {
                parsedDate = formatter.parse(stringToParse);
            }
            catch (ParseException e)
            {
                if (logError)
                {
                    CCLogger.warn(String.format("DateUtility.stringToDate : pattern : %s, string to parse : %s, exception : %s", pattern, stringToParse, e.getMessage()));
                }
            }
        }

        return parsedDate;
    }

    /**
     * Formats a {@link Date} as the short database date string (MM/dd/yyyy).
     *
     * @param theDate - the date to format.
     * @return the formatted date, or null if the given date is null.
     */
    public static String formatSqlRepresentationOfDate(final Date theDate) {
        return theDate == null ? null : LOCAL_DATABASE_DATE_SHORT_STRING_DATEFORMAT.format(theDate);
    }

    /**
     * @param date a string date
     * @param tz TimeZone from which the date was sent
     *
     * @return the medium formatted date in the given TimeZone.
     */
    public static String formatMediumDate(String date, TimeZone tz)
    {
        return StringUtility.isNullOrEmpty(date) ? null : formatMediumDate(SyncDateHelper.getDate(date, tz), tz);
    }

    public static String formatMediumDate(Date date, TimeZone tz)
    {
        if (date == null)
        {
            return null;
        }

        java.text.DateFormat mediumDateFormat = DateFormat.getMediumDateFormat(ApplicationDelegate.getContext());
        // The epoch marker is formatted in the context's default zone rather than tz, so its
        // calendar day does not shift with the event zone.
        if (!isDistantPast(date) && tz != null)
        {
            mediumDateFormat.setTimeZone(tz);
        }

        return mediumDateFormat.format(date);
    }

    public static boolean isDistantPast(Date date) {
        // Only the exact epoch instant (0 ms) counts as distant past; this is the "unknown date"
        // marker. A null date compares as 1, so it returns false.
        return (date != null ? date.compareTo(new Date(0)) : 1) == 0;
    }

    /**
     * Formats a local date string for the given date and format.
     *
     * @param date
     *            - the date to format.
     * @param dateFormat
     *            - the format to use.
     * @param zone
     *            - the time zone to format in.
     * @return The String date representation of the date with the given format.
     */
    public static String localDateStringForDateAndFormat(final Date date, final SimpleDateFormat dateFormat,
            TimeZone zone) {
        String toReturn = null;
        if (date != null && dateFormat != null) {
            // This changes the time zone on the caller's formatter, which is often one of the
            // shared static instances above. The zone stays set after the call returns. The static
            // SimpleDateFormat fields are not thread-safe if used from several threads at once.
            dateFormat.setTimeZone(zone);
            toReturn = dateFormat.format(date);
        }
        return toReturn;
    }

    /**
     * Generates a String that represents a valid timestamp. The timestamp is based off the given Date and format String.
     *
     * @param dateFormatPattern
     *            - the format String that defined the parameters/formatting of the date. This can be anything supported as a format string by
     *            Java's SimpleDateFormat.
     * @param dateToFormat
     *            - the date to format.
     * @return A String in the format given in the format argument, built using the dateToFormat object.
     */
    public static String formattedTimestamp(String dateFormatPattern, Date dateToFormat) {
        String toReturn = null;
        if (dateFormatPattern != null && dateToFormat != null) {
            // applyPattern, setTimeZone and format must run as one unit. Otherwise another thread
            // could swap the pattern or zone between these steps.
            synchronized (formatter) {
                formatter.applyPattern(dateFormatPattern);
                formatter.setTimeZone(Event.getSelectedEventTimeZone());
                toReturn = formatter.format(dateToFormat);
            }
        }

        return toReturn;
    }

    /**
     * Formats the given start and end timestamps in the selected Event's time zone.
     *
     * The method returns the start and end dates in the following format, separated by a hyphen: Wed, Jun 20, 8:00 AM - 10:00 AM
     * (the end date is only included when it falls on a different day).
     *
     * @param startTime - The start date string to translate.
     * @param endTime - The end date string to translate.
     */
    public static String formatDisplayableStartAndEndDate(String startTime, String endTime)
    {
        Date startDate = SyncDateHelper.getDate(startTime, Event.getSelectedEventTimeZone());
        Date endDate = SyncDateHelper.getDate(endTime, Event.getSelectedEventTimeZone());

        return formatDisplayableStartAndEndDate(startDate, endDate, Event.getSelectedEventTimeZone());
    }

    /**
     * Formats the given start and end dates in the given time zone.
     *
     * The method returns the start and end dates in the following format, separated by a hyphen: Wed, Jun 20, 8:00 AM - 10:00 AM
     * (the end date is only included when it falls on a different day).
     *
     * @param startDate - The start date to translate.
     * @param endDate - The end date to translate.
     * @param tz - the time zone to format in.
     */
    public static String formatDisplayableStartAndEndDate(Date startDate, Date endDate, TimeZone tz) {
        return formatDisplayableStartAndEndDate(startDate, endDate, tz, false);
    }

    /**
     * Formats the given start and end dates in the given time zone.
     *
     * The method returns the start and end dates in the following format, separated by a hyphen: Wed, Jun 20, 8:00 AM - 10:00 AM
     * (the end date is only included when it falls on a different day).
     *
     * @param startDate - The start date to translate.
     * @param endDate - The end date to translate.
     * @param tz - A {@link TimeZone} instance that the method will use to translate the given dates to a
     *            user displayable format. If null, UTC is used.
     * @param use24HourTime Whether or not this time should be displayed as 24 hour time. This parameter will be ignored if the user does not have
     *            military time enabled.
     */
    public static String formatDisplayableStartAndEndDate(Date startDate, Date endDate, TimeZone tz, boolean use24HourTime) {

        // A null zone falls back to UTC here. isOnDifferentDay would otherwise use the device
        // zone, so both dates are compared in the same zone they are printed in.
        if (tz == null) {
            tz = TimeZone.getTimeZone("UTC");
        }

        StringBuilder duration = new StringBuilder();

        // A start or end that is null or the epoch marker is shown as "?". For example: "? - 10:00
        // AM".
        if (startDate == null || isDistantPast(startDate)) {
            duration.append("?");
        } else {
            duration.append(formatDisplayableDate(startDate, tz)).append(", ");
            duration.append(formatTimeOnly(startDate, tz, use24HourTime));
        }
        duration.append(" - ");
        if (endDate == null || isDistantPast(endDate)) {
            duration.append("?");
        } else {
            // If the end date falls on a different day than the start date, include its date
            if (isOnDifferentDay(startDate, endDate, tz)) {
                duration.append(formatDisplayableDate(endDate, tz)).append(", ");
            }
            duration.append(formatTimeOnly(endDate, tz, use24HourTime));
        }
        return duration.toString();
    }

    /**
     * Generates a displayable date (weekday, month and day) using the best pattern for the device's locale.
     *
     * @param startDate - the {@link Date} to process.
     * @param tz - an instance of {@link TimeZone} that indicates the time zone to format in.
     * @return A new date string, e.g. Wed, Jun 20.
     */
    static String formatDisplayableDate(Date startDate, TimeZone tz)  {
        // Lets the platform reorder weekday, month and day for the device locale. The "EEE, MMM d"
        // skeleton may come out as "Wed, Jun 20" or as a localized order.
        String pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEE, MMM d");
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
        dateFormat.setTimeZone(tz);
        return dateFormat.format(startDate);
    }

    /**
     * Indicates whether the given start and end dates are NOT on the same day. Generates two separate {@link Calendar} instances using the given
     * startDate and endDate, and compares the two using {@link Calendar#get(int)}.
     *
     * @param startDate
     *            - the start date to compare.
     * @param endDate
     *            - the end date to compare.
     * @param tz
     * 			- the timeZone used to instantiate the Calendar objects. If this is null then the device's current time zone is used.
     * @return false if the given start and end dates are on the same day; true otherwise (including when either date is null).
     */
    private static boolean isOnDifferentDay(Date startDate, Date endDate, TimeZone tz) {
        boolean result = true;
        if (startDate != null && endDate != null) {
            Calendar start = Calendar.getInstance();
            if (tz == null) {
                tz = TimeZone.getDefault();
            }
            start.setTimeZone(tz);
            start.setTime(startDate);
            Calendar end = Calendar.getInstance();
            end.setTimeZone(tz);
            end.setTime(endDate);
            if (isSameDay(start, end)) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Formats the times of the given start and end dates in the selected Event's time zone.
     *
     * The method returns the start and end times in the following format, separated by a hyphen: 8:00 AM - 10:00 AM
     *
     * @param startDate - The start date to translate.
     * @param endDate - The end date to translate.
     */
    public static String formatDisplayableStartAndEndTime(Date startDate, Date endDate) {
        StringBuffer duration = new StringBuffer();
        if (startDate == null || isDistantPast(startDate)) {
            duration.append("?");
        } else {
            duration.append(formatTimeOnly(startDate, Event.getSelectedEventTimeZone(), false));
        }
        duration.append(" - ");
        if (endDate == null || isDistantPast(endDate)) {
            duration.append("?");
        } else {
            duration.append(formatTimeOnly(endDate, Event.getSelectedEventTimeZone(), false));
        }
        return duration.toString();
    }

    /**
     * Indicates whether the given date and the current day are the same.
     *
     * @param date - the date (or day) to check if it is today, in yyyy-MM-dd format.
     * @param timeZone - the timeZone of the date.
     * @return true if the date and the current day are the same day; false otherwise.
     */
    public static boolean isToday(String date, TimeZone timeZone) {
        boolean result = false;
        if (date != null && timeZone != null) {
            Calendar calendar = Calendar.getInstance(timeZone);
            // The string is parsed as a yyyy-MM-dd midnight in timeZone and compared with "now" in
            // that zone. Unparseable input returns false.
            Date time = stringToDate("yyyy-MM-dd", date, timeZone);
            if (time != null) {
                calendar.setTime(time);
                result = isToday(calendar);
            }
        }
        return result;
    }

    /**
     * Indicates whether the given calendar and the current day are the same.
     *
     * @param calendar - the calendar to check if it is today; its time zone is used to generate the 'current date' Calendar instance.
     * @return true if the calendar and the current day are the same day; false otherwise.
     */
    public static boolean isToday(Calendar calendar) {
        // "Now" is taken in the calendar's own zone so both sides compare day fields in the same
        // zone.
        return isSameDay(calendar, calendar != null ? Calendar.getInstance(calendar.getTimeZone()) : null);
    }

    public static boolean isYesterday(Calendar calendar) {

        Calendar yesterdayCal = calendar != null ? Calendar.getInstance(calendar.getTimeZone()) : null;
        boolean result;
        if (yesterdayCal == null) {
            result = false;
        } else {
            // This steps back one calendar day in the given calendar's zone, so a DST change does
            // not skew the result the way subtracting 24 hours would.
            yesterdayCal.add(Calendar.DATE, -1);
            result = isSameDay(calendar, yesterdayCal);
        }
        return result;
    }

    /**
     * Indicates whether the given dates are on the same day.
     *
     * @param cal1 - the date (or day) to check if it is the same as the second calendar instance day.
     * @param cal2 - the date (or day) to check if it is the same as the first calendar instance day.
     * @return true if the given dates are the same day; false otherwise.
     */
    public static boolean isSameDay(Calendar cal1, Calendar cal2) {
        boolean result = true;
        if (cal1 == null || cal2 == null) {
            result = false;
        } else {
            // Compares only day, month and year as read in each calendar's own zone. Calendars in
            // different zones can show different days for the same instant.
            if (cal1.get(Calendar.DATE) != cal2.get(Calendar.DATE) || cal1.get(Calendar.MONTH) != cal2.get(Calendar.MONTH)
                    || cal1.get(Calendar.YEAR) != cal2.get(Calendar.YEAR)) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Indicates whether the given calendar is in the current hour.
     *
     * @param calendar - the calendar to check; its time zone is used to generate the 'current time' Calendar instance.
     * @return true if the calendar is in the current hour of the current day; false otherwise.
     */
    public static boolean isCurrentHour(Calendar calendar) {
        boolean result = true;
        Calendar currentTime = calendar != null ? Calendar.getInstance(calendar.getTimeZone()) : null;
        if (calendar == null || currentTime == null) {
            result = false;
        } else {
            // The current time matches only when date and hour of day both match. For example,
            // 10:59 and 11:00 on the same day return false.
            if (calendar.get(Calendar.DATE) != currentTime.get(Calendar.DATE)
                    || calendar.get(Calendar.MONTH) != currentTime.get(Calendar.MONTH)
                    || calendar.get(Calendar.YEAR) != currentTime.get(Calendar.YEAR)
                    || calendar.get(Calendar.HOUR_OF_DAY) != currentTime.get(Calendar.HOUR_OF_DAY)) {
                result = false;
            }
        }
        return result;
    }

    public static ScheduleItem.TimeInterval getTimeInterval(Calendar calendar) {
        int interval = calendar.get(Calendar.MINUTE);
        ScheduleItem.TimeInterval timeInterval = null;

        // Minutes go into quarter-hour buckets: 0–14 gives 00, 15–29 gives 15, 30–44 gives 30 and
        // 45–59 gives 45. A null calendar throws NullPointerException.
        if (interval >= 0 && interval < 15) {
            timeInterval = ScheduleItem.TimeInterval.INTERVAL_00;
        } else if (interval >= 15 && interval < 30) {
            timeInterval = ScheduleItem.TimeInterval.INTERVAL_15;
        } else if (interval >= 30 && interval < 45) {
            timeInterval = ScheduleItem.TimeInterval.INTERVAL_30;
        } else if (interval >= 45 && interval <= 59) {
            timeInterval = ScheduleItem.TimeInterval.INTERVAL_45;
        }

        return timeInterval;
    }

    /**
     * Indicates the elapsed time, in seconds, between the given date and now.
     *
     * @param createdAt
     *            - the date to use as a basis to compute the elapse time to 'now'
     * @return the elapsed time, in seconds, between the given date and now in UTC time. NOTE: If the given 'createdAt' date value is in the future
     *         then this method will return a negative elapsed time value.
     */
    public static long getElapsedTimeInSecondsSinceCreation(Date createdAt) {
        return getElapsedTimeInSecondsSinceCreation(createdAt, false);
    }

    /**
     * Indicates the elapsed time, in seconds, between the given date and now.
     *
     * @param createdAt the date to use as a basis to compute the elapse time to 'now'.
     * @param round determine whether to round up seconds to the nearest 5th multiple.
     * @return The elapsed time, in seconds, between the given date and now in UTC time.
     *         NOTE: If the given 'createdAt' date value is in the future then this method
     *         will return a negative elapsed time value.
     */
    public static long getElapsedTimeInSecondsSinceCreation(Date createdAt, boolean round) {
        if (createdAt == null)
        {
            throw new InvalidParameterException("createdAt cannot be null.");
        }
        long notificationTime = createdAt.getTime();

        // get nummber of milliseconds since the notification was created, in UTC time, from 'now'
        long timeNow = getCalendarNowUTC().getTimeInMillis();

        // Time Duration in seconds since the notification was created
        long duration = (timeNow - notificationTime) / 1000;

        if (round) {
            // This rounds up to the next multiple of 5. For example, 12 s becomes 15 s, since
            // 5 + 12 - 2 = 15, and -12 s becomes -10 s, since 5 - 12 - 3 = -10.
            long remainder = (duration % 5 + 5) % 5;
            if (remainder != 0) {
                duration = (5 + duration) - remainder;
            }
        }
        return duration;
    }

    private static Calendar getCalendarNowUTC() {
        return Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Indicates the elapsed time, in minutes, between the given date and now.
     *
     * @param createdAt
     *            - the date to use as a basis to compute the elapse time to 'now'
     * @return the elapsed time, in minutes, between the given date and now in UTC time. NOTE: If the given 'createdAt' date value is in the future
     *         then this method will return a negative elapsed time value.
     */
    public static long getElapsedTimeInMinutesSinceCreation(Date createdAt) {
        if (createdAt == null)
        {
            throw new InvalidParameterException("createdAt cannot be null.");
        }
        long notificationTime = createdAt.getTime();

        // get nummber of milliseconds since the notification was created, in UTC time, from 'now'
        long timeNow = getCalendarNowUTC().getTimeInMillis();

        // Time Duration in minutes since the notification was created
        return (timeNow - notificationTime) / 1000 / 60;
    }

    /**
     * Indicates the elapsed time, in hours, between the given date and now.
     *
     * @param createdAt
     *            - the date to use as a basis to compute the elapse time to 'now'
     * @return the elapsed time, in hours, between the given date and now in UTC time. NOTE: If the given 'createdAt' date value is in the future
     *         then this method will return a negative elapsed time value.
     */
    public static long getElapsedTimeInHoursSinceCreation(Date createdAt) {
        if (createdAt == null)
        {
            throw new InvalidParameterException("createdAt cannot be null.");
        }
        long notificationTime = createdAt.getTime();

        // get nummber of milliseconds since the notification was created, in UTC time, from 'now'
        long timeNow = getCalendarNowUTC().getTimeInMillis();

        // Time Duration in hours since the notification was created
        return (timeNow - notificationTime) / 1000 / 60 / 60;
    }

    /**
     * Gets a string representation of when the inbox item was received with the following rules: If the time elapsed since the timestamp is less
     * than 1 hour, then we will show the # of minutes. If time elapsed since the timestamp is greater than or equal to 1 hour but less than 1
     * day, then we will show the # of hours. If the timestamp is from today, we will show the time. If the timestamp is from yesterday, we will
     * show the string "Yesterday". If the timestamp is from beyond yesterday, we will show the date.
     */
    public static String getElapsedTimeInSmartFormat(Date timestamp){
        // Throws InvalidParameterException for a null timestamp. A future timestamp gives negative
        // minutes, which falls into the "min" branch.
        long minsElapsed = getElapsedTimeInMinutesSinceCreation(timestamp);
        String timeElapsed = "";

        if (minsElapsed < 60) {
            String minsElapsedFormatSingluar = "%s min";
            String minsElapsedFormatPlural = "%s mins";
            timeElapsed = StringUtility.getFormattedStringForPluralNumbers(minsElapsed, minsElapsedFormatSingluar, minsElapsedFormatPlural);
        } else if (minsElapsed >= 60){
            long hoursElapsed = getElapsedTimeInHoursSinceCreation(timestamp);
            if (hoursElapsed < 24) {
                String hoursElapsedFormatSingluar = "%s hour";
                String hoursElapsedFormatPlural = "%s hours";
                timeElapsed = StringUtility.getFormattedStringForPluralNumbers(hoursElapsed, hoursElapsedFormatSingluar, hoursElapsedFormatPlural);
            } else if (hoursElapsed >= 24) {
                // 24 hours or more has passed, so this shows a time, "Yesterday", or a MM/dd/yyyy
                // date. isToday only ever matches in the device's zone here, because the Calendar
                // uses the default zone.
                timeElapsed = DateUtility.getTimestamp(timestamp);
            }
        }

        return timeElapsed;
    }

    private static String getTimestamp(Date timestamp) {
        String timeElapsed;
        // The day test uses the device's default zone. The time shown for today is formatted in
        // the selected event's zone, and the date shown for older items in the static short
        // formatter's zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(timestamp);
        if (DateUtility.isToday(calendar)) {
            timeElapsed = DateUtility.formatTimeOnly(timestamp,
                    Event.getSelectedEventTimeZone(), false);
        } else if (DateUtility.isYesterday(calendar)) {
            timeElapsed = "Yesterday";
        } else {
            timeElapsed = DateUtility.formatSqlRepresentationOfDate(timestamp);
        }
        return timeElapsed;
    }

    /**
     * Compute the difference between {@link Date} and another {@code otherDate} {@link Date}.
     *
     * @param date
     * 			the {@link Date}
     * @param otherDate
     * 			the other {@link Date}
     * @return the difference, in minutes, between the two {@link Date}s.
     */
    public static int differenceInMinutes(Date date, Date otherDate)
    {
        if (date == null || otherDate == null)
        {
            throw new InvalidParameterException("Neither date nor other Date can be null");
        }
        long differenceInMilliseconds = date.getTime() - otherDate.getTime();
        // Returns the absolute difference, truncated to whole minutes. For example, 119,999 ms
        // gives 1. The cast to int overflows for gaps beyond about 4,085 years.
        return (int) (Math.abs(differenceInMilliseconds) / 60000L);
    }

    /**
     * Returns the start date/time of a custom activity in the event's time zone. If the given date is today, the current time is used
     * instead; the minutes are then rounded up to the next 15 minute interval.
     *
     * @return The start date of a custom activity, rounded up to the next 15 minute interval.
     */
    public static Date getCustomActivityStartDateTime(Date currentDate, TimeZone eventTimeZone)
    {
        Calendar cal = Calendar.getInstance(eventTimeZone);
        cal.setTime(currentDate);
        // On the current day, start from the current time
        boolean isToday = isToday(cal);
        // For today, the start is moved to the current time in the event zone. Other days keep the
        // given time of day.
        if (isToday)
        {
            cal.setTime(Calendar.getInstance(eventTimeZone).getTime());
        }
        int minute = cal.get(Calendar.MINUTE);
        if (minute >= 45)
        {
            // At minute 45 or later the time rolls to the next full hour. Calendar.HOUR is the
            // 12-hour field, but a lenient Calendar carries 11+1 into the next half-day or day.
            // Seconds and milliseconds are never cleared.
            cal.set(Calendar.HOUR, cal.get(Calendar.HOUR) + 1);
            cal.set(Calendar.MINUTE, 0);
        }
        else
        {
            // This rounds up to the next quarter hour. For example, 7 min gives 7/15 = 0, which
            // has a remainder so becomes 1, giving minute 15. Exactly 30 stays 30.
            int quarterHour = minute / 15;
            if (minute % 15 > 0)
            {
                quarterHour++;
            }
            cal.set(Calendar.MINUTE, quarterHour * 15);
        }
        return cal.getTime();
    }

    public static String formatTodayDate()
    {
        Date today = new Date();
        StringBuilder builder = new StringBuilder(ApplicationDelegate.getContext().getString(R.string.today));
        builder.append(", ");
        builder.append(formatMediumDate(today,TimeZone.getDefault()));
        return builder.toString();
    }

    public static String formatDateToDeviceTimezone(Date value) {
        // This reuses the shared static formatter and resets its zone to the device default on
        // every call. A null value is passed straight to format.
        SimpleDateFormat formatter = DATE_ONLY_FORMATTER_DB_DEVICE_TIMEZONE;
        formatter.setTimeZone(TimeZone.getDefault());
        return formatter.format(value);
    }

    public static boolean isMilitaryTimeEnabled() {
        return android.text.format.DateFormat.is24HourFormat(ApplicationDelegate.getContext());
    }

    public final static class DateFormatHolder {

        /**
         * Each thread keeps its own cache of parsers because SimpleDateFormat is not thread-safe.
         * The map is held through a SoftReference, so the garbage collector may clear it under
         * memory pressure. formatFor then rebuilds it.
         */
        private final static ThreadLocal<SoftReference<Map<String, SimpleDateFormat>>> THREADLOCAL_FORMATS = new ThreadLocal<SoftReference<Map<String, SimpleDateFormat>>>() {

            @Override
            protected SoftReference<Map<String, SimpleDateFormat>> initialValue() {
                return new SoftReference<Map<String, SimpleDateFormat>>(new HashMap<String, SimpleDateFormat>());
            }

        };

        public static SimpleDateFormat formatFor(String pattern) {
            SoftReference<Map<String, SimpleDateFormat>> ref = THREADLOCAL_FORMATS.get();
            Map<String, SimpleDateFormat> formats = ref.get();
            // The soft reference can be cleared at any time. This replaces the cleared map with a
            // new one and stores it for later calls on this thread.
            if (formats == null) {
                formats = new HashMap<String, SimpleDateFormat>();
                THREADLOCAL_FORMATS.set(new SoftReference<Map<String, SimpleDateFormat>>(formats));
            }

            SimpleDateFormat format = formats.get(pattern);
            if (format == null) {
                format = new SimpleDateFormat(pattern, Locale.US);
                // Every cached parser reads in UTC, so a pattern with no zone field, such as
                // "yyyy-MM-dd HH:mm:ss", is taken as a UTC time. Callers share these instances
                // within a thread, so changing the zone here changes it for all of them.
                format.setTimeZone(TimeZone.getTimeZone("UTC")); // set zulu/GMT
                formats.put(pattern, format);
            }
            return format;
        }
    }
}
