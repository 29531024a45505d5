package com.pelnenix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The guide's linear layout: a linear layout that takes its background from the layout and the
 * app's theme.
 */
public class StyledLinearLayout extends LinearLayout {

    public StyledLinearLayout(Context context) {
        super(context);
    }

    /**
     * Layout inflation calls this two-argument constructor, so it has to stay.
     */
    public StyledLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
