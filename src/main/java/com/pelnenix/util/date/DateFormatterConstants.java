package com.pelnenix.util.date;

import java.util.TimeZone;

/**
 * Constants shared by the date formatting code.
 */
public interface DateFormatterConstants {

    /**
     * The UTC time zone, used for dates sent to and read from the Hub.
     */
    TimeZone UTC_TZ = TimeZone.getTimeZone("UTC");
}
