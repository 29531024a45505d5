/*
 * Stands in for the polling SDK (com.cvent.pollingsdk), the maker's own library that no package
 * registry serves. Only what the app calls is here.
 */
package com.cvent.pollingsdk.init;

/**
 * Told how launching a survey went.
 */
public interface LaunchStatus {

    /**
     * The states a launch ends in.
     */
    enum LaunchStateEnum {
        /** The survey is ready: the host opens PollingSDKActivity to show it. */
        SUCCESS,
        /** The survey cannot be shown (it has no id). */
        NOT_READY,
        /** The SDK was not initialised. */
        SDK_NOT_INITIALIZED
    }

    /**
     * Called once per launch with the state it ended in.
     */
    void call(LaunchStateEnum launchStateEnum);
}
