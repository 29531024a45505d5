package com.pelnenix.bearing.client.eventguide.gallery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appSr1E4rJug1.R;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.controller.GuideHome;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    @Test
    public void theGridSplitsOrganizerAndUserImagesAndATapOpensTheFullImageAtItsPlace() throws Exception {
        GuideHome.download();
        GalleryDispatchActivity gallery = open("or1");

        ViewGroup organizer = (ViewGroup) gallery.findViewById(R.id.cc_event_guide_detail_photos);
        ViewGroup user = (ViewGroup) gallery.findViewById(R.id.cc_event_guide_detail_photos_user);
        // The logo and the organizer photo; the users' two photos; the document in neither.
        assertEquals(Arrays.asList("im1", "im3"), oids(organizer));
        assertEquals(Arrays.asList("im2", "im4"), oids(user));
        // This header shows here, where user images exist; the second test expects it gone when
        // there are none.
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.cc_event_guide_detail_photos_section_header_event).getVisibility());

        // Index 1 of the user grid is im4, the second user photo.
        user.getChildAt(1).performClick();

        // The tap does not show the image in place; it starts another GalleryDispatchActivity,
        // captured here from the shadow, whose intent carries galleryMode DETAIL.
        Intent full = shadowOf(gallery).getNextStartedActivity();
        assertEquals("DETAIL", full.getStringExtra("galleryMode"));
        GalleryDispatchActivity detail = Robolectric.buildActivity(GalleryDispatchActivity.class, full).setup().get();
        ViewPager pager = (ViewPager) detail.getSupportFragmentManager().findFragmentByTag("centerFragment").getView();
        // The pager holds all four images in one run, organizer images first and then user images,
        // so im4 sits at 2 + 1 = 3.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("the second user photo, after the organizer's two and the first", 3, pager.getCurrentItem());
    }

    @Test
    public void anEntityWithoutUserImagesHidesTheUserSection() throws Exception {
        GuideHome.download();
        GalleryDispatchActivity gallery = open("or2");

        // The or2 organizer grid holds a single cell.
        assertEquals(1, ((ViewGroup) gallery.findViewById(R.id.cc_event_guide_detail_photos)).getChildCount());
        // With no user images, the user grid and its header are GONE rather than shown empty.
        assertEquals(View.GONE, gallery.findViewById(R.id.cc_event_guide_detail_photos_user).getVisibility());
        assertEquals(View.GONE, gallery.findViewById(R.id.cc_event_guide_detail_photos_section_header_event).getVisibility());
    }

    /** Opens an organization's gallery grid from the opened guide, as its url does. */
    private static GalleryDispatchActivity open(String oid) throws Exception {
        // The guide's home is opened first so the intent builder has an activity to build from, as
        // a url tapped inside the guide would.
        EventGuideController home = GuideHome.open();
        Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(home,
                "nx://gallery?tableName=organizations&oid=" + oid + "&galleryMode=grid");
        return Robolectric.buildActivity(GalleryDispatchActivity.class, intent).setup().get();
    }

    /**
     * Reads each cell's Asset tag in child order; a child without an Asset tag would fail the
     * cast, so every child must be an image cell.
     */
    private static List<String> oids(ViewGroup grid) {
        List<String> oids = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            oids.add(((Asset) grid.getChildAt(i).getTag()).getOid());
        }
        return oids;
    }
}
