package com.pelnenix.bearing.client.eventguide.controller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;

import org.json.JSONArray;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.Arrays;

/** Steps of the messaging, survey and Bluetooth tests: the event's features, a signed-in user, started services. */
final class GuideKit {

    /** Gives the downloaded, selected event exactly these features, in its app database row and the selection. */
    static void features(String... names) {
        Event event = Event.getSelectedEvent();
        // Replaces the event's features rather than adding to them; calling with no names stores
        // an empty array and turns every feature off.
        event.setFeatures(new JSONArray(Arrays.asList(names)).toString());
        event.save();
        Event.updateSelectedEvent(event);
    }

    /** Signs the account in to the selected event as the event's login does, and loads its user. */
    static void signIn(String email, String password) throws Exception {
        GuideHome.signIn(email, password);
        GuideHome.loadProfile();
        assertEquals(email, User.getInstance().getEmail());
    }

    /** @return the latest intent that started the service, null when none did */
    static Intent startedService(Class<?> service) {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        Intent found = null;
        // Drains the whole queue. The last matching intent wins, and later calls see only services
        // started after this one.
        for (Intent intent; (intent = application.getNextStartedService()) != null; ) {
            // Implicit intents have no component and are skipped.
            if (intent.getComponent() != null && service.getName().equals(intent.getComponent().getClassName())) {
                found = intent;
            }
        }
        return found;
    }
}
