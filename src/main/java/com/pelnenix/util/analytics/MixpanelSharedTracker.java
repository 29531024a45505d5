package com.pelnenix.util.analytics;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONObject;

/**
 * A {@link SharedTracker} that sends to Mixpanel. Mixpanel queues the actions and sends them in
 * the background, so none of these calls waits on the network.
 */
public class MixpanelSharedTracker implements SharedTracker {

    private final MixpanelAPI mixpanel;

    /**
     * @param mixpanel the Mixpanel instance for the project token
     */
    public MixpanelSharedTracker(MixpanelAPI mixpanel) {
        this.mixpanel = mixpanel;
    }

    @Override
    public void identify(String distinctId) {
        mixpanel.identify(distinctId);
    }

    @Override
    public void identifyPeople(String distinctId) {
        // The people profile id is set separately from the tracking id. Calling identify alone
        // does not direct profile updates.
        mixpanel.getPeople().identify(distinctId);
    }

    @Override
    public void track(String eventName, JSONObject properties) {
        mixpanel.track(eventName, properties);
    }

    @Override
    public void flush() {
        // Sends what Mixpanel has queued now, instead of waiting for its own send schedule.
        mixpanel.flush();
    }

    @Override
    public void registerSuperProperties(JSONObject properties) {
        // These are added to every later track call until they are unregistered.
        mixpanel.registerSuperProperties(properties);
    }

    @Override
    public void unregisterSuperProperty(String name) {
        mixpanel.unregisterSuperProperty(name);
    }
}
