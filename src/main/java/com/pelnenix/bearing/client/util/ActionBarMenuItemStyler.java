package com.pelnenix.bearing.client.util;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.TextViewCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.pelnenix.appSr1E4rJug1.R;

/**
 * Makes the views that menu items show in the toolbar.
 */
public class ActionBarMenuItemStyler {

    /**
     * Returns a clickable text for a menu item's action view, styled as the toolbar's menu texts:
     * the text in textColor on the background colour backgroundColorRes, which turns to
     * pressedColorRes while pressed. The caller sets the text.
     *
     * @param context            the screen's context
     * @param textColor          the text colour (a colour, not a resource)
     * @param pressedColorRes    the colour resource of the background while pressed
     * @param backgroundColorRes the colour resource of the background otherwise
     * @param listener           called on a click
     */
    public static TextView getStyledTextActionView(Context context, int textColor, int pressedColorRes, int backgroundColorRes, View.OnClickListener listener) {
        TextView textView = new TextView(context);
        // The text appearance can carry its own text colour, so textColor is set after it.
        TextViewCompat.setTextAppearance(textView, R.style.TextAppearance_AppCompat_Widget_ActionBar_Menu);
        textView.setTextColor(textColor);
        textView.setGravity(Gravity.CENTER);
        int padding = context.getResources().getDimensionPixelSize(R.dimen.padding_standard);
        // Horizontal padding only; the vertical padding is zero.
        textView.setPadding(padding, 0, padding, 0);

        StateListDrawable background = new StateListDrawable();
        background.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(ContextCompat.getColor(context, pressedColorRes)));
        // The first state set that matches wins, and the empty set matches every state. The
        // default must therefore come after the pressed one, or the pressed colour never shows.
        background.addState(new int[] {}, new ColorDrawable(ContextCompat.getColor(context, backgroundColorRes)));
        textView.setBackground(background);

        textView.setClickable(true);
        textView.setOnClickListener(listener);
        return textView;
    }
}
