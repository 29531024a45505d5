/*
 * Builds search results by merging one page of server results with locally downloaded hidden
 * events whose name matches the search term. The constructor reads the term once from the url's
 * search query parameter, and every page reuses it. Each page is bounded above by getLastEvent()
 * and, when another page follows, below by this page's last server event. Database events are
 * therefore spliced only into the page whose time span they fall in. Events already present in the
 * server results, matched by oid, are not added twice.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LightWeightEvent;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

class SearchEventsListAsyncTaskLoader extends EventsListAsyncTaskLoader {

    private String searchTerm;
    /**
     * Reads the search term from the "search" query parameter of the url, if any.
     *
     * @param context
     * @param dataRelativeUrl the url of the first page
     */
    SearchEventsListAsyncTaskLoader(Context context, String dataRelativeUrl) {
        super(context,  dataRelativeUrl);
        // A null or empty url leaves searchTerm null. The database lookup then returns an empty
        // list, and the result is the server events alone.
        if(!TextUtils.isEmpty(dataRelativeUrl)) {
            searchTerm = Uri.parse(dataRelativeUrl).getQueryParameter("search");
        }
    }

    @Override
    protected List<Object> insertDownloadedEventAndAddSectionHeader(JSONArray rawResult, boolean hasNextPage) {
        List<Object> mergedList = new ArrayList<Object>();
        if(rawResult != null) {
            int rawJsonLength = rawResult.length();
            Calendar prevCal = null;
            // The last server event marks the page's far edge. It is passed as the lower bound
            // only when hasNextPage is true, so the final page takes every remaining matching
            // database event beyond the upper bound.
            LightWeightEvent lowerBoundEvent =  rawResult.length() > 0 ? LightWeightEvent.fromJSON(rawResult.optJSONObject(rawJsonLength - 1)) : null;
            List<Event> dbEvents = getDownloadedHiddenEventsThatMatchSearchTermForPage(getLastEvent(), hasNextPage ? lowerBoundEvent : null, searchTerm);
            Set<String> processedServerEventOids = new HashSet<String>();
            // Server events are walked in their given order. Before each one, every leading
            // database event that compares as 1 against it is emitted. Example: server [A, B] and
            // database [X, Y], where X compares as 1 against A, and Y does not against A but does
            // against B, gives X, A, Y, B. prevCal is carried from each addEventToList call into
            // the next.
            for (int i = 0; i < rawJsonLength; i++) {
                LightWeightEvent dataEvent = LightWeightEvent.fromJSON(rawResult.optJSONObject(i));
                // The set holds the oids of server events up to and including the current one;
                // after the loop it holds all of them for the tail step.
                processedServerEventOids.add(dataEvent.getOid());
                // merge in the db event until the db event appears behind the data event
                while (dbEvents.size() > 0) {
                    LightWeightEvent dbEvent = LightWeightEvent.fromEvent(dbEvents.get(0));
                    if (dbEvent.compareTimeOrderOfLightWeightEvent(dataEvent) == 1) {
                        // we add this event only if it hasn't already been added from the server results
                        if(!processedServerEventOids.contains(dbEvent.getOid())) {
                            prevCal = addEventToList(mergedList, dbEvent, prevCal);
                        }
                        dbEvents.remove(0);
                    }
                    else {
                        break;
                    }
                }
                prevCal = addEventToList(mergedList, dataEvent, prevCal);
            }
            /* everything left in dbEvents appear after the data events and should be in the list */
            for (int i = 0; i < dbEvents.size(); i++) {
                LightWeightEvent dbEvent = LightWeightEvent.fromEvent(dbEvents.get(i));
                if(!processedServerEventOids.contains(dbEvent.getOid())) {
                    prevCal = addEventToList(mergedList, dbEvent, prevCal);
                }
            }
        }
        return mergedList;
    }

    /*
        returns the downloaded hidden events that match the search term and fall within the given bounds
    */
    List<Event> getDownloadedHiddenEventsThatMatchSearchTermForPage(LightWeightEvent upperBoundEvent, LightWeightEvent lowerBoundEvent, String searchTerm) {
        return getDownloadedEventsThatMatchSearchTermForPage(
                upperBoundEvent,
                lowerBoundEvent,
                searchTerm,
                String.format("%s = '1'", "is_hidden"));
    }

    private List<Event> getDownloadedEventsThatMatchSearchTermForPage(
            LightWeightEvent upperBoundEvent,
            LightWeightEvent lowerBoundEvent,
            String _searchTerm,
            String statement) {

        List<Event> matching;
        if(TextUtils.isEmpty(_searchTerm)) {
            matching = new ArrayList<Event>();
        }
        else {
            // The search term is never written into this string. The where clause carries the
            // bounded LIKE statement, and the value from getBoundedLikeValue is passed separately
            // as a selection argument.
            String where = String.format("%s = '1' AND %s%s",
                    "is_downloaded",
                    "name",
                    DatabaseQueryHelper.getBoundedLikeStatement());


            String lowerBoundEventWhereClause = null;
            String upperBoundEventWhereClause = null;
            if (lowerBoundEvent != null) {
                // Dates are compared as strings. The lower bound keeps events that start after it,
                // or that start at the same time and end at or after it. The upper bound keeps
                // events that start before it, or that start at the same time and end strictly
                // before it. So an event equal to the upper bound is excluded, and one equal to
                // the lower bound is kept.
                lowerBoundEventWhereClause = String.format("%s > '%s' OR (%s == '%s' AND %s >= '%s')",
                        "start_date", lowerBoundEvent.getStartDateAsString(),
                        "start_date", lowerBoundEvent.getStartDateAsString(),
                        "end_date", lowerBoundEvent.getEndDateAsString());
            }
            if (upperBoundEvent != null) {
                upperBoundEventWhereClause = String.format("%s < '%s' OR ( %s == '%s' AND %s < '%s')",
                        "start_date", upperBoundEvent.getStartDateAsString(),
                        "start_date", upperBoundEvent.getStartDateAsString(),
                        "end_date", upperBoundEvent.getEndDateAsString());
            }

            if (lowerBoundEvent != null) {
                where += " AND (" + lowerBoundEventWhereClause + ")";
            }
            if (upperBoundEvent != null) {
                where += " AND (" + upperBoundEventWhereClause + ")";
            }
            if(!AuthenticationHelper.isAuthenticated()) {
                where += String.format(" AND ( %s = '1')", "published");
            }

            if(!TextUtils.isEmpty(statement)) {
                where += " AND ("+statement+")";
            }

            String orderBy = String.format("%s DESC, %s DESC", "start_date", "end_date");
            matching = Event.findByCriteria(
                    Event.class,
                    where,
                    new String[]{DatabaseQueryHelper.getBoundedLikeValue(_searchTerm)},
                    orderBy);
        }

        return matching;
    }
}
