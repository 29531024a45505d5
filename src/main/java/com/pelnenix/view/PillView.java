/*
 * Shows a pill from a PillState built with chained setters. setPillState hides the whole view when
 * no text id is set. Otherwise it applies the background, text and text color, then shows, hides
 * or tints the icon. The children are found in onFinishInflate, so setPillState needs inflation to
 * have finished. Zero means unset for the text, icon and both tint ids.
 */
package com.pelnenix.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ColorMatrixColorFilter;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenix.appSr1E4rJug1.R;
import com.pelnenix.view.util.DrawableTintingUtil;

/**
 * Pill view showing a text with an optional, optionally tinted icon
 */
public class PillView extends LinearLayout {
    private ImageView pillIcon;

    private TextView pillText;

    public PillView(Context context) {
        super(context);
    }

    public PillView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PillView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(21)
    public PillView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.pillIcon = (ImageView) findViewById(R.id.pill_icon);
        this.pillText = (TextView) findViewById(R.id.pill_text);
    }

    /**
     * Example: new PillState().textId(t).iconId(i).iconTint(c) shows the pill with the default
     * background and grey text, sets icon i, clears any earlier filter, then applies c as a plain
     * color filter because no tint target was given.
     */
    public void setPillState(PillState pillState) {
        if (pillState.pillTextId != 0) {
            setVisibility(VISIBLE);
            setBackgroundResource(pillState.pillBackgroundId);
            pillText.setText(pillState.pillTextId);
            pillText.setTextColor(ContextCompat.getColor(getContext(), pillState.pillTextColorId));
            if (pillState.pillIconId != 0) {
                pillIcon.setImageResource(pillState.pillIconId);
                pillIcon.setVisibility(View.VISIBLE);
                // Cleared first so a tint from an earlier state doesn't stay when the new state
                // has none.
                pillIcon.clearColorFilter();
                if (pillState.pillIconTint != 0) {
                    // With a target color, a ColorMatrixColorFilter is built from the matrix
                    // DrawableTintingUtil makes from the target and tint colors. Without one,
                    // ImageView.setColorFilter(int) applies the tint color in SRC_ATOP mode.
                    if (pillState.pillIconTintTarget != 0) {
                        pillIcon.setColorFilter(new ColorMatrixColorFilter(
                                DrawableTintingUtil.generateColorMatrix(
                                        getContext().getResources().getColor(pillState.pillIconTintTarget),
                                        getContext().getResources().getColor(pillState.pillIconTint))));
                    } else {
                        pillIcon.setColorFilter(getContext().getResources()
                                .getColor(pillState.pillIconTint));
                    }
                }
            } else {
                pillIcon.setVisibility(View.GONE);
            }
        } else {
            // With no text id, the background, text and icon settings are all skipped.
            setVisibility(View.GONE);
        }
    }

    /**
     * A builder of resource ids. Every field defaults to zero except the background and text
     * color, so a state with only a text id still gets the default pill background and grey text.
     */
    public static class PillState {

        // string res
        private int pillTextId = 0;

        // drawable res
        private int pillBackgroundId = com.pelnenix.bearing.R.drawable.bkg_appointment_status_pill;

        // color res
        private int pillTextColorId = R.color.cc_medium_dark_grey;

        // image res
        private int pillIconId = 0;

        // color res
        private int pillIconTint = 0;

        // color res
        private int pillIconTintTarget = 0;

        public PillState textId(int textId) {
            this.pillTextId = textId;
            return this;
        }

        public PillState iconId(int iconId) {
            this.pillIconId = iconId;
            return this;
        }

        public PillState iconTint(int iconTint) {
            this.pillIconTint = iconTint;
            return this;
        }

        public PillState iconTintTarget(int iconTintTarget) {
            this.pillIconTintTarget = iconTintTarget;
            return this;
        }

        public PillState backgroundId(int backgroundId) {
            pillBackgroundId = backgroundId;
            return this;
        }

        public PillState textColorId(int textColorId) {
            pillTextColorId = textColorId;
            return this;
        }
    }
}
