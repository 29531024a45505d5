package com.pelnenix.bearing.client.eventguide.list.multilevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.pelnenix.bearing.client.eventdirectory.DirectoryKit;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.controller.GuideHome;
import com.pelnenix.bearing.client.eventguide.list.loader.PagedListLoader;
import com.pelnenix.bearing.client.model.ListTemplate;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MultiLevelListTest {

    /**
     * Set by open; each test calls open before it reads this field.
     */
    private MultiLevelListActivity activity;

    @Test
    public void theSpeakersItemOpensItsTitledListInLetterSectionsAndScrollingLoadsTheNextPage() throws Exception {
        GuideHome.download();
        EventGuideController home = GuideHome.open();
        GuideHome.button(home, "Speakers").performClick();
        // The intent is captured rather than followed, so open can check which activity it
        // targets.
        Intent intent = shadowOf(home).getNextStartedActivity();

        ListView list = open(intent);

        assertEquals("Speakers", activity.getTitle().toString());
        // 41 rows are 16 letter headers (A to P) plus the first page of 25 speakers.
        assertEquals(41, list.getCount());
        List<String> rows = rows(list);
        assertEquals(Arrays.asList("# A", "Nina Abbott", "Jonas Adler", "Sara Ahmed", "# B"), rows.subList(0, 5));
        assertEquals(Arrays.asList("# A", "# B", "# C", "# D", "# E", "# F", "# G", "# H", "# I", "# J", "# K", "# L", "# M", "# N", "# O", "# P"), headers(rows));
        // Rows are the JSONObjects from listItem, so fields besides the title, such as subtitle,
        // are read straight from the row.
        assertEquals("CTO, Acme Cloud", ((JSONObject) list.getItemAtPosition(rows.indexOf("Grace Hallberg"))).getString("subtitle"));

        // The second page adds 9 rows, 4 new letter headers and 5 speakers, taking 41 to 50.
        scrollToTheEnd(list, 50);
        assertEquals(Arrays.asList("# Q", "Liam Quinn", "# S", "Anna Schmidt", "Joao Silva", "# T", "Aiko Tanaka", "# W", "Felix Weber"),
                rows(list).subList(41, 50));
    }

    @Test
    public void theUrlsParametersBindTheScriptAndASectionGoesOnAcrossPages() throws Exception {
        GuideHome.download();
        // Speakers (with a job title) first, then guests by last name; the one named by "skip" left out.
        GuideHome.insert("list_templates", "oid", "lt9", "list_level", "1", "javascript",
                "function listParams(bind) { return {title: bind.heading, tableName: 'people'} }\n"
                + "function listQuery(bind) { return {sql: 'SELECT display_name, job_title FROM people WHERE display_name <> ?"
                + " ORDER BY job_title IS NULL, last_name', args: [bind.skip]} }\n"
                + "function listItem(row) { return {title: row.display_name, sectionTitle: row.job_title ? 'Speakers' : 'Guests'} }");
        // Percent-encoded url values reach bind decoded: heading becomes the title and skip the
        // excluded name.
        ListView list = open(new IntentBuilder().buildBaseActivityIntentFromNxUrl(DirectoryKit.context(),
                "nx://multiLevelList?oid=lt9&heading=Who%27s%20here&skip=Felix%20Weber"));

        assertEquals("Who's here", activity.getTitle().toString());
        assertEquals("2 headers and the first 25 rows", 27, list.getCount());

        // The next page brings 4 more rows and no header, because the Guests section that ended
        // page one goes on. The headers therefore stay at two, and 27 + 4 = 31.
        scrollToTheEnd(list, 31);
        List<String> rows = rows(list);
        assertEquals(Arrays.asList("# Speakers", "# Guests"), headers(rows));
        assertEquals(Arrays.asList("Chidi Okafor", "Liam Quinn", "Anna Schmidt", "Joao Silva", "Aiko Tanaka"), rows.subList(26, 31));
        // Loader id 1 is the list's paged loader; after the last page it reports that no further
        // page loads.
        assertFalse("no page after the last", ((PagedListLoader) (Object) activity.getSupportLoaderManager().getLoader(1)).loadNextPage());
    }

    @Test
    public void aTemplateWhoseScriptFailsShowsTheEmptyList() throws Exception {
        GuideHome.download();
        // The script stops mid-object, so evaluating it fails.
        GuideHome.insert("list_templates", "oid", "lt9", "list_level", "1", "javascript", "function listParams(bind) { return {title: 'Broken' ");
        ListView list = open(new IntentBuilder().buildBaseActivityIntentFromNxUrl(DirectoryKit.context(), "nx://multiLevelList?oid=lt9"));

        // A failing script leaves zero rows and shows the android.R.id.empty view instead of
        // crashing the screen.
        assertEquals(0, list.getCount());
        assertEquals(View.VISIBLE, activity.findViewById(android.R.id.empty).getVisibility());
    }

    @Test
    public void theListModelLeavesItsPageWhereItIsForTheNextAndEqualsAModelOfTheSameTemplate() throws Exception {
        GuideHome.download();
        ListTemplate speakers = SyncObject.findFirstByOid(ListTemplate.class, "lt1");
        JavaScriptListQueryCursorModel first = new JavaScriptListQueryCursorModel(speakers, new HashMap<String, Object>());
        first.loadWithMore(false);
        first.getNextPage(); // a next page asked for and dropped
        // The second request returns a model for the same next page as the dropped one, so asking
        // does not move first's page.
        JavaScriptListQueryCursorModel next = (JavaScriptListQueryCursorModel) first.getNextPage();
        // The next model's count is cumulative: the 25 rows of page one plus the 5 remaining
        // speakers.
        next.loadWithMore(false);
        assertEquals("the 25 speakers of the first page and the 5 after them", 30, next.getRecordCount());
        ((JavaScriptListQueryCursorModel) first.cleanDuplicate()).closeCursor(); // closed before it loads

        // A fresh lt1 model with empty parameters is found in a set holding first, even though
        // first has loaded, so equality and hash cannot rest on loaded state.
        assertTrue(new HashSet<>(Arrays.asList(first)).contains(new JavaScriptListQueryCursorModel(speakers, new HashMap<String, Object>())));
        GuideHome.insert("list_templates", "oid", "lt9", "list_level", "1", "javascript",
                "function listParams(bind) { return {tableName: 'people'} }");
        // This model is built with null parameters from a script that sets no title, and equals
        // must still work on it.
        JavaScriptListQueryCursorModel untitled = new JavaScriptListQueryCursorModel(SyncObject.findFirstByOid(ListTemplate.class, "lt9"), null);
        assertEquals(untitled, untitled);
    }

    /**
     * Checking the target class first makes a wrong route fail here instead of at the cast.
     * Waiting until no loader runs puts the first page in the list before the method returns.
     */
    private ListView open(Intent intent) throws Exception {
        assertEquals(MultiLevelListActivity.class.getName(), intent.getComponent().getClassName());
        activity = Robolectric.buildActivity(MultiLevelListActivity.class, intent).setup().get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        DirectoryKit.waitFor(() -> !activity.getSupportLoaderManager().hasRunningLoaders());
        return list;
    }

    /** Lays the list out on its last row, which asks for the next page, and waits for the rows. */
    private static void scrollToTheEnd(ListView list, int rows) throws Exception {
        // Selecting the last row and laying out at a fixed 320x480 makes the list bind that row,
        // which asks for the next page. waitFor then blocks until the expected total count is
        // reached.
        list.setSelection(list.getCount() - 1);
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 480);
        DirectoryKit.waitFor(() -> list.getCount() == rows);
    }

    /** The list's rows: a header as "# text", an item by its title. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // Section headers are the items that are not JSONObjects and show as their string form
            // after "# "; a JSONObject without a title gives an empty string.
            rows.add(item instanceof JSONObject ? ((JSONObject) item).optString("title") : "# " + item);
        }
        return rows;
    }

    private static List<String> headers(List<String> rows) {
        List<String> headers = new ArrayList<>();
        for (String row : rows) {
            // Keeps the header rows in list order, so a repeated or reordered section shows in the
            // assertion.
            if (row.startsWith("# ")) {
                headers.add(row);
            }
        }
        return headers;
    }
}
