/*
 * Robolectric tests of the event guide home: which launch items its dashboard shows and in what
 * order, how the page indicator follows scrolling, what a tap on an item starts, and how item
 * icons load. Each test first downloads evCurrent1, then edits the event database through insert
 * or addItem or rewrites theme.json, and only then calls GuideHome.open, so the home sees those
 * changes when it opens. Icon tests compare the top-left pixel of a view's bitmap with
 * EVENT_COLOUR. pixel gives 0 for any drawable that is not a BitmapDrawable, so a default or
 * absent image never matches.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import static com.pelnenix.bearing.client.eventguide.controller.GuideHome.addItem;
import static com.pelnenix.bearing.client.eventguide.controller.GuideHome.button;
import static com.pelnenix.bearing.client.eventguide.controller.GuideHome.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.pelnenix.appSr1E4rJug1.R;
import com.pelnenix.bearing.client.account.LoginPromptFragment;
import com.pelnenix.bearing.client.eventdirectory.DirectoryKit;
import com.pelnenix.bearing.client.eventguide.detail.DetailActivity;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.model.UserGroup;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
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
        // Invitations (li3) is kept to a group the user is not in, Activity Feed (li4) to one of the user's.
        for (String[] restriction : new String[][]{{"li3", "speakers"}, {"li4", "speakers"}, {"li4", "staff"}}) {
            // Each triple becomes one group_restrictions row: li3 is tied only to speakers, li4 to
            // both speakers and staff, so once the user is in staff li4 stays visible and li3 is
            // hidden.
            insert("group_restrictions", "entity_table_name", "launch_items", "entity_record_oid", restriction[0], "group_oid", restriction[1]);
        }
        // The user's groups are set to staff alone before open, so the home sees them when it
        // builds the dashboard.
        UserGroup.updateUserGroupOids(Collections.singletonList("staff"));
        // The event's own items take sequences 1 to 8 (Speakers 5, My Notes 8).
        for (int i = 24; i >= 9; i--) {
            addItem("x" + i, "Extra " + i, "nx://activities", i);
        }
        // Sequence 0 is below the event's own items, so Welcome is expected first.
        addItem("x0", "Welcome", "nx://activities", 0);

        EventGuideController home = GuideHome.open();

        DashboardLayout dashboard = (DashboardLayout) home.findViewById(R.id.dashboard);
        List<CharSequence> names = new ArrayList<>();
        for (int i = 0; i < dashboard.getChildCount(); i++) {
            names.add(dashboard.getChildAt(i).getContentDescription());
        }
        // Worked count: Welcome, then five of the event's items (Invitations is hidden), then
        // Extra 9; the total of 22 is 1 Welcome plus 5 event items plus 16 extras numbered 9 to
        // 24.
        assertEquals(Arrays.<CharSequence>asList("Welcome", "Schedule", "My Schedule", "Activity Feed", "Speakers", "My Notes", "Extra 9"),
                names.subList(0, 7));
        assertEquals("Extra 24", names.get(names.size() - 1));
        assertEquals(22, names.size());

        int pages = dashboard.getPages();
        assertTrue(pages > 1);
        LaunchAreaPageIndicator indicator = (LaunchAreaPageIndicator) home.findViewById(R.id.page_indicator);
        assertEquals(View.VISIBLE, indicator.getVisibility());
        // For example, a two-page dashboard gives 4 children: left arrow, two dots, right arrow.
        assertEquals("arrows around one dot per page", pages + 2, indicator.getChildCount());
        // On the first page the left arrow is hidden, the right arrow is shown, and dot 0 is
        // active.
        assertArrowsAndActiveDot(indicator, View.INVISIBLE, View.VISIBLE, 0);

        LaunchAreaPaginationView area = (LaunchAreaPaginationView) home.findViewById(R.id.launch_area);
        // Scrolling by whole page widths reaches the last page, which should swap which arrows
        // show and move the active dot.
        area.scrollTo(area.getWidth() * (pages - 1), 0);
        assertArrowsAndActiveDot(indicator, View.VISIBLE, View.INVISIBLE, pages - 1);
    }

    /**
     * Children 0 and count - 1 are the arrows and the children between them are dots, so child i
     * holds dot i - 1; the active dot must have alpha 1 and every other dot 0.5, within 0.001.
     */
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

        // The tap should start DetailActivity with the url as its data, each query parameter
        // copied into an extra of the same name, and the item's display name.
        button(home, "Keynote").performClick();

        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Uri.parse(url), started.getData());
        assertEquals("activities", started.getStringExtra("tableName"));
        assertEquals("ac1", started.getStringExtra("oid"));
        assertEquals("Keynote", started.getStringExtra("launch_item_display_name"));

        // Invitations needs a sign-in: signed out, the home asks to sign in and opens no screen;
        // the prompt's button opens the event's login page.
        button(home, "Invitations").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Null means the locked item started nothing; the Keynote start was already taken from the
        // queue by getNextStartedActivity above.
        assertNull(shadowOf(home).getNextStartedActivity());
        Fragment prompt = home.getSupportFragmentManager().findFragmentByTag(LoginPromptFragment.TAG);
        // The login button starts an https page and adds no launch-item name, unlike the intents
        // that items start.
        prompt.getView().findViewById(R.id.loginButton).performClick();
        started = shadowOf(home).getNextStartedActivity();
        assertEquals("https", started.getData().getScheme());
        assertNull(started.getStringExtra("launch_item_display_name"));
    }

    @Test
    public void anIconNotOnTheDeviceIsDownloadedOnceFromItsUrlAndShown() throws Exception {
        GuideHome.download();
        themeNamesTheFeedIconByItsUrl();

        EventGuideController home = GuideHome.open();

        // The app's default icon shows until then; the stand-in draws the event's icons in its colour.
        LoadableImageView feed = icon(home, "Activity Feed");
        // The icon arrives some time after open returns, so the test waits until its first pixel
        // takes EVENT_COLOUR.
        DirectoryKit.waitFor(() -> pixel(feed) == EVENT_COLOUR);
        File downloaded = new File(feed.getLoadable().getAssetPath());
        // The stored file must exist and its path must end in drawable-mdpi/feed_remote.png, the
        // path theme.json names, placed under a density folder.
        assertTrue(downloaded.getPath(), downloaded.getPath().endsWith("drawable-mdpi/feed_remote.png") && downloaded.isFile());

        // Opened again, the home shows the stored file at once.
        EventGuideController again = Robolectric.buildActivity(EventGuideController.class).setup().get();
        // There is no waiting here: the second home must draw the icon from the stored file at
        // once.
        assertEquals(EVENT_COLOUR, pixel(icon(again, "Activity Feed")));
    }

    @Test
    public void anImageArrivingAfterTheViewWasGivenAnotherIsDropped() throws Exception {
        GuideHome.download();
        themeNamesTheFeedIconByItsUrl();
        EventGuideController home = GuideHome.open();
        // This is the loadable for the feed entry of the theme written above, which names a remote
        // url.
        ILoadable remote = LaunchItem.getLoadable("feed", "ic_feed", home.getResources());

        // A reused view is given another image while its first is still downloading.
        LoadableImageView reused = new LoadableImageView(home);
        reused.load(remote);
        // Loading a bundled resource while the remote image is still pending replaces what the
        // view shows; the remote image arriving later must not override it.
        reused.load(new ResLoadable(R.drawable.ic_default));
        Drawable shown = reused.getDrawable();
        // Another view asking for the first image gets it with the same download.
        LoadableImageView other = new LoadableImageView(home);
        other.load(remote);
        // Once the other view shows the image, the shared download has finished, so the first
        // view's pending load has also completed before the sameness check below.
        DirectoryKit.waitFor(() -> pixel(other) == EVENT_COLOUR);
        assertSame(shown, reused.getDrawable());
    }

    /** Writes the event's theme so that it names the feed icon by the stand-in's url. */
    private static void themeNamesTheFeedIconByItsUrl() throws Exception {
        // Rewrites theme.json in the event's asset folder so the feed entry names feed_remote.png
        // and a url with a :size part; it has to run after download and before open.
        Files.write(new File(FileManager.getEventAssetAbsolutePath(GuideHome.EVENT), "theme.json").toPath(), ("{\"feed\": {\"path\": "
                + "\"feed_remote.png\", \"uri\": \"https://hub.pelnenix.com/client/v3/events/evCurrent1/icon-:size.png\"}}").getBytes());
    }

    @Test
    public void theIconPacksIconThatTheDownloadedThemeNamesShows() throws Exception {
        GuideHome.download();
        EventGuideController home = GuideHome.open();
        // No theme edit here: the Schedule icon comes from what download stored and must already
        // show EVENT_COLOUR without waiting.
        assertEquals(EVENT_COLOUR, pixel(icon(home, "Schedule")));
    }

    /** evCurrent1's colour (1E6FB8), in which the stand-in draws its images. */
    private static final int EVENT_COLOUR = 0xFF1E6FB8;

    private static int pixel(LoadableImageView view) {
        Drawable drawable = view.getDrawable();
        // Any other drawable gives 0, which never equals the opaque EVENT_COLOUR, so waitFor keeps
        // waiting while a non-bitmap image shows.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getPixel(0, 0) : 0;
    }

    private static LoadableImageView icon(EventGuideController home, String displayName) {
        // The icon is looked up inside the launch button found by display name; GuideHome.button
        // throws AssertionError when no button has that name.
        return (LoadableImageView) button(home, displayName).findViewById(R.id.launch_button_icon);
    }
}
