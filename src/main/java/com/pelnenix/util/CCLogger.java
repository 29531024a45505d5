/*
 * Passes each message to android.util.Log at the debug, verbose, warning or error level. Overloads
 * without a tag use the shared tag "Pelnenix". The three-argument forms prefix the message with
 * the method name and a space. The Class forms use the class's simple name as the tag.
 */
package com.pelnenix.util;

import android.os.Looper;
import android.util.Log;

/**
 * The app's logging front: every class logs through here with its tag and method name.
 */
public class CCLogger {

    private static final String TAG = "Pelnenix";

    public static void log(String message) {
        // String.valueOf turns a null message into the text "null".
        Log.d(TAG, String.valueOf(message));
    }

    public static void log(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void log(String tag, String method, String message) {
        Log.d(tag, method + " " + message);
    }

    public static void log(Class<?> source, String method, String message) {
        // For example, GuideActivity.class gives the tag "GuideActivity".
        log(source.getSimpleName(), method, message);
    }

    public static void verbose(String tag, String method, String message) {
        Log.v(tag, method + " " + message);
    }

    public static void warn(String message) {
        Log.w(TAG, String.valueOf(message));
    }

    public static void warn(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void warn(String tag, String method, String message) {
        Log.w(tag, method + " " + message);
    }

    public static void warn(Class<?> source, String method, String message) {
        warn(source.getSimpleName(), method, message);
    }

    public static void error(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void error(String tag, String method, String message) {
        Log.e(tag, method + " " + message);
    }

    public static void error(String tag, String method, String message, Throwable throwable) {
        // The throwable goes to Log.e, which appends its stack trace.
        Log.e(tag, method + " " + message, throwable);
    }

    /**
     * Warns when a database call runs on the main thread.
     */
    public static void logDbOnMainThread(String tag, String method) {
        // Looper.myLooper() is null on a thread without a looper, so such threads are never warned
        // about.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Log.w(tag, method + " database access on the main thread");
        }
    }
}
