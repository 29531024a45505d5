package com.pelnenix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.pelnenix.bearing.R;

/**
 * The schedule's list. While its adapter has no rows it draws, in its middle, a message saying
 * why the list is empty; {@link #setEmptyViewMode(int)} picks the message.
 */
public class EmptyScheduleRecyclerView extends RecyclerView {

    /**
     * The array index is the mode number. Reordering entries changes what each mode shows.
     */
    private static final int[] EMPTY_MESSAGES = {
            R.string.schedule_empty_list,                          // 0: no filter, no search
            R.string.schedule_empty_filtered_list,                 // 1: a filter is applied
            R.string.schedule_empty_search,                        // 2: a search is applied
            R.string.schedule_empty_my_schedule,                   // 3: my schedule, scheduling allowed
            R.string.schedule_empty_my_schedule_no_scheduling      // 4: my schedule, no scheduling
    };

    private final TextPaint messagePaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    private int emptyViewMode;

    public EmptyScheduleRecyclerView(Context context) {
        this(context, null);
    }

    public EmptyScheduleRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 16sp is converted to pixels for this display, so the text follows the user's font scale.
        messagePaint.setColor(Color.DKGRAY);
        messagePaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * Sets which message shows while the list is empty: 0 none applied, 1 filter, 2 search,
     * 3 my schedule where sessions can be added, 4 my schedule where they cannot. Other values
     * count as 0.
     */
    public void setEmptyViewMode(int mode) {
        // Out-of-range modes become 0, so the array index in dispatchDraw is always valid.
        emptyViewMode = (mode >= 0 && mode < EMPTY_MESSAGES.length) ? mode : 0;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        Adapter adapter = getAdapter();
        // A missing adapter counts as empty and shows the message.
        if (adapter != null && adapter.getItemCount() > 0) {
            return;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // Before layout the width is 0, and StaticLayout cannot wrap to a zero or negative width.
        if (width <= 0) {
            return;
        }
        String message = getResources().getString(EMPTY_MESSAGES[emptyViewMode]);
        // The message wraps to the content width, with each line centred.
        StaticLayout layout = new StaticLayout(message, messagePaint, width, Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
        canvas.save();
        // Centred on the full view height. A height of 800 with a 60-pixel message puts its top at
        // 370.
        canvas.translate(getPaddingLeft(), (getHeight() - layout.getHeight()) / 2f);
        layout.draw(canvas);
        canvas.restore();
    }
}
