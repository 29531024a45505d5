package com.pelnenix.bearing.client.navigation.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.pelnenix.bearing.client.eventguide.search.SearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** nx:// urls to intents: the url as data, its query parameters as String extras. */
@RunWith(RobolectricTestRunner.class)
public class IntentBuilderTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private Intent build(String url) {
        return new IntentBuilder().buildBaseActivityIntentFromNxUrl(context, url);
    }

    /** A host with a screen opens that screen, the url as data and its decoded parameters as extras. */
    @Test
    public void anNxUrlOpensItsHostsScreenWithItsDecodedParametersAsExtras() {
        // "query" appears twice; the extra must hold the first value, with %20 decoded to a space.
        String url = "nx://search?query=a%20b&query=c&galleryMode=USER";
        Intent intent = build(url);

        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(context.getPackageName(), intent.getComponent().getPackageName());
        // The whole url, parameters included, stays as the data.
        assertEquals(Uri.parse(url), intent.getData());
        assertEquals("a b", intent.getStringExtra("query"));
        assertEquals("USER", intent.getStringExtra("galleryMode"));
    }

    /** A host without a screen (the activity feed's) is viewed, but only by this app. */
    @Test
    public void anNxUrlOfAnUnmappedHostStaysInTheApp() {
        // eventCompass maps to no screen, so the intent is implicit.
        String url = "nx://eventCompass?item=f%201";
        Intent intent = build(url);

        // No component: the system resolves the intent by its action and data.
        assertNull(intent.getComponent());
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(url), intent.getData());
        // Setting the package limits resolution to this app, so no other app can answer the view.
        assertEquals(context.getPackageName(), intent.getPackage());
        // Extras are decoded here too: %20 becomes a space.
        assertEquals("f 1", intent.getStringExtra("item"));
    }
}
