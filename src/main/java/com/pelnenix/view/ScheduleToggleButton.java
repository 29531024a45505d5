package com.pelnenix.view;

import android.content.Context;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;

/**
 * The add-to-schedule button of a schedule row. Its selected state says whether the session is
 * on the user's schedule; the image's selector shows the matching state.
 */
public class ScheduleToggleButton extends AppCompatImageButton {

    private static final long ANIMATION_DURATION_MS = 150;

    public ScheduleToggleButton(Context context) {
        super(context);
    }

    public ScheduleToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the button as on (selected) or off.
     *
     * @param selected whether the session is on the schedule
     * @param animate  whether a change is shown with a short pop of the button
     */
    public void setState(boolean selected, boolean animate) {
        // Compared before setSelected, since after it the old state is gone. Setting the state it
        // already has never starts a pop.
        boolean changed = selected != isSelected();
        setSelected(selected);
        if (animate && changed) {
            // Stops a pop still running, which would otherwise keep writing the scale while the
            // new pop starts from 0.7.
            animate().cancel();
            setScaleX(0.7f);
            setScaleY(0.7f);
            animate().scaleX(1f).scaleY(1f).setDuration(ANIMATION_DURATION_MS).start();
        }
    }
}
