/*
 * Builds each page of the current and upcoming event list by merging the server's page with
 * locally downloaded hidden events in time order. The local query is bounded by the previous
 * page's last event and, when another page follows, by this page's last event, so each local event
 * lands on exactly one page. It keeps only events ending today or later, only published ones for
 * signed-out users, and sorts them in the same start-then-end order the merge relies on.
 */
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

class CurrentAndFutureEventsListAsyncTaskLoader extends DownloadedEventsListAsyncTaskLoader {

    CurrentAndFutureEventsListAsyncTaskLoader(Context context, String urlString) {
        super(context, urlString);
    }

    /**
     * For each server event, queued local events that compare as earlier are emitted first, then
     * the server event, and leftover local events go last. headerDate is threaded through every
     * addEventToList call so consecutive calls share it. Example: local D1 earlier than server S1
     * and local D2 equal to S1 give D1, S1, D2.
     */
    protected List<Object> insertDownloadedEventAndAddSectionHeader(JSONArray jsonArray, boolean hasNextPage) {
        List<Object> listObjects = new ArrayList<>();
        if (jsonArray != null) {
            int jsonArrayCount = jsonArray.length();
            Calendar headerDate = null;
            LightWeightEvent newestEvent = null;
            // An empty page leaves newestEvent null, so the local query has no upper bound.
            if (jsonArray.length() > 0) {
                JSONObject jsonObject = jsonArray.optJSONObject(jsonArrayCount - 1);
                newestEvent = LightWeightEvent.fromJSON(jsonObject);
            }
            // On the last page (no next page) the upper bound is dropped, so every remaining local
            // hidden event after getLastEvent lands here.
            List<Event> downloadedEventList = getDownloadedHiddenEventsForPage(getLastEvent(), hasNextPage ? newestEvent : null);

            for (int i = 0; i < jsonArrayCount; i++) {
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                LightWeightEvent lightWeightEvent = LightWeightEvent.fromJSON(jsonObject);

                while (downloadedEventList.size() > 0) {
                    LightWeightEvent downloadedEvent = LightWeightEvent.fromEvent(downloadedEventList.get(0));
                    int timeOrder = downloadedEvent.compareTimeOrderOfLightWeightEvent(lightWeightEvent);
                    // Only a strictly earlier result (-1) emits the local event, so ties place the
                    // server event first.
                    if (timeOrder != -1) {
                        break;
                    }
                    headerDate = addEventToList(listObjects, downloadedEvent, headerDate);
                    downloadedEventList.remove(0);
                }

                headerDate = addEventToList(listObjects, lightWeightEvent, headerDate);
            }

            for (int i = 0; i < downloadedEventList.size(); i++) {
                LightWeightEvent lightWeightEvent = LightWeightEvent.fromEvent(downloadedEventList.get(i));
                headerDate = addEventToList(listObjects, lightWeightEvent, headerDate);
            }
        }
        return listObjects;
    }

    /**
     * Restricts the local query to rows whose is_hidden column equals 1.
     */
    List<Event> getDownloadedHiddenEventsForPage(LightWeightEvent first, LightWeightEvent last) {
        return getDownloadedEventsForPage(first, last, String.format("%s = '1'", "is_hidden"));
    }

    @Override
    protected List<Event> getDownloadedEventsForPage(LightWeightEvent first, LightWeightEvent last, String hiddenQuery) {
        // Today and after.
        String todayString = getCurrentDate();
        String endDateCriteria = String.format("%s >= '%s'", "end_date", todayString);

        String firstCriteria = null;
        String lastCriteria = null;

        if (first != null) {
            firstCriteria = String.format("%s > '%s' OR (%s == '%s' AND %s > '%s')",
                    "start_date", first.getStartDateAsString(),
                    "start_date", first.getStartDateAsString(),
                    "end_date", first.getEndDateAsString());
        }

        if (last != null) {
            lastCriteria = String.format("%s < '%s' OR (%s == '%s' AND %s <= '%s')",
                    "start_date", last.getStartDateAsString(),
                    "start_date", last.getStartDateAsString(),
                    "end_date", last.getEndDateAsString());
        }

        String mainWhere = endDateCriteria;
        if (first != null) {
            mainWhere += " AND (" + firstCriteria + ")";
        }
        if (last != null) {
            mainWhere += " AND (" + lastCriteria + ")";
        }
        // Signed-out users only get local events whose published column equals 1.
        if (!AuthenticationHelper.isAuthenticated()) {
            mainWhere += String.format(" AND ( %s = '1')", "published");
        }
        if (!TextUtils.isEmpty(hiddenQuery)) {
            mainWhere += " AND (" + hiddenQuery + ")";
        }

        // Same start-then-end order that the merge in insertDownloadedEventAndAddSectionHeader
        // expects.
        String orderByCriteria = String.format("%s ASC, %s ASC", "start_date", "end_date");
        String whereCriteria = String.format("%s = '1' AND (%s)", "is_downloaded", mainWhere);

        return Event.findByCriteria(Event.class, whereCriteria, orderByCriteria);
    }
}
