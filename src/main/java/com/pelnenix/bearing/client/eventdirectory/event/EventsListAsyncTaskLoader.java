/*
 * Loads a paged list of events as one flat List<Object>, where each Calendar marks a month section
 * header and each LightWeightEvent is a row. loadInBackground fetches nextUrl when
 * shouldQueryServer allows, takes the next page URL from the response links and hands the events
 * array to the subclass; otherwise it returns cachedEvents. deliverResult appends each new page to
 * cachedData, drops a leading header that repeats the last month, and remembers the last event.
 * onStartLoading redelivers cached data, registers the observer and restarts from the first page
 * when content changed or nothing is cached, while loadNextPage forces a load that continues from
 * nextUrl.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.model.LightWeightEvent;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.date.DateUtility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Abstract class to load a list of events from API
 */
abstract class EventsListAsyncTaskLoader extends AsyncTaskLoader<List<Object>> {
    /**
     * Rows gathered across all pages so far; null means nothing has been delivered since the last
     * reset.
     */
    List<Object> cachedData;

    private final String firstPageUrl;
    /**
     * URL of the page to fetch next; null or empty means there are no more pages, which is what
     * hasMore reports.
     */
    private String nextUrl;

    private Exception exception;
    private LightWeightEvent lastLightWeightEvent;

    EventsListAsyncTaskLoader(Context context, String url) {
        super(context);

        // The preview flag is fixed into the first-page URL, while the access token is added on
        // each request, so next-page links from the server get the token too.
        firstPageUrl = appendPreviewParam(url);
        nextUrl = firstPageUrl;
    }

    protected void registerContentObserver() {
    }

    protected void unregisterContentObserver() {
    }

    @Override
    public List<Object> loadInBackground() {
        if (shouldQueryServer()) {
            // A blocking GET is acceptable here because AsyncTaskLoader runs loadInBackground on a
            // worker thread.
            CompassHttpResult result = CompassHttpClient.getInstance().synchronousGet(appendAccessToken(nextUrl));

            if (result != null && result.getError() == null) {
                if (result.getResult() != null) {
                    JSONObject json = (JSONObject) result.getResult().getObject();

                    JSONObject links = json.optJSONObject("links");
                    // A response without a links object leaves nextUrl empty, which ends paging.
                    nextUrl = links != null ? getNextPageUrl(links) : "";

                    JSONArray rawEventsData = json.optJSONArray("events");
                    if (rawEventsData != null) {
                        // hasMorePages is true only when the response gave a non-empty next link.
                        return insertDownloadedEventAndAddSectionHeader(rawEventsData, !TextUtils.isEmpty(nextUrl));
                    }
                }
            } else {
                // A null result records no exception and falls through to return null with nextUrl
                // unchanged, so a later loadNextPage requests the same page again.
                exception = null;
                if (result != null && result.getError() != null) {
                    exception = result.getError().getException();
                    // Clearing nextUrl makes hasMore false after an error, so no further page is
                    // requested.
                    nextUrl = null;
                    return null;
                }
            }
        } else {
            // Fall back to the cached events when the server is not queried
            exception = null;
            nextUrl = null;
            // The cached branch returns the whole list in one load, so nextUrl is cleared to
            // report no more pages.
            return this.cachedEvents();
        }

        return null;
    }

    protected abstract List<Object> insertDownloadedEventAndAddSectionHeader(JSONArray rawEvents, boolean hasMorePages);

    @Override
    public void onContentChanged() {
        if (isStarted()) {
            // Reset only while started so the reload that super.onContentChanged forces begins at
            // the first page; when stopped, the pending change is handled by takeContentChanged in
            // onStartLoading.
            resetCachedResult();
        }
        super.onContentChanged();
    }

    protected List<Object> cachedEvents() {
        return Collections.emptyList();
    }

    /**
     * @return true if the events should be loaded from the server
     */
    protected boolean shouldQueryServer() {
        // By default the server is queried whenever the device is online.
        return NetworkAvailabilityCheck.isOnline();
    }

    String appendPreviewParam(String url) {
        if (AuthenticationHelper.isAuthenticated() && !TextUtils.isEmpty(url)) {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            builder.appendQueryParameter("preview", "true");
            return builder.toString();
        }

        return url;
    }

    String appendAccessToken(String url) {
        if (AuthenticationHelper.isAuthenticated() && !TextUtils.isEmpty(url)) {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            builder.appendQueryParameter("access_token", User.getInstance().getAccessToken());
            return builder.toString();
        }

        return url;
    }


    protected String getNextPageUrl(@NonNull JSONObject links) {
        // An explicit JSON null for next is mapped to an empty string, so hasMore reports that no
        // page follows.
        return links.isNull("next") ? "" : links.optString("next");
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();

        if (cachedData != null) {
            // Rows already loaded are delivered right away, so a restarted screen shows them
            // without waiting for a load.
            super.deliverResult(cachedData);
        }

        registerContentObserver();

        // The reset comes before forceLoad so the new load starts from the first page and
        // deliverResult replaces the list instead of appending to it.
        if (takeContentChanged() || cachedData == null) {
            resetCachedResult();
            forceLoad();
        }
    }

    protected void resetCachedResult() {
        cachedData = null;

        nextUrl = firstPageUrl;
        exception = null;
        lastLightWeightEvent = null;
    }

    @Override
    protected void onReset() {
        super.onReset();
        // The observer is removed only on reset, not on stop, so changes while stopped still set
        // the content-changed flag for the next start.
        unregisterContentObserver();
    }

    @Override
    public void deliverResult(List<Object> data) {

        if (cachedData == null) {
            // First delivery after a reset takes the page as it is, including null.
            cachedData = data;
        } else if (data != null && data.size() > 0) {
            Calendar lastCalendar = getLastEvent() != null ? getLastEvent().getStartDate() : null;
            // This relies on every page starting with a Calendar header, which addEventToList
            // produces when its previous date is null.
            Calendar newCalendar = (Calendar) data.get(0);

            // If the next event from new data has the same month and year as the last item of
            // current data, remove the duplicated section header
            if (isSameMonthYear(lastCalendar, newCalendar)) {
                // For example, when the last cached event starts in May and the new page opens
                // with a May header of the same year, that header is dropped so May is not shown
                // twice.
                data.remove(0);
            }

            List<Object> list = new ArrayList<>(cachedData);
            list.addAll(data);
            cachedData = list;
        }

        if (cachedData != null && cachedData.size() > 0) {
            // The list always ends with an event because each header is added just before an
            // event, so this cast holds.
            lastLightWeightEvent = (LightWeightEvent) cachedData.get(cachedData.size() - 1);
        }

        super.deliverResult(cachedData);
    }

    public boolean hasMore() {
        return !TextUtils.isEmpty(nextUrl);
    }

    String getCurrentDate() {
        // Formats the current moment for the device time zone.
        return DateUtility.formatDateToDeviceTimezone(Calendar.getInstance().getTime());
    }

    Calendar addEventToList(List<Object> list, LightWeightEvent event, @Nullable Calendar eventDate) {
        Calendar startDate = event.getStartDate();

        // isSameMonthYear is false for a null previous date, so the first event of a list always
        // gets a header.
        if (!isSameMonthYear(eventDate, startDate)) {
            list.add(startDate);
        }

        list.add(event);

        return startDate;
    }

    void loadNextPage() {
        // No reset here, so the load continues from nextUrl and deliverResult appends the page.
        forceLoad();
    }

    boolean isSameMonthYear(Calendar calendar, Calendar calendarToCompare) {
        // A null first argument gives false; the second argument must not be null.
        return calendar != null && calendar.get(Calendar.YEAR) == calendarToCompare.get(Calendar.YEAR) &&
                calendar.get(Calendar.MONTH) == calendarToCompare.get(Calendar.MONTH);
    }

    LightWeightEvent getLastEvent() {
        return lastLightWeightEvent;
    }
}
