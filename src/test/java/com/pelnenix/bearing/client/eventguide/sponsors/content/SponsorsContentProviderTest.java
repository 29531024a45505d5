/*
 * Queries the sponsors content provider and checks that each sponsor comes with its location and
 * sponsorship level, in organization name order. It also checks that a sponsor restricted to a
 * user group appears only once the user's group oids include that group.
 */
package com.pelnenix.bearing.client.eventguide.sponsors.content;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.pelnenix.bearing.client.eventdirectory.DirectoryKit;
import com.pelnenix.bearing.client.eventguide.controller.GuideHome;
import com.pelnenix.bearing.client.model.UserGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SponsorsContentProviderTest {

    @Test
    public void theSponsorsComeWithLevelAndLocationAndARestrictedOneOnlyForItsGroup() throws Exception {
        GuideHome.download();
        GuideHome.open();

        assertEquals(Arrays.asList("Acme Cloud, Foyer, Gold", "Globex Tools, Booth 12, Silver"), sponsors());

        // The new group oid takes effect on the next query, so the restricted sponsor now appears
        // without the guide being opened again.
        UserGroup.updateUserGroupOids(Collections.singletonList("gp1"));
        assertEquals(Arrays.asList("Acme Cloud, Foyer, Gold", "Globex Tools, Booth 12, Silver", "Initech Labs, Room 2, Silver"), sponsors());
    }

    private static List<String> sponsors() {
        List<String> sponsors = new ArrayList<>();
        // Sorting by organization name fixes the order the assertions expect. The
        // try-with-resources block closes the cursor.
        try (Cursor cursor = DirectoryKit.context().getContentResolver().query(SponsorsContentProvider.getUri(), null, null, null, "organization_name")) {
            while (cursor.moveToNext()) {
                // getColumnIndexOrThrow fails at once on a missing column, so a bad column name
                // cannot silently give -1.
                sponsors.add(cursor.getString(cursor.getColumnIndexOrThrow("organization_name")) + ", "
                        + cursor.getString(cursor.getColumnIndexOrThrow("location_name")) + ", "
                        + cursor.getString(cursor.getColumnIndexOrThrow("sponsorship_level")));
            }
        }
        return sponsors;
    }
}
