/*
 * Runs the guide's search screen in a Robolectric sandbox. Each test downloads and opens the
 * guide, then starts SearchActivity from a search url. It waits for the fragment's cursor and lays
 * the list out at a fixed size so that rows exist as child views. It then checks the section
 * headers and titles, a row's subtitle, the detail a click opens, or the empty view.
 */
package com.pelnenix.bearing.client.eventguide.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.appSr1E4rJug1.R;
import com.pelnenix.bearing.client.eventdirectory.DirectoryKit;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.controller.GuideHome;
import com.pelnenix.bearing.client.eventguide.detail.DetailActivity;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Test
    public void resultsOfSeveralTablesShowUnderTheirSectionsAndARowOpensItsDetail() throws Exception {
        // The query matches rows in two tables, so the results come under two headers, one for
        // each table.
        ListView list = search("ro");

        assertEquals(Arrays.asList("# Sessions", "Hands-on Robolectric", "Platform Roadmap", "# Locations", "Room 2"), rows(list));

        // Position 1 is the first result below the "# Sessions" header. Clicking it must start
        // DetailActivity with a url that names the row's table and oid.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("nx://detail?tableName=activities&oid=ac7", detail.getDataString());
    }

    @Test
    public void aPersonShowsWithTheJobTitleOfTheirContactCard() throws Exception {
        ListView list = search("hall");

        assertEquals(Arrays.asList("# People", "Grace Hallberg", "# Locations", "Main Hall"), rows(list));
        TextView subtitle = (TextView) list.getChildAt(1).findViewById(R.id.list_item_subtitle);
        // The subtitle is filled in after the row is shown, so its text is read only once it
        // becomes visible.
        DirectoryKit.waitFor(() -> subtitle.getVisibility() == View.VISIBLE);
        assertEquals("CTO, Acme Cloud", subtitle.getText().toString());
    }

    @Test
    public void noMatchAndAnOrganizationOfAnotherGroupShowTheEmptyResult() throws Exception {
        // The second query matches only a sponsor that is restricted to a group. The user is in no
        // group here, so that query also has no rows.
        for (String query : new String[]{"zzz", "initech"}) {
            ListView list = search(query);
            assertEquals(query, 0, list.getCount());
            // The empty view sits beside the list, so it is found through the list's parent.
            assertEquals(query, View.VISIBLE, ((View) list.getParent()).findViewById(android.R.id.empty).getVisibility());
        }
    }

    /**
     * Set in openTheGuide before each test; search passes it to the intent builder.
     */
    private EventGuideController home;
    /**
     * Replaced by each search call, so shadowOf(activity) reads what the latest search started.
     */
    private SearchActivity activity;

    @Before
    public void openTheGuide() throws Exception {
        // The event must be downloaded before the guide can be opened on it.
        GuideHome.download();
        home = GuideHome.open();
    }

    /** Opens the guide's search for the query as its url does and waits for the results. */
    private ListView search(String query) throws Exception {
        Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(home, "nx://search?search=" + query);
        activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        FullTextSearchFragment fragment = (FullTextSearchFragment) activity.getSupportFragmentManager().findFragmentByTag("centerFragment");
        // The adapter has no rows until its cursor is loaded, so the list is read only after that.
        DirectoryKit.waitFor(() -> fragment.adapter.getCursor() != null);
        ListView list = fragment.getListView();
        // A ListView makes no child views until it is measured and laid out, so without this
        // getChildAt would return null. At 2000 pixels tall, every row of these results gets a
        // view.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 2000);
        return list;
    }

    /** The list's rows: a header as "# text", a result by its title. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // Headers are plain objects, shown by their text. Results are cursors placed on their
            // row, and column 3 holds the title.
            rows.add(item instanceof Cursor ? ((Cursor) item).getString(3) : "# " + item);
        }
        return rows;
    }
}
