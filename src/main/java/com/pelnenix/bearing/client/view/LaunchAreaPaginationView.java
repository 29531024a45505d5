package com.pelnenix.bearing.client.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

/**
 * Scrolls the launch buttons' {@link DashboardLayout} sideways one page (its own width) at a time:
 * a drag ends on the nearest page, a fling moves to the next or previous one. A delegate, such as
 * the {@link LaunchAreaPageIndicator}, is told when the layout is done and when it scrolls.
 */
public class LaunchAreaPaginationView extends HorizontalScrollView {

    private static final String TAG = LaunchAreaPaginationView.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_PAGINATION;

    /**
     * Told about the pagination view's layout and scrolling.
     */
    public interface PaginationLayoutDelegate {

        /**
         * Called after each layout, when the number of pages may have changed.
         */
        void didFinishLayout(LaunchAreaPaginationView view);

        /**
         * Called whenever the view scrolls.
         */
        void onScrollChanged(LaunchAreaPaginationView view);
    }

    private PaginationLayoutDelegate paginationLayoutDelegate;

    /**
     * Set while the touch that ends now started a fling, which picks the page itself.
     */
    private boolean flinging;

    public LaunchAreaPaginationView(Context context) {
        super(context);
        init();
    }

    public LaunchAreaPaginationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setHorizontalScrollBarEnabled(false);
        setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    public void setPaginationLayoutDelegate(PaginationLayoutDelegate delegate) {
        paginationLayoutDelegate = delegate;
    }

    /**
     * @return the number of pages of the dashboard inside, 1 when there is none
     */
    public int getTotalPages() {
        View child = getChildAt(0);
        // Any child other than a DashboardLayout, or no child at all, counts as one page.
        return child instanceof DashboardLayout ? ((DashboardLayout) child).getPages() : 1;
    }

    /**
     * @return the page shown the most, from 0
     */
    public int getActivePage() {
        int width = getWidth();
        // The width is 0 before the first layout; answering page 0 avoids dividing by zero.
        if (width <= 0) {
            return 0;
        }
        // Rounding picks the page covering most of the view. With width 1000 and scrollX 1600, 1.6
        // rounds to page 2, which is then clamped to the last page.
        int page = Math.round((float) getScrollX() / width);
        return Math.max(0, Math.min(page, getTotalPages() - 1));
    }

    /**
     * Scrolls smoothly to the page (from 0), kept within the pages there are.
     */
    private void scrollToPage(int page) {
        // With 3 pages, a request for page 3 becomes page 2. At width 1000 that scrolls to x 2000.
        int target = Math.max(0, Math.min(page, getTotalPages() - 1));
        if (DEBUG) {
            CCLogger.log(TAG, "scrollToPage", "page " + target + " of " + getTotalPages());
        }
        smoothScrollTo(target * getWidth(), 0);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (paginationLayoutDelegate != null) {
            // The delegate is called after super.onLayout so it sees the child's new width and
            // page count.
            paginationLayoutDelegate.didFinishLayout(this);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (paginationLayoutDelegate != null) {
            paginationLayoutDelegate.onScrollChanged(this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // This is cleared before super handles the touch. On ACTION_UP super calls fling()
            // when the velocity is high enough, which sets the flag again, so after super it tells
            // whether this touch ended in a fling.
            flinging = false;
        }
        boolean handled = super.onTouchEvent(ev);
        // A drag that did not end in a fling settles on the nearest page.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && !flinging) {
            scrollToPage(getActivePage());
        }
        return handled;
    }

    /**
     * A fling moves one page in its direction, from the page whose start was last passed.
     */
    @Override
    public void fling(int velocityX) {
        flinging = true;
        int width = getWidth();
        // Before layout the width is 0 and the fling does nothing. The flag is still set, so the
        // touch end does not snap either.
        if (width > 0) {
            // Integer division floors. At width 1000 and scrollX 1600 this gives page 1: a
            // positive velocity goes to page 2, and a negative one returns to page 1, not page 0.
            int page = getScrollX() / width;
            scrollToPage(velocityX > 0 ? page + 1 : page);
        }
    }
}
