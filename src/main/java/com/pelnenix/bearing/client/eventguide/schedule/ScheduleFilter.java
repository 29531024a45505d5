package com.pelnenix.bearing.client.eventguide.schedule;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * What a schedule list is filtered on, read from (and written back to) the query of an nx url,
 * e.g. nx://activities?track=tr1&amp;other=Bookmarked. Query parameters:
 * <ul>
 * <li>day: a date (yyyy-MM-dd); sessions starting that day</li>
 * <li>track: a track oid; sessions of that track</li>
 * <li>content: a tag oid; sessions with that tag</li>
 * <li>member: a speaker oid; sessions of that speaker</li>
 * <li>other: "Bookmarked"; the sessions the user bookmarked</li>
 * </ul>
 * Other parameters of the url (such as tab) are kept as they are.
 */
public class ScheduleFilter {

    static final String DAY = "day";
    static final String TRACK = "track";
    static final String CONTENT = "content";
    static final String MEMBER = "member";
    static final String OTHER = "other";

    /**
     * The value of the other filter that keeps the bookmarked sessions.
     */
    static final String OTHER_BOOKMARKED = "Bookmarked";

    private final Uri baseUri;
    private String dayFilter;
    private String trackFilter;
    private String contentFilter;
    private String memberFilter;
    private String otherFilter;

    /**
     * @param filterQueryString an nx url whose query names the filter (may name none)
     */
    public ScheduleFilter(String filterQueryString) {
        // A null url is read as one that names no filter.
        Uri uri = Uri.parse(filterQueryString == null ? "" : filterQueryString);
        // An opaque url has no readable query: getQueryParameter would throw on it. Such a url is
        // kept as the base with no filter.
        if (uri.isHierarchical()) {
            dayFilter = valueOf(uri, DAY);
            trackFilter = valueOf(uri, TRACK);
            contentFilter = valueOf(uri, CONTENT);
            memberFilter = valueOf(uri, MEMBER);
            String other = valueOf(uri, OTHER);
            // Any case of "bookmarked" is accepted and stored as "Bookmarked". Any other value
            // drops the other part.
            otherFilter = OTHER_BOOKMARKED.equalsIgnoreCase(other) ? OTHER_BOOKMARKED : null;

            // The filter parameters are left out of the base so getFilterQueryString does not
            // write them twice. Other parameters are copied back with all their values.
            Uri.Builder builder = uri.buildUpon().clearQuery();
            for (String name : uri.getQueryParameterNames()) {
                if (!isFilterParameter(name)) {
                    for (String value : uri.getQueryParameters(name)) {
                        builder.appendQueryParameter(name, value);
                    }
                }
            }
            baseUri = builder.build();
        } else {
            baseUri = uri;
        }
    }

    private static String valueOf(Uri uri, String name) {
        String value = uri.getQueryParameter(name);
        // An empty value counts as absent: "?track=" names no track.
        return TextUtils.isEmpty(value) ? null : value;
    }

    private static boolean isFilterParameter(String name) {
        return DAY.equals(name) || TRACK.equals(name) || CONTENT.equals(name) || MEMBER.equals(name)
                || OTHER.equals(name);
    }

    /**
     * @return the url this filter was read from, with the filter as it is now
     */
    public String getFilterQueryString() {
        Uri.Builder builder = baseUri.buildUpon();
        append(builder, DAY, dayFilter);
        append(builder, TRACK, trackFilter);
        append(builder, CONTENT, contentFilter);
        append(builder, MEMBER, memberFilter);
        append(builder, OTHER, otherFilter);
        return builder.build().toString();
    }

    private static void append(Uri.Builder builder, String name, String value) {
        if (value != null) {
            builder.appendQueryParameter(name, value);
        }
    }

    /**
     * @return true when the filter names anything
     */
    public boolean hasFilter() {
        return dayFilter != null || trackFilter != null || contentFilter != null || memberFilter != null
                || otherFilter != null;
    }

    /**
     * Drops every part of the filter.
     */
    public void clearAllFilter() {
        dayFilter = null;
        trackFilter = null;
        contentFilter = null;
        memberFilter = null;
        otherFilter = null;
    }

    /**
     * Appends the filter's condition on the schedule view's columns, its parts joined by AND, and
     * adds its values to the selection arguments. Appends nothing when the filter is empty.
     */
    public void buildFilterQuery(StringBuilder builder, List<String> selectionArgs) {
        List<String> conditions = new ArrayList<String>();
        if (dayFilter != null) {
            // The date part of start_datetime is compared, so dayFilter must be yyyy-MM-dd, e.g.
            // "2019-05-14".
            conditions.add("strftime('%Y-%m-%d', start_datetime) = ?");
            selectionArgs.add(dayFilter);
        }
        if (trackFilter != null) {
            conditions.add("track_oid = ?");
            selectionArgs.add(trackFilter);
        }
        if (contentFilter != null) {
            conditions.add("tag_oid = ?");
            selectionArgs.add(contentFilter);
        }
        if (memberFilter != null) {
            conditions.add("speaker_oid = ?");
            selectionArgs.add(memberFilter);
        }
        if (otherFilter != null) {
            // This part adds no argument. The arguments stay in the order of their placeholders.
            conditions.add("bookmark_oid IS NOT NULL");
        }
        // An empty list joins to "", so the caller adds its own WHERE or AND only when hasFilter
        // is true.
        builder.append(TextUtils.join(" AND ", conditions));
    }

    /**
     * @return the date the filter keeps (yyyy-MM-dd), or null
     */
    public String getDayFilter() {
        return dayFilter;
    }

    /**
     * @return the oid of the track the filter keeps, or null
     */
    public String getTrackFilter() {
        return trackFilter;
    }

    /**
     * Sets the track the filter keeps; null drops that part.
     */
    void setTrackFilter(String trackOid) {
        // An empty or null oid, such as the "All tracks" row's null oid, drops the track part.
        trackFilter = TextUtils.isEmpty(trackOid) ? null : trackOid;
    }

    /**
     * @return the oid of the tag the filter keeps, or null
     */
    public String getContentFilter() {
        return contentFilter;
    }

    /**
     * @return the oid of the speaker the filter keeps, or null
     */
    public String getMemberFilter() {
        return memberFilter;
    }

    /**
     * @return the other filter as it is shown ("Bookmarked"), or null
     */
    public String getOtherFilter() {
        return otherFilter;
    }

    /**
     * Keeps only the bookmarked sessions, or drops that part.
     */
    void setBookmarkedFilter(boolean bookmarked) {
        otherFilter = bookmarked ? OTHER_BOOKMARKED : null;
    }
}
