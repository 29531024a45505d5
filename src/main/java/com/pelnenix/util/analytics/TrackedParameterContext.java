package com.pelnenix.util.analytics;

/**
 * Where in the app a tracked action happened. {@link #toString()} gives the recorded value.
 */
public enum TrackedParameterContext {
    /**
     * The strings are the recorded values. toJSON turns these enums into their toString, not their
     * constant names.
     */
    EVENT_DIRECTORY_CONTEXT_CURRENT_AND_FUTURE("current_and_upcoming"),
    EVENT_DIRECTORY_CONTEXT_PAST("past"),
    EVENT_DIRECTORY_CONTEXT_SEARCH("search"),
    ACTION_CONTEXT_SCHEDULE_VIEW("schedule_view"),
    ACTION_CONTEXT_DETAIL("detail"),
    ACTION_CONTEXT_MY_NOTES("my_notes"),
    ACTION_CONTEXT_MY_SCHEDULE("my_schedule");

    private final String value;

    TrackedParameterContext(String value) {
        this.value = value;
    }

    /**
     * Returns the recorded value, e.g. "my_schedule".
     */
    @Override
    public String toString() {
        return value;
    }
}
