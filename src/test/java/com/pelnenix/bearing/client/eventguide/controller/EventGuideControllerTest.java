package com.pelnenix.bearing.client.eventguide.controller;

import static com.pelnenix.bearing.client.eventguide.controller.GuideHome.addItem;
import static com.pelnenix.bearing.client.eventguide.controller.GuideHome.button;
import static com.pelnenix.bearing.client.eventguide.controller.GuideHome.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.pelnenix.appSr1E4rJug1.R;
import com.pelnenix.bearing.client.eventdirectory.DirectoryKit;
import com.pelnenix.bearing.client.model.UserGroup;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.bearing.client.view.DashboardLayout;
import com.pelnenix.bearing.client.view.LaunchAreaPageIndicator;
import com.pelnenix.bearing.client.view.LaunchAreaPaginationView;
import com.pelnenix.view.LoadableImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventGuideControllerTest {

    @Test
    public void homeShowsTheViewableItemsInSequenceOrderPagedWithTheIndicator() throws Exception {
        GuideHome.download();
        GuideHome.sql("CREATE TABLE group_restrictions (entity_table_name TEXT, entity_record_oid TEXT, group_oid TEXT)");
        GuideHome.sql("CREATE TABLE user_groups (oid TEXT)");
        // Invitations (li3) is kept to a group the user is not in, Activity Feed (li4) to one of the user's.
        for (String[] restriction : new String[][]{{"li3", "speakers"}, {"li4", "speakers"}, {"li4", "staff"}}) {
            insert("group_restrictions", "entity_table_name", "launch_items", "entity_record_oid", restriction[0], "group_oid", restriction[1]);
        }
        UserGroup.updateUserGroupOids(Collections.singletonList("staff"));
        for (int i = 20; i >= 5; i--) {
            addItem("x" + i, "Extra " + i, "nx://activities", i);
        }
        addItem("x0", "Welcome", "nx://activities", 0);

        EventGuideController home = GuideHome.open();

        DashboardLayout dashboard = (DashboardLayout) home.findViewById(R.id.dashboard);
        List<CharSequence> names = new ArrayList<>();
        for (int i = 0; i < dashboard.getChildCount(); i++) {
            names.add(dashboard.getChildAt(i).getContentDescription());
        }
        assertEquals(Arrays.<CharSequence>asList("Welcome", "Schedule", "My Schedule", "Activity Feed", "Extra 5"), names.subList(0, 5));
        assertEquals(20, names.size());

        int pages = dashboard.getPages();
        assertTrue(pages > 1);
        LaunchAreaPageIndicator indicator = (LaunchAreaPageIndicator) home.findViewById(R.id.page_indicator);
        assertEquals(View.VISIBLE, indicator.getVisibility());
        assertEquals("arrows around one dot per page", pages + 2, indicator.getChildCount());
        assertArrowsAndActiveDot(indicator, View.INVISIBLE, View.VISIBLE, 0);

        LaunchAreaPaginationView area = (LaunchAreaPaginationView) home.findViewById(R.id.launch_area);
        area.scrollTo(area.getWidth() * (pages - 1), 0);
        assertArrowsAndActiveDot(indicator, View.VISIBLE, View.INVISIBLE, pages - 1);
    }

    private static void assertArrowsAndActiveDot(LaunchAreaPageIndicator indicator, int left, int right, int page) {
        int count = indicator.getChildCount();
        assertEquals(left, indicator.getChildAt(0).getVisibility());
        assertEquals(right, indicator.getChildAt(count - 1).getVisibility());
        for (int i = 1; i < count - 1; i++) {
            float alpha = indicator.getChildAt(i).findViewById(R.id.circle_indicator).getAlpha();
            assertEquals("dot " + (i - 1), i - 1 == page ? 1f : .5f, alpha, 0.001f);
        }
    }

    @Test
    public void aTapOpensTheUrlsScreenWithItsParametersOrTheSignInWhenLocked() throws Exception {
        GuideHome.download();
        String url = "nx://detail?tableName=activities&oid=ac1";
        addItem("x0", "Keynote", url, 0);
        EventGuideController home = GuideHome.open();

        button(home, "Keynote").performClick();

        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(Uri.parse(url), started.getData());
        assertEquals("activities", started.getStringExtra("tableName"));
        assertEquals("ac1", started.getStringExtra("oid"));
        assertEquals("Keynote", started.getStringExtra("launch_item_display_name"));

        // Invitations needs a sign-in: signed out, the event's login page opens instead.
        button(home, "Invitations").performClick();
        started = shadowOf(home).getNextStartedActivity();
        assertEquals("https", started.getData().getScheme());
        assertNull(started.getStringExtra("launch_item_display_name"));
    }

    @Test
    public void anIconNotOnTheDeviceIsDownloadedOnceFromItsUrlAndShown() throws Exception {
        GuideHome.download();
        // The event's theme names the feed icon by the stand-in's url.
        Files.write(new File(FileManager.getEventAssetAbsolutePath(GuideHome.EVENT), "theme.json").toPath(), ("{\"feed\": {\"path\": "
                + "\"feed_remote.png\", \"uri\": \"https://hub.pelnenix.com/client/v3/events/evCurrent1/icon-:size.png\"}}").getBytes());

        EventGuideController home = GuideHome.open();

        LoadableImageView feed = icon(home, "Activity Feed");
        DirectoryKit.waitFor(() -> feed.getDrawable() != null);
        File downloaded = new File(feed.getLoadable().getAssetPath());
        assertTrue(downloaded.getPath(), downloaded.getPath().endsWith("drawable-mdpi/feed_remote.png") && downloaded.isFile());

        // Opened again, the home shows the stored file at once.
        EventGuideController again = Robolectric.buildActivity(EventGuideController.class).setup().get();
        assertNotNull(icon(again, "Activity Feed").getDrawable());
    }

    @Test
    public void theIconPacksIconThatTheDownloadedThemeNamesShows() throws Exception {
        GuideHome.download();
        EventGuideController home = GuideHome.open();
        assertNotNull(icon(home, "Schedule").getDrawable());
    }

    private static LoadableImageView icon(EventGuideController home, String displayName) {
        return (LoadableImageView) button(home, displayName).findViewById(R.id.launch_button_icon);
    }
}
