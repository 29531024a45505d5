package com.pelnenix.bearing.client.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandler;
import com.pelnenix.bearing.client.util.resource.loadable.SizedLoadable;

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

    private static final String COMPASS = "icons/mdpi/ic_compass.png";

    private final Resources res = RuntimeEnvironment.getApplication().getResources();

    /** Selects event E1, whose theme names the icon "schedule". */
    @Before
    public void selectEvent() throws Exception {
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
    public void theThemeEntryComesFirstWithTheBundledCompassBehindIt() {
        SizedLoadable themed = (SizedLoadable) item("schedule").getLoadable(res);
        assertFalse(themed.isBundled());
        assertTrue(themed.getAssetPath(), themed.getAssetPath().endsWith("/drawable-mdpi/ic_schedule.png"));
        assertTrue(themed.isTinted());
        assertEquals(COMPASS, themed.getFallback().getAssetPath());
        assertTrue(themed.getFallback().isBundled());

        // No theme entry and no bundled string ic_map: the compass.
        SizedLoadable bundled = (SizedLoadable) item("map").getLoadable(res);
        assertEquals(COMPASS, bundled.getAssetPath());
        assertTrue(bundled.isBundled());
    }

    @Test
    public void theBundledCompassShowsWhileTheThemedFileIsNotOnTheDevice() {
        assertNotNull(new BitmapHandler(RuntimeEnvironment.getApplication()).load(item("schedule").getLoadable(res), null, null));
    }
}
