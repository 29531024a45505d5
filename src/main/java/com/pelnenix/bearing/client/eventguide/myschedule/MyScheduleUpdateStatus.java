package com.pelnenix.bearing.client.eventguide.myschedule;

/**
 * Remembers whether My Schedule was changed (an item saved or deleted) and the schedule screens
 * have not yet taken the change in.
 */
public class MyScheduleUpdateStatus {

    /**
     * The one instance is made when the class loads.
     */
    private static final MyScheduleUpdateStatus INSTANCE = new MyScheduleUpdateStatus();

    /**
     * Volatile makes a write on one thread visible to reads on others. Reading and then clearing
     * the flag are two separate steps, not one atomic swap.
     */
    private volatile boolean updated;

    private MyScheduleUpdateStatus() {
    }

    /**
     * @return the one status of the app
     */
    public static MyScheduleUpdateStatus getInstance() {
        return INSTANCE;
    }

    /**
     * @return true when My Schedule changed since the flag was last cleared
     */
    public boolean isUpdated() {
        return updated;
    }

    /**
     * Sets the flag: true when My Schedule has changed, false once the change was taken in.
     */
    public void setUpdated(boolean updated) {
        this.updated = updated;
    }
}
