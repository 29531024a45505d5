/*
 * Lays out its non-GONE children as a paged grid of equal cells, one display width per page, with
 * the pages side by side horizontally. onMeasure sizes every visible child to the largest child's
 * size, works out how many columns fit the display width and how many rows fit the given height,
 * and widens the view to the page count times the display width. onLayout then reads those column,
 * row and cell sizes to place each child on its page, so it depends on onMeasure having run first.
 * getPages returns the page count from the last measure pass that computed it.
 */
package com.pelnenix.bearing.client.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

public class DashboardLayout extends ViewGroup {
    private static final boolean DEBUG = DebugConstants.DEBUG_PAGINATION;
    private static final String TAG = DashboardLayout.class.getSimpleName();

    /**
     * Largest visible child size from onMeasure, kept at least 1 so the per-page divisions never
     * divide by zero.
     */
    private int mMaxChildWidth = 1;
    private int mMaxChildHeight = 1;

    /**
     * Set from the child_margin attribute only by the two-argument constructor; it shrinks the
     * column and row counts but is not part of the gaps used in onLayout.
     */
    private int mChildMargin = 0;
    /**
     * Each page is this display width from init, not the width the parent offers.
     */
    private int _screenWidth;
    private int mMaxColumnPerPage = 0;
    private int mMaxRowPerPage = 0;
    private int _pages = 1;

    public DashboardLayout(Context context) {
        super(context,  null);
        init(context);
    }

    public DashboardLayout(Context context, AttributeSet attrs) {
        super(context,  attrs, 0);

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.DashboardLayout);
        mChildMargin = attributes.getDimensionPixelOffset(R.styleable.DashboardLayout_child_margin, mChildMargin);
        attributes.recycle();

        init(context);
    }

    public DashboardLayout(Context context, AttributeSet attrs,
                           int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    protected void init(Context context)
    {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        _screenWidth = dm.widthPixels;
    }

    public int getPages()
    {
        return _pages;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Reset on each pass so a child that shrank or became GONE no longer sets the cell size.
        mMaxChildWidth = 1;
        mMaxChildHeight = 1;

        // get all views unconstrained
        int uwspec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.UNSPECIFIED);
        // The first pass uses UNSPECIFIED with the parent's sizes so each child reports its
        // natural size rather than one squeezed to fit.
        int uhspec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.UNSPECIFIED);

        int count = getChildCount();

        // measure to get children sizes
        for(int i=0; i<count; i++){
            View child = getChildAt(i);
            if(child.getVisibility() != GONE){
                child.measure(uwspec, uhspec);
                // Padding is added on top of the measured size when picking the largest cell.
                mMaxChildWidth = Math.max(
                        mMaxChildWidth, 
                        child.getMeasuredWidth() + child.getPaddingLeft() + child.getPaddingRight());
                mMaxChildHeight = Math.max(
                        mMaxChildHeight,
                        child.getMeasuredHeight() + child.getPaddingTop() + child.getPaddingBottom());

            }
        }

        // now lets get them to 'fit'
        int widthSpec = MeasureSpec.makeMeasureSpec(mMaxChildWidth, MeasureSpec.EXACTLY);
        // The second pass forces every visible child to exactly the shared cell size, which
        // onLayout's fixed-size placement relies on.
        int heightSpec = MeasureSpec.makeMeasureSpec(mMaxChildHeight, MeasureSpec.EXACTLY);

        for(int i=0; i<count; i++){
            View child = getChildAt(i);
            if(child.getVisibility() != GONE){
                child.measure(widthSpec, heightSpec);
            }
        }

        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Integer division already truncates, so floor changes nothing. Example: display width
        // 1080, margin 20 and cell width 300 give 1060 / 320 = 3 columns; height 1000 and cell
        // height 300 give 980 / 320 = 3 rows, so 9 per page.
        mMaxColumnPerPage = (int)Math.floor((_screenWidth-mChildMargin)/(mMaxChildWidth+mChildMargin));
        mMaxRowPerPage = (int)Math.floor((height-mChildMargin)/(mMaxChildHeight+mChildMargin));

        int childrenPerPage = mMaxColumnPerPage*mMaxRowPerPage;


        int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        float width = resolveSize(mMaxChildWidth, widthMeasureSpec);

        // Pages are recomputed only when the width mode is not EXACTLY; otherwise _pages keeps its
        // last value and the width is the resolved cell width.
        if (modeWidth != MeasureSpec.EXACTLY) {
            //only care to calculate the number of pages if width fit the parent
            if (childrenPerPage != 0) {
                // Ceiling division over all children, GONE ones included: 20 children at 9 per
                // page give 2 plus 1 for the remainder, so 3 pages and a width of 3 × 1080 = 3240.
                _pages = count / childrenPerPage;
                if (count % childrenPerPage > 0) {
                    _pages++;
                }
            } else {
                CCLogger.warn(TAG, "onMeasure: max children per page in Dashboardlayout equals 0, there is no enough space to put a child");
                _pages   = 1;
            }
            width = _pages * _screenWidth;
        }

        // A non-positive width falls back to resolveSize; the height is the size from the height
        // spec in every case.
        setMeasuredDimension((width > 0 )? (int)width : resolveSize(mMaxChildWidth, widthMeasureSpec), height);

        if(DEBUG) {
            CCLogger.log(
                    getClass(),
                    "onMeasure",
                    "dashboard size = " + getMeasuredHeight() + " x " + getMeasuredWidth() + "(height x width), " + count + " children in " + _pages + " pages"
            );
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        int height = bottom - top;

        int count = getChildCount();
        int visibleCount = 0;
        // count visible children
        for(int i=0; i<count; i++){
            View child = getChildAt(i);
            if(child.getVisibility() != GONE){
                visibleCount++;
            }
        }

        if(visibleCount == 0){
            return;
        }

        // The leftover width is split into columns + 1 equal gaps per page: (1080 − 3 × 300) / 4 =
        // 45. vSpace splits the laid-out height the same way, (1000 − 900) / 4 = 25, and negative
        // leftovers clamp to 0.
        int hSpace = (_screenWidth - (mMaxChildWidth * mMaxColumnPerPage)) / (mMaxColumnPerPage + 1);
        int vSpace = (height - (mMaxChildHeight * mMaxRowPerPage)) / (mMaxRowPerPage + 1);

        hSpace = Math.max(0, hSpace);
        vSpace = Math.max(0, vSpace);
        int visibleIdx = 0;
        int currentPage = 0;
        int maxChildrenPerPage = mMaxColumnPerPage*mMaxRowPerPage;
        // Zero cells per page would divide by zero below, so layout stops here and the children
        // keep their previous positions.
        if (maxChildrenPerPage == 0) {
            CCLogger.warn(TAG, "onLayout: max children per page in Dashboardlayout equals 0, there is no enough space to put a child");
            return ;
        }
        for(int i=0; i<count; i++){
             View child = getChildAt(i);
             if(child.getVisibility() != GONE){

                 // A new page starts after every maxChildrenPerPage visible children; GONE
                 // children are not counted.
                 if(visibleIdx > 0  && visibleIdx %  maxChildrenPerPage == 0)
                     currentPage++;

                 int visibleIdxPageOffset = visibleIdx - maxChildrenPerPage*currentPage;

                 int cellRow = visibleIdxPageOffset/mMaxColumnPerPage;
                 // cellCol is a column counted across all pages: with 3 columns, visible child 10
                 // lands on page 1, row 0, column 1 + 3 = 4.
                 int cellCol = visibleIdx % mMaxColumnPerPage + (mMaxColumnPerPage * currentPage);

                 // Each earlier page adds one extra gap because a page holds columns + 1 gaps: for
                 // child 10, l = 4 × 300 + (1 + 4 + 1) × 45 = 1470, which is 1080 + 45 + 300 + 45,
                 // column 1 of the second page.
                 int l = cellCol * mMaxChildWidth
                         + (currentPage+cellCol+1) * hSpace;
                 int t = cellRow * mMaxChildHeight
                         + (cellRow + 1) * vSpace;

                 child.layout(l, t, l + mMaxChildWidth, t + mMaxChildHeight);
                 visibleIdx++;
             }
         }

    }

}
