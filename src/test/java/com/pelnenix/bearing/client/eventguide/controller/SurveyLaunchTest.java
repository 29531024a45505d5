/*
 * Robolectric tests of what a tap on a survey launch item does: it either starts the polling SDK's
 * screen for result or shows a not-available alert. openWithItems sets the event's features and
 * adds four items whose urls name the survey oids su1, su2, su3 and su9, all before the home
 * opens. The results are read from Robolectric's queue of activities started for result and from
 * the latest alert dialog. The tests change ApplicationSettings.inTest, and tearDown resets it.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.cvent.pollingsdk.PollingSDK;
import com.cvent.pollingsdk.view.PollingSDKActivity;
import com.pelnenix.appSr1E4rJug1.R;
import com.pelnenix.bearing.client.ApplicationSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class SurveyLaunchTest {

    @After
    public void tearDown() {
        // inTest is static and statics outlive a test in Robolectric's sandbox, so it is set back
        // to false after each one.
        ApplicationSettings.inTest = false;
    }

    @Test
    public void aLiveSurveysLaunchItemOpensThePollingScreenForResult() throws Exception {
        EventGuideController home = openWithItems("surveys", "polls");

        GuideHome.button(home, "Feedback").performClick();

        // Feedback (su1) starts the polling screen with request code 2937, and the SDK's survey id
        // is set to that survey's UUID.
        assertEquals(Integer.valueOf(2937), pollingScreenRequest(home));
        assertEquals(UUID.fromString("6f1c2a3e-8b4d-4e5f-9a01-23456789abcd"), PollingSDK.getSurveyId());
    }

    @Test
    public void aSurveyWithoutIdMissingOrGatedOffShowsNotAvailable() throws Exception {
        EventGuideController home = openWithItems("surveys");

        // No Id (su2) and Missing (su9) are both refused with the survey message.
        assertNotAvailable(home, "No Id", R.string.survey_not_available_error_message);
        assertNotAvailable(home, "Missing", R.string.survey_not_available_error_message);
        // The app's polling flag is on: a poll needs the event's polls feature.
        assertNotAvailable(home, "Poll", R.string.poll_not_available_error_message);

        // With the flag off only the surveys feature counts, for polls too.
        ApplicationSettings.inTest = true;
        // With inTest true, Poll opens the polling screen even though the polls feature is off;
        // features() with no names then clears every feature, so even Feedback is refused.
        GuideHome.button(home, "Poll").performClick();
        assertEquals(Integer.valueOf(2937), pollingScreenRequest(home));
        GuideKit.features();
        assertNotAvailable(home, "Feedback", R.string.survey_not_available_error_message);
    }

    private static EventGuideController openWithItems(String... features) throws Exception {
        GuideHome.download();
        GuideKit.features(features);
        // Each pair is a display name and the survey oid put in its url, and the array index
        // serves as both the oid suffix of the item and its sequence number.
        String[][] items = {{"Feedback", "su1"}, {"No Id", "su2"}, {"Poll", "su3"}, {"Missing", "su9"}};
        for (int i = 0; i < items.length; i++) {
            GuideHome.addItem("ls" + i, items[i][0], "nx://surveys?oid=" + items[i][1], i);
        }
        return GuideHome.open();
    }

    private static void assertNotAvailable(EventGuideController home, String item, int message) {
        // The reset makes getLatestAlertDialog return the dialog from this click and not one left
        // over from an earlier item.
        ShadowAlertDialog.reset();
        GuideHome.button(home, item).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(item, home.getString(message), shadowOf(dialog).getMessage().toString());
        // This check also empties the started-for-result queue, so the next check starts clean.
        assertNull(item, pollingScreenRequest(home));
    }

    /** @return the request code with which the home started the polling screen, null when it did not */
    private static Integer pollingScreenRequest(EventGuideController home) {
        Integer requestCode = null;
        // Each call removes one entry, so the loop empties the queue and keeps the request code of
        // the last polling-screen start.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(home).getNextStartedActivityForResult()) != null; ) {
            if (PollingSDKActivity.class.getName().equals(started.intent.getComponent().getClassName())) {
                requestCode = started.requestCode;
            }
        }
        return requestCode;
    }
}
