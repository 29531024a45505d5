package com.pelnenix.view;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * The guide's image view: an image view that takes its image and tint from the layout and the
 * app's theme.
 */
public class StyledImageView extends AppCompatImageView {

    public StyledImageView(Context context) {
        super(context);
    }

    /**
     * Layout inflation calls this two-argument constructor, so it has to stay.
     */
    public StyledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
