package com.pelnenix.net;

/**
 * Hears about the course of a long piece of work (a download, an unzip, a database build).
 */
public interface ILongRunningProcessDelegate {

    /**
     * The work has started. Delegates that do not care about the start need not implement it.
     */
    default void processDidBeginTask(Object processingObject, String message) {
    }

    /**
     * LargeFileDownloader sends 0 first, then only changed values, and always ends with 100.
     */
    void processDidUpdateToPercentComplete(Object processingObject, int percent);

    /**
     * Ends the work on failure; processDidComplete is not sent after it.
     */
    void processDidError(Object processingObject, String errorMessage, Exception exception);

    void processDidComplete(Object processingObject, String message);
}
