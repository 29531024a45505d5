package com.pelnenix.bearing.client.navigation.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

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

    /** No screen is mapped yet: an nx url is viewed, but only by this app. */
    @Test
    public void anNxUrlStaysInTheAppWithItsDecodedParametersAsExtras() {
        String url = "nx://search?query=a%20b&query=c&galleryMode=USER";
        Intent intent = build(url);

        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(url), intent.getData());
        assertEquals(context.getPackageName(), intent.getPackage());
        assertEquals("a b", intent.getStringExtra("query"));
        assertEquals("USER", intent.getStringExtra("galleryMode"));
    }

    @Test
    public void aParameterWithoutAValueIsLeftOut() {
        assertFalse(build("nx://search?flag").hasExtra("flag"));
    }

    @Test
    public void aWebUrlIsLeftToAnyAppAndANullUrlStillGivesAnIntent() {
        Intent web = build("https://example.com/page?id=7");
        assertNull(web.getPackage());
        assertEquals("7", web.getStringExtra("id"));

        assertEquals(Intent.ACTION_VIEW, build(null).getAction());
    }
}
