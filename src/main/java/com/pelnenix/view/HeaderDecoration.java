/*
 * Reserves room above adapter position 0 and draws the header view there. getItemOffsets gives
 * that row a top offset equal to the header's measured height, and onDraw paints the header just
 * above the row, so it scrolls off screen with the first row. Both call measureHeader first, so
 * the header is sized to the list's current inner width each time.
 */
package com.pelnenix.view;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Shows a view above the first row of a list: the first row is pushed down by the view's height
 * and the view is drawn in that space, scrolling with the list.
 */
public class HeaderDecoration extends RecyclerView.ItemDecoration {

    private final View header;

    public HeaderDecoration(View header) {
        this.header = header;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (parent.getChildAdapterPosition(view) == 0) {
            measureHeader(parent);
            outRect.set(0, header.getMeasuredHeight(), 0, 0);
        } else {
            outRect.setEmpty();
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (parent.getChildAdapterPosition(child) == 0) {
                measureHeader(parent);
                c.save();
                // Puts the header's bottom at the row's top: a row top of 120 and a header height
                // of 48 place the header at y 72.
                c.translate(parent.getPaddingLeft(), child.getTop() - header.getMeasuredHeight());
                header.draw(c);
                c.restore();
                break;
            }
        }
    }

    private void measureHeader(RecyclerView parent) {
        int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        int widthSpec = View.MeasureSpec.makeMeasureSpec(Math.max(width, 0), View.MeasureSpec.EXACTLY);
        header.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
    }
}
