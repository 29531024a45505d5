package com.pelnenix.bearing.client.eventguide.messaging;

/**
 * The number of messages and notifications that came for the signed-in user and are not read yet.
 * It belongs to the user: signing out clears it.
 */
public class PendingNotificationsCount {

    private static PendingNotificationsCount instance;

    private int count;

    private PendingNotificationsCount() {
    }

    /**
     * @return the one count of the app
     */
    public static synchronized PendingNotificationsCount getInstance() {
        // Made lazily under the class lock, so threads asking at once all get the same instance.
        if (instance == null) {
            instance = new PendingNotificationsCount();
        }
        return instance;
    }

    /**
     * Sets the count back to none pending.
     */
    public synchronized void clear() {
        // Locks the instance, not the class that getInstance locks.
        count = 0;
    }
}
