package com.pelnenix.bearing.client.model;

/**
 * A beacon trigger of the event; its dates are kept in the event's time zone.
 */
@DatabaseTable(tableName = "beacon_triggers")
public class BeaconTrigger extends SyncObject {
}
