package com.pelnenix.bearing.client.model;

/**
 * Writes a down-sync change page of the event's people into the people table.
 */
public class PersonDeserializer extends StreamingJsonDeserializer {

    public PersonDeserializer() {
        // The rows go to "people", the table Person is stored in.
        super("people");
    }
}
