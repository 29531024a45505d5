package com.pelnenix.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * The guide's text view: a text view that takes its look from the layout and the app's theme.
 */
public class StyledTextView extends AppCompatTextView {

    public StyledTextView(Context context) {
        super(context);
    }

    public StyledTextView(Context context, AttributeSet attrs) {
        // Layout inflation calls this two-argument constructor, so it has to stay.
        super(context, attrs);
    }
}
