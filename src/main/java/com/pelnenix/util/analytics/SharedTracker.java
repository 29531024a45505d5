package com.pelnenix.util.analytics;

import org.json.JSONObject;

/**
 * The metrics service that tracked actions are sent to.
 */
public interface SharedTracker {

    /**
     * Sets the id that later tracked actions are recorded under.
     */
    void identify(String distinctId);

    /**
     * Sets the id of the people profile that profile updates go to.
     */
    void identifyPeople(String distinctId);

    /**
     * Records an action with its properties.
     */
    void track(String eventName, JSONObject properties);

    /**
     * Sends the queued actions now.
     */
    void flush();

    /**
     * Adds properties that are sent with every later action.
     */
    void registerSuperProperties(JSONObject properties);

    /**
     * Removes one property that was sent with every action.
     */
    void unregisterSuperProperty(String name);
}
