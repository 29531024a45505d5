package com.pelnenix.util;

/**
 * Records exceptions that were caught and handled, so they are seen without stopping the app.
 */
public class ErrorTracker {

    /**
     * Records a handled exception under the name of the class where it was caught.
     *
     * @param source    the class that caught the exception
     * @param throwable the exception that was caught
     */
    public static void logSilentException(Class<?> source, Throwable throwable) {
        // A null source or throwable does not throw: the tag falls back to this class's name and
        // the message to "null".
        String tag = source != null ? source.getSimpleName() : ErrorTracker.class.getSimpleName();
        String message = throwable != null ? throwable.toString() : "null";
        CCLogger.error(tag, "logSilentException", message, throwable);
    }
}
