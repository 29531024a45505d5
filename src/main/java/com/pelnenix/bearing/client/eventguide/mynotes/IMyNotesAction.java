package com.pelnenix.bearing.client.eventguide.mynotes;

/**
 * What the My Notes screen does when its empty state is acted on.
 */
public interface IMyNotesAction {

    /**
     * Starts signing in, after which the user's notes can be shown.
     */
    void login();
}
