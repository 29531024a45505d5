package com.pelnenix.bearing.client.eventguide.helper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pelnenix.bearing.client.model.Event;

/**
 * Finds the event a guide screen works on. A screen may carry its own event (an
 * {@link IActiveEventContext}, or the event passed in its intent); otherwise it is the selected
 * event.
 */
public class ActiveEventHelper {

    /**
     * The intent extra and saved-state key that carry the active event (a Parcelable Event).
     */
    private static final String ACTIVE_EVENT = "com.pelnenix.activeEvent";

    /**
     * A screen that holds the event it works on.
     */
    public interface IActiveEventContext {

        Event getActiveEvent();

        void setActiveEvent(Event event);
    }

    /**
     * @return the active event of the fragment's screen, or the selected event when the fragment
     * is not attached; null when there is none
     */
    public static Event getActiveEvent(Fragment fragment) {
        Activity activity = fragment == null ? null : fragment.getActivity();
        // A detached fragment has no screen, so the selected event is used.
        return activity != null ? getActiveEvent(activity) : Event.getSelectedEvent();
    }

    /**
     * Returns the event the screen holds, else the event of its intent (which the screen then
     * holds), else the selected event. Null when there is none.
     */
    public static Event getActiveEvent(Activity activity) {
        Event event = null;
        // Only an IActiveEventContext keeps the event. Other activities read the intent again on
        // every call.
        IActiveEventContext context = activity instanceof IActiveEventContext ? (IActiveEventContext) activity : null;
        if (context != null) {
            event = context.getActiveEvent();
        }
        if (event == null && activity != null) {
            Intent intent = activity.getIntent();
            if (intent != null && intent.hasExtra(ACTIVE_EVENT)) {
                event = intent.getParcelableExtra(ACTIVE_EVENT);
                // Stored on the screen so later calls return this instance without unparcelling
                // again.
                if (context != null && event != null) {
                    context.setActiveEvent(event);
                }
            }
        }
        if (event == null) {
            // Also reached when the intent extra exists but holds null.
            event = Event.getSelectedEvent();
        }
        return event;
    }

    /**
     * Puts the screen's active event into its saved state (nothing when it holds none).
     */
    public static void saveActiveEvent(Bundle outState, IActiveEventContext context) {
        // Writes nothing for a screen that holds no event, so the saved state has no key in that
        // case.
        if (outState != null && context != null && context.getActiveEvent() != null) {
            outState.putParcelable(ACTIVE_EVENT, context.getActiveEvent());
        }
    }
}
