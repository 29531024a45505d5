package com.pelnenix.bearing.client.model;

import org.json.JSONObject;

/**
 * A model that is sent up to the Hub.
 */
public interface IUpSyncable {

    /**
     * Returns the JSON body to send for this object.
     */
    JSONObject getSyncable();

    /**
     * Called once the Hub has accepted this object, with what the Hub sent back.
     */
    void onSyncSuccess(Object response);
}
