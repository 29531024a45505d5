package com.pelnenix.bearing.client.eventguide.messaging.model;

import android.os.Messenger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The clients bound to the messaging service, by the channel each listens on. PubNub's thread
 * reads it while the service's thread changes it.
 */
public class MessagingServiceModel {

    /**
     * Reads from PubNub's thread take no lock. Writes are synchronized so the get-then-put and
     * remove steps below happen together.
     */
    private final Map<String, List<Messenger>> clientsByChannel = new ConcurrentHashMap<String, List<Messenger>>();

    /**
     * Adds the client to the channel's listeners; a client already there is not added twice.
     */
    public synchronized void addClient(String channel, Messenger client) {
        List<Messenger> clients = clientsByChannel.get(channel);
        if (clients == null) {
            // Copy-on-write: a thread sending to the clients iterates a snapshot, so adding or
            // removing a client meanwhile throws nothing.
            clients = new CopyOnWriteArrayList<Messenger>();
            clientsByChannel.put(channel, clients);
        }
        // Messenger equality compares the binders, so the same client sent twice is kept once.
        if (!clients.contains(client)) {
            clients.add(client);
        }
    }

    /**
     * Removes the client from the channel's listeners.
     *
     * @return true when the channel has no listener left
     */
    public synchronized boolean removeClient(String channel, Messenger client) {
        List<Messenger> clients = clientsByChannel.get(channel);
        if (clients != null) {
            clients.remove(client);
            if (!clients.isEmpty()) {
                return false;
            }
            // An emptied channel leaves the map, and the next addClient makes a new list.
            clientsByChannel.remove(channel);
        }
        // Also true for a channel that had no clients at all.
        return true;
    }

    /**
     * Returns the clients that listen on the channel, never null. The list is the model's own:
     * a client removed from it stops listening.
     */
    public List<Messenger> getClientsForChannel(String channel) {
        List<Messenger> clients = clientsByChannel.get(channel);
        // The empty list for an unknown channel is not in the map. Adding to it registers nothing.
        return clients != null ? clients : new ArrayList<Messenger>();
    }
}
