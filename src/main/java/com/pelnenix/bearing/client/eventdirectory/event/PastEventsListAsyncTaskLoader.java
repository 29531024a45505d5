package com.pelnenix.bearing.client.eventdirectory.event;

import android.content.Context;
import android.text.TextUtils;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LightWeightEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists past events: merges server pages with downloaded hidden events from the local database
 * that have already ended.
 */
class PastEventsListAsyncTaskLoader extends DownloadedEventsListAsyncTaskLoader {

    PastEventsListAsyncTaskLoader(Context context, String url) {
        super(context, url);
    }

    @Override
    protected String getNextPageUrl(JSONObject links) {
        // Past results page backwards through the "prev" link; an empty string means there are no
        // more pages.
        return links.isNull("prev") ? "" : links.optString("prev");
    }

    @Override
    protected List<Object> insertDownloadedEventAndAddSectionHeader(JSONArray rawResult, boolean hasNextPage) {
        List<Object> mergedList = new ArrayList<Object>();
        // merges the downloaded hidden events from the database with the server results
        if(rawResult != null) {
            int rawJsonLength = rawResult.length();
            Calendar prevCal = null;
            // Element 0 of the page is the lower bound for the database query, and it is only
            // applied when another page follows.
            LightWeightEvent lowerBoundEvent = rawResult.length()>0 ? LightWeightEvent.fromJSON(rawResult.optJSONObject(0)) : null;
            List<Event> dbEvents = getDownloadedHiddenEventsForPage(getLastEvent(), hasNextPage ? lowerBoundEvent : null);
            // Walks the server page from the last element to the first, so events are added in the
            // order opposite to the JSON array.
            for (int i = rawJsonLength - 1; i >= 0; i--) {
                LightWeightEvent dataEvent = LightWeightEvent.fromJSON(rawResult.optJSONObject(i));
                // merge in the db event until the db event appears behind the data event
                while (dbEvents.size() > 0) {
                    LightWeightEvent dbEvent = LightWeightEvent.fromEvent(dbEvents.get(0));
                    // Database events ordered ahead of the current server event are added first;
                    // the loop stops at the first one that is not.
                    if (dbEvent.compareTimeOrderOfLightWeightEvent(dataEvent) == 1) {
                        prevCal = addEventToList(mergedList, dbEvent, prevCal);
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
                prevCal = addEventToList(mergedList, dbEvent, prevCal);
            }
        }
        return mergedList;
    }

    /*
        returns the downloaded hidden events that fall within the given bounds
    */
    List<Event> getDownloadedHiddenEventsForPage(LightWeightEvent upperBoundEvent, LightWeightEvent lowerBoundEvent) {
            // construct a where statement with hidden events
        return getDownloadedEventsForPage(
                upperBoundEvent,
                lowerBoundEvent,
                String.format("%s = '1'", "is_hidden"));
    }

    @Override
    protected List<Event> getDownloadedEventsForPage(
            LightWeightEvent upperBoundEvent,
            LightWeightEvent lowerBoundEvent,
            String statement) {
        // Past means end_date is before now; the dates are compared as strings, so the stored
        // format must sort in time order.
        String now = getCurrentDate();

        //  we want "end date < now" as opposed to "start date > now and end date < now"
        String where = String.format("%s < '%s'", "end_date", now);
        String lowerBoundEventWhereClause =  null;
        String upperBoundEventWhereClause = null;
        if(lowerBoundEvent != null) {
            // The bounds compare start_date first and use end_date only to break ties between
            // events with the same start.
            lowerBoundEventWhereClause = String.format("%s > '%s' OR (%s == '%s' AND %s >= '%s')",
                    "start_date", lowerBoundEvent.getStartDateAsString(),
                    "start_date", lowerBoundEvent.getStartDateAsString(),
                    "end_date", lowerBoundEvent.getEndDateAsString());
        }
        if(upperBoundEvent != null) {
            upperBoundEventWhereClause = String.format("%s < '%s' OR ( %s == '%s' AND %s < '%s')",
                    "start_date", upperBoundEvent.getStartDateAsString(),
                    "start_date", upperBoundEvent.getStartDateAsString(),
                    "end_date", upperBoundEvent.getEndDateAsString());
        }

        if(lowerBoundEvent != null) {
            where += " AND (" + lowerBoundEventWhereClause + ")";
        }
        if(upperBoundEvent != null) {
            where += " AND (" + upperBoundEventWhereClause + ")";
        }
        // A signed-out user sees only published events.
        if(!AuthenticationHelper.isAuthenticated()) {
            where += String.format(" AND ( %s = '1')", "published");
        }

        if(!TextUtils.isEmpty(statement)) {
            where += " AND ("+statement+")";
        }

        // Newest first, which matches the order the merge loop expects.
        String orderBy = String.format("%s DESC, %s DESC", "start_date", "end_date");

        // pull all the matching records from the database; no limit is applied here,
        // the results are merged with the data events afterwards
        return Event.findByCriteria(
                Event.class,
                String.format("%s = '1' AND (%s)", "is_downloaded", where),
                orderBy);
    }

}
