package com.pelnenix.bearing.client.eventdirectory.event;

import com.pelnenix.bearing.client.model.LightWeightEvent;

/**
 * What a directory row can ask for: opening (or first downloading) an event, and deleting a
 * downloaded one.
 */
public interface IEventAction {

    /**
     * Opens the event when it is on the device, otherwise starts getting it.
     *
     * @param isDownloaded true when the event is already downloaded
     */
    void openEvent(LightWeightEvent lightWeightEvent, boolean isDownloaded);

    /**
     * Asks to remove a downloaded event from the device.
     */
    void deleteEvent(LightWeightEvent lightWeightEvent);
}
