package com.pelnenix.bearing.client.util.db;

/**
 * Says which database an operation goes to: the app database (AppDb) or one event's database
 * (EventDb).
 */
public abstract class DBContext {

    /**
     * @return the event whose database is meant, null for the app database
     */
    public abstract String getEventOid();

    /**
     * The app database.
     */
    public static class AppDb extends DBContext {

        @Override
        public String getEventOid() {
            // Null is what marks the app database; an EventDb made with a null oid answers the
            // same.
            return null;
        }
    }

    /**
     * The database of one event.
     */
    public static class EventDb extends DBContext {

        private final String eventOid;

        public EventDb(String eventOid) {
            this.eventOid = eventOid;
        }

        @Override
        public String getEventOid() {
            return eventOid;
        }
    }
}
