package com.pelnenix.view;

import android.content.Context;
import android.support.v7.widget.AppCompatRatingBar;
import android.util.AttributeSet;

/**
 * The guide's rating bar: a rating bar that takes its stars' tint from the layout and the app's
 * theme.
 */
public class StyledRatingBar extends AppCompatRatingBar {

    public StyledRatingBar(Context context) {
        super(context);
    }

    public StyledRatingBar(Context context, AttributeSet attrs) {
        // Layout inflation calls this two-argument constructor, so it has to stay.
        super(context, attrs);
    }
}
