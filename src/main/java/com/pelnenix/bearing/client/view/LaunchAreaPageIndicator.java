/*
 * Shows a row made of a left arrow, one circle per page and a right arrow, with the active page's
 * circle fully opaque, and keeps it in step with a LaunchAreaPaginationView through the delegate
 * callbacks. didFinishLayout rebuilds the children when the page count changes, and
 * onScrollChanged moves the highlight through onPageChanged and updateColorStates. onMeasure gives
 * every child the same square size and sums their widths with padding between them; onLayout
 * places them left to right, centred vertically. The whole view is GONE unless enabled is set and
 * there is more than one page.
 */
package com.pelnenix.bearing.client.view;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appSr1E4rJug1.R;
import com.pelnenix.view.Arrow;
import com.pelnenix.view.Circle;

import java.util.Vector;

/**
 * <code>PageIndicator</code> is meant to be used in <code>LaunchAreaPaginationView</code>.
 */
public class LaunchAreaPageIndicator extends ViewGroup implements
        LaunchAreaPaginationView.PaginationLayoutDelegate {

    private static final String TAG = LaunchAreaPageIndicator.class.getSimpleName();
    /**
     * One inflated view per page, in page order, matching the children between the two arrows.
     */
    private Vector<View> circles;
    private LayoutInflater inflater;
    /**
     * Both arrows are inflated once in initPageIndicator and re-added on every rebuild.
     */
    private Arrow leftArrow;
    private Arrow rightArrow;
    private int totalPages = 0;
    private boolean enabled = true;
    /**
     * Saved and restored through SavedState.
     */
    int activePage = 0;

    public LaunchAreaPageIndicator(Context context, AttributeSet attrs,
	    int defStyle) {
	super(context, attrs);
	initPageIndicator(context);
    }

    public LaunchAreaPageIndicator(Context context, AttributeSet attrs) {
	super(context, attrs);
	initPageIndicator(context);
    }

    public LaunchAreaPageIndicator(Context context, View masterView) {
	super(context);
	initPageIndicator(context);
    }

    /**
     * Initialize the pager indicator.
     * 
     * @param context
     */
    protected void initPageIndicator(Context context) {
	inflater = LayoutInflater.from(context);
	leftArrow = (Arrow)inflater.inflate(R.layout.arrow_left, null);
	rightArrow = (Arrow)inflater.inflate(R.layout.arrow_right, null);

	// Builds the first children with totalPages at 0, which leaves only the two arrows and hides
	// the view.
	initChildren();

    }

    /**
     * Retrieves the indicator circles, creating the list if needed.
     * 
     * @return Returns the indicator circles
     */
    Vector<View> getCircles() {
	// initChildren calls this before any direct use of the circles field, so initChildren and
	// updateColorStates can read circles directly.
	if (circles == null) {
	    circles = new Vector<View>();
	}

	return circles;
    }

    /**
     * Only stores the count; the children are rebuilt by initChildren, which didFinishLayout calls
     * right after this.
     */
    public void setTotalPages(int totalPages) {
	this.totalPages = totalPages;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	super.onMeasure(widthMeasureSpec, heightMeasureSpec);

	int calculatedWidth = 0;
	int maxHeight = 0;
	int count = getChildCount();
	int mearsureSpec = 0;
	float viewPadding = 0;

	if (getResources() != null) {
	    // Every child is measured EXACTLY at page_indicator_width in both directions, so all
	    // children are squares of that side. If getResources() is null the spec stays 0, which is
	    // UNSPECIFIED with size 0.
	    mearsureSpec = MeasureSpec.makeMeasureSpec((int) getResources().getDimension(
		    R.dimen.page_indicator_width), MeasureSpec.EXACTLY);
	    viewPadding = getResources().getDimension(R.dimen.padding_standard);
	}

	// All children are measured and counted here, GONE ones included, while onLayout skips GONE
	// ones.
	for (int i = 0; i < count; i++) {
	    View child = getChildAt(i);

	    if (child != null) {
		child.measure(mearsureSpec, mearsureSpec);

		// The compound assignment narrows the float sum back to int at each step. Example: two
		// arrows and three circles of width 20 with padding 8 give 5 × 28 = 140, minus the
		// trailing 8 = 132.
		calculatedWidth += child.getMeasuredWidth() + viewPadding;
		maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
	    }
	}

	// there was no last padding
	if (calculatedWidth > 0) {
	    calculatedWidth -= viewPadding;
	}

	setMeasuredDimension(calculatedWidth, maxHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
	int xPosition = 0;

	int count = getChildCount();

	float viewPadding = 0;

	if (getResources() != null) {
	    viewPadding = getResources().getDimension(R.dimen.padding_standard);
	}

	for (int i = 0; i < count; i++) {
	    View child = getChildAt(i);

	    if (child != null && child.getVisibility() != View.GONE) {
		int yPosition = (int) getOffsetY(child);

		// Passing the height as the width and the width as the height gives the same box, because
		// onMeasure made every child square.
		child.layout(xPosition, yPosition,
			xPosition + child.getMeasuredHeight(), yPosition
				+ child.getMeasuredWidth());
		// Advances by the child's width plus padding; INVISIBLE arrows still take their slot, so
		// the circles do not shift when an arrow is hidden.
		xPosition += child.getMeasuredWidth() + viewPadding;
	    }
	}

    }

    /**
     * Rebuilds the indicator when the number of pages has changed.
     */
    @Override
    public void didFinishLayout(LaunchAreaPaginationView paginationView) {

	// Rebuilds only when the page count changes; a change of active page alone is handled by
	// onScrollChanged.
	if (totalPages != paginationView.getTotalPages()) {
	    setTotalPages(paginationView.getTotalPages());
	    activePage = paginationView.getActivePage();
	    initChildren();
	    // requestLayout is posted so it runs in a later message-loop turn rather than inside the
	    // pagination view's layout callback.
	    post(new Runnable() {

		@Override
		public void run() {
		    requestLayout();
		}
	    });
	}

    }

    /**
     * Handles the on scroll event.
     */
    @Override
    public void onScrollChanged(LaunchAreaPaginationView paginationView) {
	onPageChanged(paginationView.getActivePage());
    }

    /**
     * Rebuilds the arrows and circles and highlights the active page.
     */
    protected synchronized void initChildren() {
	// Removes and re-adds every child, so the order is always left arrow, circles, right arrow,
	// which onLayout's left-to-right placement depends on.
	removeAllViews();
	getCircles().clear();

	addView(leftArrow);
	// individual indicators
	for (int i = 0; i < totalPages; i++) {
	    View circle = inflater.inflate(R.layout.view_circle, null);
	    circles.add(circle);
	    addView(circle);
	}

	addView(rightArrow);

	updateColorStates(activePage);
    }

    public void updateColorStates(int currentPage) {

	// Shown only while enabled and with more than one page; with 0 or 1 page the whole indicator
	// is GONE.
	if (enabled && totalPages > 1) {
	    setVisibility(View.VISIBLE);

	    // Arrows use INVISIBLE rather than GONE so they keep their space. With 4 pages and page 3
	    // active, the left arrow shows and the right one hides because 3 < 3 is false.
	    if (currentPage == 0) {
		leftArrow.setVisibility(View.INVISIBLE);
	    } else {
		leftArrow.setVisibility(View.VISIBLE);
	    }

	    if (currentPage < totalPages - 1) {
		rightArrow.setVisibility(View.VISIBLE);
	    } else {
		rightArrow.setVisibility(View.INVISIBLE);
	    }

	    for (int i = 0; i < circles.size(); i++) {
		// Each inflated circle view must contain a Circle with id circle_indicator; the active
		// page gets alpha 1 and every other page 0.5.
		Circle circle = (Circle) circles.get(i).findViewById(
			R.id.circle_indicator);
		if (i == currentPage) {
		    circle.setAlpha(1f);
		} else {
		    circle.setAlpha(.5f);
		}

	    }
	} else {
	    setVisibility(View.GONE);
	}
    }

    /**
     * Retrieves a Y offset for the specified <code>View</code>, relative to
     * <code>PageIndicator</code> <code>getMeasuredHeight()</code>.
     * 
     * @param view
     *            <code>View</code> that requires an offset
     * @return Returns an offset for the object passed to the function
     */
    float getOffsetY(View view) {
	// Example: an indicator 40 high and a child 20 high give an offset of 10.
	return (getMeasuredHeight() - view.getMeasuredHeight()) / 2f;
    }

    @Override
    protected Parcelable onSaveInstanceState() {

	Parcelable superState = super.onSaveInstanceState();

	SavedState ss = new SavedState(superState);

	ss.activePage = activePage;

	return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
	SavedState ss = (SavedState) state;

	super.onRestoreInstanceState(ss.getSuperState());

	// Only the field is restored here; the arrows and circles are not updated in this method.
	activePage = ss.activePage;
    }

    public void onPageChanged(int newActivePage) {
	// A repeated page number does nothing, so scroll events within one page leave the children
	// untouched.
	if (newActivePage != activePage) {
	   activePage = newActivePage;
		updateColorStates(newActivePage);
	}
    }

    public static class SavedState extends BaseSavedState {
	int activePage = 0;

	private SavedState(Parcel in) {
	    super(in);
	    // Reads activePage after the super state, in the same order writeToParcel writes them.
	    activePage = in.readInt();
	}

	public SavedState(Parcelable superState) {
	    super(superState);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	    super.writeToParcel(dest, flags);

	    dest.writeInt(activePage);
	}

	/**
	 * Used by the Parcelable machinery to rebuild a SavedState from a Parcel.
	 */
	public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
	    public SavedState createFromParcel(Parcel in) {
		return new SavedState(in);
	    }

	    public SavedState[] newArray(int size) {
		return new SavedState[size];
	    }
	};

	@Override
	public String toString() {
	    String string = super.toString();
	    string += "activePage = " + activePage;
	    return string;
	}
    }

}
