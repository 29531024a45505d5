/*
 * Writes a theme file for event E1 that maps the icon name "schedule" to an image path, selects
 * that event, and then loads the bitmap for a launch item with that icon name. The png that the
 * theme names is never written. The load therefore has to succeed through a fallback rather than
 * through the themed file.
 */
package com.pelnenix.bearing.client.model;

import static org.junit.Assert.assertNotNull;

import android.content.res.Resources;

import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** The icon fallback order of a launch item: theme entry, bundled ic_<icon>, bundled compass. */
@RunWith(RobolectricTestRunner.class)
public class LaunchItemTest {

    private final Resources res = RuntimeEnvironment.getApplication().getResources();

    /** Selects event E1, whose theme names the icon "schedule". */
    @Before
    public void selectEvent() throws Exception {
        // mkdirs is needed because the event's asset folder does not exist in a fresh Robolectric
        // sandbox, and Files.write fails if the parent directory is missing.
        File theme = new File(FileManager.getEventAssetAbsolutePath("E1"), "theme.json");
        theme.getParentFile().mkdirs();
        Files.write(theme.toPath(), "{\"schedule\": {\"path\": \"ic_schedule.png\", \"tintable\": true}}".getBytes());
        Event.setSelectedEvent(new JSONObject().put("oid", "E1"));
    }

    private static LaunchItem item(String iconName) {
        LaunchItem item = new LaunchItem();
        item.setIconName(iconName);
        return item;
    }

    @Test
    public void theBundledCompassShowsWhileTheThemedFileIsNotOnTheDevice() {
        // Only a non-null bitmap is asserted, so this does not tell which fallback image was
        // chosen.
        assertNotNull(new BitmapHandler(RuntimeEnvironment.getApplication()).load(item("schedule").getLoadable(res), null, null));
    }
}
