package com.pelnenix.bearing.client.navigation.access;

import com.pelnenix.bearing.client.global.service.HubError;

/**
 * Told how a step that asks the Hub for access (such as joining the event's attendee list) ended.
 */
public interface FinishAction {

    /**
     * The Hub granted the step.
     */
    void finishedWithSuccess();

    /**
     * The step failed; the error says why (for example DEVICE_OFFLINE).
     */
    void finishedWithFailure(HubError error);
}
