package com.pelnenix.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.annotation.ColorRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

/**
 * A button whose background colour is set from a colour resource, keeping the button's shape.
 */
public class StyledMaterialButton extends AppCompatButton {

    public StyledMaterialButton(Context context) {
        super(context);
    }

    public StyledMaterialButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Tints the button's background with the given colour resource.
     */
    public void setStyledBackgroundColor(@ColorRes int colorRes) {
        // Sets a tint on the existing background rather than replacing it, so the shape stays.
        // valueOf gives every state the same colour. An unknown colour id throws
        // Resources.NotFoundException.
        ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(ContextCompat.getColor(getContext(), colorRes)));
    }
}
