package com.pelnenix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A linear layout that is never wider than its android:maxWidth, e.g. a row of buttons that should
 * not stretch across a tablet. Without a maxWidth it measures like any linear layout.
 */
public class BoundedLinearLayout extends LinearLayout {

    private static final int[] ATTRS = {android.R.attr.maxWidth};

    private final int maxWidth;

    public BoundedLinearLayout(Context context) {
        this(context, null);
    }

    public BoundedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray values = context.obtainStyledAttributes(attrs, ATTRS);
        // 0 when the attribute is unset, which turns the bound off.
        maxWidth = values.getDimensionPixelSize(0, 0);
        values.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        // When the parent offers more than the bound, or any width at all, the layout is measured
        // as if it offered no more than the bound.
        if (maxWidth > 0 && (mode == MeasureSpec.UNSPECIFIED || MeasureSpec.getSize(widthMeasureSpec) > maxWidth)) {
            // An exact width stays exact but is capped, e.g. EXACTLY 1200 with maxWidth 600 gives
            // EXACTLY 600. Otherwise AT_MOST lets content be narrower than the bound.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth,
                    mode == MeasureSpec.EXACTLY ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
