/*
 * Draws a filled triangle inside the padding, with its point at the middle of the left edge and
 * its base along the right edge. The colour is read once from the theme in the constructor.
 */
package com.pelnenix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A triangle that points left, drawn in the theme's foreground colour. A layout turns it (e.g.
 * android:rotation="180") to point another way.
 */
public class Arrow extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public Arrow(Context context) {
        this(context, null);
    }

    public Arrow(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads colorForeground from the context's theme, falling back to Color.DKGRAY when the
        // theme does not set it; recycle hands the array back.
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.colorForeground});
        paint.setColor(a.getColor(0, Color.DKGRAY));
        a.recycle();
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();

        // The shared path is reset, so lines from earlier frames are not drawn again.
        path.reset();
        // With no padding, a 20×30 view gives the points (20,0), (0,15) and (20,30).
        path.moveTo(right, top);
        path.lineTo(left, (top + bottom) / 2f);
        path.lineTo(right, bottom);
        path.close();
        canvas.drawPath(path, paint);
    }
}
