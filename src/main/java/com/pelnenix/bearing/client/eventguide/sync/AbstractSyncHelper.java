package com.pelnenix.bearing.client.eventguide.sync;

import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.date.DateUtility;

import java.util.Date;

/**
 * Base of the sync helpers: the sync dates kept as settings of the selected event, and the date
 * the Hub gave with its last answer.
 */
public abstract class AbstractSyncHelper {

    private static final String TAG = AbstractSyncHelper.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SYNC;

    /**
     * The form of a stored sync date, in UTC; it sorts as the dates do.
     */
    private static final String SETTING_DATE_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

    private Date lastResponseDate;

    /**
     * Returns the date the Hub gave (its Date header) with the last answer that had one, or null.
     */
    public Date getLastResponseDate() {
        return lastResponseDate;
    }

    protected void setLastResponseDate(Date lastResponseDate) {
        this.lastResponseDate = lastResponseDate;
    }

    /**
     * Returns the date stored in the selected event's setting of that name, or null when there is
     * none or it is not a date.
     */
    protected Date fetchSyncEventSetting(String settingName) {
        Date date = DateUtility.stringToDate(EventSetting.settingValueForName(settingName));
        if (DEBUG) {
            CCLogger.log(TAG, "fetchSyncEventSetting", String.format("%s = %s", settingName, date));
        }
        return date;
    }

    /**
     * Stores the date (in UTC) as the selected event's setting of that name. A null date leaves
     * the setting as it is, so an answer without a date never loses the last sync date.
     */
    public static void persistSyncEventSetting(String settingName, Date date) {
        // Leaving the setting untouched keeps the previous sync date as the base of the next sync.
        if (date == null) {
            CCLogger.warn(TAG, "persistSyncEventSetting", String.format("no date to store for %s; it is kept as it was", settingName));
            return;
        }
        String value = DateUtility.DateFormatHolder.formatFor(SETTING_DATE_PATTERN).format(date);
        EventSetting.saveSettingValueForName(value, settingName);
        if (DEBUG) {
            CCLogger.log(TAG, "persistSyncEventSetting", String.format("%s = %s", settingName, value));
        }
    }
}
