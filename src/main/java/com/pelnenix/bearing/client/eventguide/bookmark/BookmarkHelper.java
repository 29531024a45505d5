package com.pelnenix.bearing.client.eventguide.bookmark;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterContext;

/**
 * Bookmark helpers shared by the screens that bookmark entities.
 */
public class BookmarkHelper {

    /**
     * Records a bookmark change in the analytics. Only a created bookmark is tracked; removing one
     * logs nothing.
     *
     * @param isBookmarked true when a bookmark was created, false when one was removed
     * @param context      where the user bookmarked from (detail page, list, ...)
     * @param tableName    the table of the bookmarked entity
     * @param oid          the oid of the bookmarked entity
     */
    public static void logMetric(boolean isBookmarked, TrackedParameterContext context, String tableName, String oid) {
        // Only EVENT_BOOKMARK_CREATED is ever sent from here; the table name and oid pass through
        // unchanged.
        if (isBookmarked) {
            AnalyticsEngine.logBookmarkMetrics(TrackedActionType.EVENT_BOOKMARK_CREATED, context, tableName, oid);
        }
    }
}
