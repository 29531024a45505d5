package com.pelnenix.bearing.client.eventguide.schedule;

/**
 * Reads the state of a schedule list's sectioned adapter
 * ({@link com.pelnenix.bearing.client.view.SimpleSectionedRecyclerViewAdapter#getState()}).
 */
final class LoaderStates {

    /**
     * The adapter has not built the sections of a cursor yet.
     */
    static final int NO_SECTIONS = 0;

    private LoaderStates() {
    }

    /**
     * @return true when the sections still have to be built from the loaded cursor
     */
    static boolean needsReload(int state) {
        // Any other state counts as sections already built from the cursor.
        return state == NO_SECTIONS;
    }
}
