package com.pelnenix.bearing.client.model;

/**
 * Writes a down-sync change page of the event's sessions into the activities table.
 */
public class SessionDeserializer extends StreamingJsonDeserializer {

    public SessionDeserializer() {
        // Sessions are stored in "activities", the same name ScheduleItem uses for
        // entity_table_name.
        super("activities");
    }
}
