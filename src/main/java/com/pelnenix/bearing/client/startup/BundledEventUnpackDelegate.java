package com.pelnenix.bearing.client.startup;

import com.pelnenix.net.ILongRunningProcessDelegate;
import com.pelnenix.util.CCLogger;

/**
 * Turns the progress of unpacking one bundled event into splash progress: the event's own
 * percentage spread over its increment, on top of the total reached before it.
 */
public class BundledEventUnpackDelegate implements ILongRunningProcessDelegate {

    private static final String TAG = BundledEventUnpackDelegate.class.getSimpleName();

    private final StartupService.PublishUnpackedProgressDelegate publisher;
    private final int increment;
    /**
     * Not final: setTotalProgress moves the base forward before each next event, while the
     * increment stays the same.
     */
    private int totalProgress;

    /**
     * @param increment     the share of the progress that one event takes
     * @param totalProgress the progress reached before the first event
     */
    public BundledEventUnpackDelegate(StartupService.PublishUnpackedProgressDelegate publisher, int increment, int totalProgress) {
        this.publisher = publisher;
        this.increment = increment;
        this.totalProgress = totalProgress;
    }

    /**
     * Sets the progress reached before the next event.
     */
    public void setTotalProgress(int totalProgress) {
        this.totalProgress = totalProgress;
    }

    @Override
    public void processDidUpdateToPercentComplete(Object processingObject, int percent) {
        // Multiplied before the integer division so small increments are not lost: a base of 40,
        // an increment of 15 and 50 percent give 40 + 750 / 100 = 47.
        publisher.publishUnpackProgress(totalProgress + increment * percent / 100);
    }

    @Override
    public void processDidError(Object processingObject, String errorMessage, Exception exception) {
        CCLogger.error(TAG, "processDidError", errorMessage, exception);
    }

    @Override
    public void processDidComplete(Object processingObject, String message) {
        // Publishes the whole increment, which the percentage updates can fall short of after
        // rounding down.
        publisher.publishUnpackProgress(totalProgress + increment);
    }
}
