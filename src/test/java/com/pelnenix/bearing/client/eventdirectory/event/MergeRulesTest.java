package com.pelnenix.bearing.client.eventdirectory.event;

import static com.pelnenix.bearing.client.eventdirectory.DirectoryKit.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.pelnenix.bearing.client.model.LightWeightEvent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The rules the lists rest on: downloaded hidden events merged into a page in time order within
 * the page's bounds; paging ends on an error. (Following next/prev: the list jobs.)
 */
@RunWith(RobolectricTestRunner.class)
public class MergeRulesTest {

    /** A directory page of events, each given as oid, start day and end day. */
    private static JSONArray page(Object... oidStartEnd) throws Exception {
        JSONArray page = new JSONArray();
        for (int i = 0; i < oidStartEnd.length; i += 3) {
            page.put(new JSONObject().put("oid", oidStartEnd[i]).put("name", oidStartEnd[i]).put("type", "public")
                    .put("start_date", day((Integer) oidStartEnd[i + 1])).put("end_date", day((Integer) oidStartEnd[i + 2])));
        }
        return page;
    }

    private static List<String> oids(List<Object> rows) {
        // Drops month headers and keeps event oids in row order.
        return rows.stream().filter(LightWeightEvent.class::isInstance).map(e -> ((LightWeightEvent) e).getOid()).collect(Collectors.toList());
    }

    @Test
    public void currentPagesTakeTheHiddenEventsUpToTheirLastEventAndLaterPagesTheRest() throws Exception {
        launch();
        storeDownloaded("ended", "ended", true, -3, -1); // never: ended
        storeDownloaded("public", "public", false, 4, 5); // never: the Hub lists it
        storeDownloaded("h1", "h1", true, 2, 3);
        storeDownloaded("tie", "tie", true, 10, 12); // same days as the page's last: this page, once
        storeDownloaded("later", "later", true, 20, 21);
        // With a null URL, nothing is fetched. Only the merge is exercised.
        CurrentAndFutureEventsListAsyncTaskLoader loader = new CurrentAndFutureEventsListAsyncTaskLoader(context(), null);

        // true marks the first page.
        List<Object> first = loader.insertDownloadedEventAndAddSectionHeader(page("s1", 0, 1, "s2", 10, 12), true);
        assertEquals(asList("s1", "h1", "s2", "tie"), oids(first));
        // Delivering the first page makes the next merge take only the hidden events left after
        // it. Here "later" (day 20) goes ahead of s3 (day 30).
        loader.deliverResult(first);
        assertEquals(asList("later", "s3"), oids(loader.insertDownloadedEventAndAddSectionHeader(page("s3", 30, 31), false)));
    }

    @Test
    public void pastPagesRunNewestFirstWithTheHiddenEventsDownToTheirOldestEvent() throws Exception {
        launch();
        storeDownloaded("current", "current", true, -1, 1); // never: not ended
        storeDownloaded("h1", "h1", true, -20, -19);
        storeDownloaded("tie", "tie", true, -30, -29); // same days as the page's oldest: this page, once
        storeDownloaded("older", "older", true, -40, -39);
        PastEventsListAsyncTaskLoader loader = new PastEventsListAsyncTaskLoader(context(), null);

        List<Object> first = loader.insertDownloadedEventAndAddSectionHeader(page("s1", -30, -29, "s2", -10, -9), true);
        // By start day, newest first: s2 at -10, h1 at -20, s1 at -30, then "tie" at -30.
        assertEquals(asList("s2", "h1", "s1", "tie"), oids(first));
        loader.deliverResult(first);
        assertEquals(asList("older", "s0"), oids(loader.insertDownloadedEventAndAddSectionHeader(page("s0", -50, -49), false)));
    }

    @Test
    public void aPageThatFailsEndsPaging() throws Exception {
        launch();
        // This page request fails. Paging must end instead of retrying the same page.
        CurrentAndFutureEventsListAsyncTaskLoader loader = new CurrentAndFutureEventsListAsyncTaskLoader(context(), DIRECTORY + "directory?window=all");
        // The load runs off the main thread, and null is its result for a failed page.
        assertNull(inBackground(loader::loadInBackground));
        assertFalse(loader.hasMore());
    }
}
