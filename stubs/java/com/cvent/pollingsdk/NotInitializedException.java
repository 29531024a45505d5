/*
 * Stands in for the polling SDK (com.cvent.pollingsdk), the maker's own library that no package
 * registry serves. Only what the app calls is here.
 */
package com.cvent.pollingsdk;

/**
 * Thrown when a survey is launched before the SDK was initialised.
 */
public class NotInitializedException extends Exception {

    public NotInitializedException(String message) {
        super(message);
    }
}
