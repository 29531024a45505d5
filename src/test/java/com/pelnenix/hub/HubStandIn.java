package com.pelnenix.hub;

import java.util.List;
import java.util.Map;

/**
 * Starts the Hub stand-in (stubs/hub, {@code Hub}) for a test or run. Robolectric loads test
 * classes anew in each of its sandboxes, so the stand-in is reached through the system class
 * loader: one server per JVM, however many sandboxes ask for it.
 */
public final class HubStandIn {

    private HubStandIn() {
    }

    /**
     * Starts the stand-in on 127.0.0.1:443 unless it is already serving.
     */
    public static void start() {
        call("start");
    }

    /**
     * @return the requests other than GET that the stand-in received, oldest first, each with
     *         "method", "uri" and "body"
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, String>> received() {
        // List and Map come from the platform, shared by every class loader, so the cast holds
        // across the loader boundary.
        return (List<Map<String, String>>) call("received");
    }

    /** Hub.goOffline / goOnline / clearUserData / resetEventData / saveEventRow / deleteEventRow. */
    public static void goOffline() { call("goOffline"); }
    public static void goOnline() { call("goOnline"); }
    public static void clearUserData() { call("clearUserData"); }
    public static void resetEventData(String event) { call("resetEventData", event); }
    public static void saveEventRow(String event, String table, Map<String, String> values) { call("saveEventRow", event, table, values); }
    public static void deleteEventRow(String event, String table, String oid) { call("deleteEventRow", event, table, oid); }

    /** Calls the Hub's static method of that name that takes as many arguments as given. */
    private static Object call(String method, Object... args) {
        try {
            // Loaded through the system loader, not the sandbox's, so every sandbox reaches the
            // same class and its static state.
            for (java.lang.reflect.Method m : Class.forName("com.pelnenix.hub.Hub", true, ClassLoader.getSystemClassLoader()).getMethods()) {
                // Matched by name and argument count only, not by parameter types.
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    // Static methods take a null receiver; void methods return null.
                    return m.invoke(null, args);
                }
            }
            throw new NoSuchMethodException(method);
        } catch (ReflectiveOperationException e) {
            // Reports the Hub's own exception rather than the reflective wrapper, when there is
            // one.
            throw new IllegalStateException("Hub stand-in: " + method + " failed", e.getCause() != null ? e.getCause() : e);
        }
    }
}
